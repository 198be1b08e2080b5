package com.zenterel.chattiko

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenterel.chattiko.notifications.NotificationHelper

/**
 * Posts floating chat heads and reports the conversation the user is currently reading.
 */
object ChatHeads {

    private const val TAG = "ChatHeads"

    /**
     * Volatile, so a listener set on one thread is seen when another thread reports.
     */
    @Volatile
    private var activeListener: ((String?) -> Unit)? = null

    /** Registers the conversation-visibility callback. */
    fun setActiveListener(listener: ((String?) -> Unit)?) {
        activeListener = listener
    }

    /** Reports which conversation the user is currently reading (null when none). */
    fun notifyActiveConversation(key: String?) {
        // Does nothing while no listener is registered; the callback runs on the caller's thread.
        activeListener?.invoke(key)
    }

    /**
     * Shows `conversationId` as a floating bubble. If the overlay permission is missing it
     * falls back to a native bubble. [force] shows it even when the app is open on
     * screen. [countAsUnread] decides whether the message adds to the bubble's unread
     * count. When [ensureOnly] is true the bubble is only made sure to exist and no
     * native fallback is shown. [unreadTotal] is the user's total unread count.
     */
    fun post(
        context: Context,
        conversationId: Int,
        isGroup: Boolean,
        name: String,
        preview: String,
        avatarUrl: String?,
        force: Boolean = false,
        countAsUnread: Boolean = true,
        ensureOnly: Boolean = false,
        unreadTotal: Int = -1
    ) {
        val canOverlay = Settings.canDrawOverlays(context)
        Log.d(TAG, "post id=$conversationId force=$force mainVisible=${AppVisibility.mainVisible} overlayPermission=$canOverlay")

        // Non-positive ids never produce any bubble, not even the native fallback.
        if (conversationId <= 0) return
        // The app is open on screen: no floating bubble unless [force] is set.
        if (!force && AppVisibility.mainVisible) {
            Log.d(TAG, "skipped: the app is open on screen")
            return
        }

        if (canOverlay) {
            try {
                val intent = Intent(context, ChatHeadService::class.java).apply {
                    putExtra("id", conversationId)
                    putExtra("group", isGroup)
                    putExtra("name", name)
                    putExtra("avatar", avatarUrl ?: "")
                    // Each post adds at most one unread message: the service gets 1 or 0, never a
                    // running count.
                    putExtra("unread", if (countAsUnread) 1 else 0)
                    putExtra("ensure", ensureOnly)
                    // The default -1 is passed through unchanged when the caller has no total.
                    putExtra("unread_total", unreadTotal)
                    // The newest message to show in the bubble. Not sent in ensureOnly.
                    if (countAsUnread && !ensureOnly) {
                        putExtra("preview", preview)
                    }
                }
                // On success the method returns here, so the native bubble is never shown as well.
                // If an exception is thrown, it is logged and the code falls through to the native
                // fallback.
                ContextCompat.startForegroundService(context, intent)
                Log.d(TAG, "service start requested")
                return
            } catch (e: Exception) {
                Log.e(TAG, "startForegroundService failed", e)
            }
        } else {
            Log.w(TAG, "Overlay permission NOT granted, falling back to native bubble")
        }

        // Native bubble fallback; nothing to show when only ensuring the bubble.
        if (ensureOnly) return
        NotificationHelper.showMessageBubble(
            context, conversationId, isGroup, name, preview, avatarUrl
        )
    }
}
