package com.zenterel.chattiko

/**
 * Tracks whether the main ChatTiko screen is on screen.
 */
object AppVisibility {
    /**
     * Volatile, so a write from one thread is seen by all others.
     */
    @Volatile var mainVisible: Boolean = false
}
