package com.zenterel.chattiko

import android.content.Context
import android.webkit.JavascriptInterface
import com.zenterel.chattiko.notifications.NotificationHelper

/**
 * JavaScript bridge that the page sees as "AndroidBubble".
 */
class WebAppInterface(private val context: Context) {

    /** Shows the conversation as a native bubble. */
    @JavascriptInterface
    fun showBubble(conversationId: Int, isGroup: Boolean, name: String, avatarUrl: String) {
        NotificationHelper.showBubbleNotification(context, conversationId, isGroup, name, avatarUrl)
    }
}
