/*
 * Robolectric tests of ChatTikoMessagingService for pushes that become notifications check the tag
 * and id per conversation, the MessagingStyle content, the bubble metadata and the dynamic
 * shortcut. They also cover pushes that post nothing. The page bridge posts its notification off
 * the test thread, so its test polls for it.
 */
package com.zenterel.chattiko

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.zenterel.chattiko.fcm.ChatTikoMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Without the overlay permission (Robolectric's default) a push becomes a native bubble. */
@RunWith(RobolectricTestRunner::class)
class ChatTikoMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun pushPostsTheConversationsBubbleNotification() {
        receive("conversation_id" to "42", "is_group" to "true", "sender_name" to "Team", "message" to "Hi all")

        // The notification has tag conv_group_42 and id 42; the tag alone separates a group from a
        // friend with the same number.
        val notification = notifications.getNotification("conv_group_42", 42)
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals("Hi all", style.messages.single().text)
        assertEquals("Team", style.conversationTitle)
        assertNotNull(notification.bubbleMetadata)
        assertEquals("conv_group_42", notification.shortcutId)
        assertEquals(listOf("conv_group_42"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
    }

    @Test
    fun aGroupAndAFriendWithTheSameNumberEachOpenTheirOwnChat() {
        receive("conversation_id" to "42", "is_group" to "true", "sender_name" to "Team", "message" to "Hi all")
        // Without is_group, the push is for the friend with id 42.
        receive("conversation_id" to "42", "sender_name" to "Ana", "message" to "Hi")

        for ((tag, isGroup) in listOf("conv_group_42" to true, "conv_friend_42" to false)) {
            val opens = shadowOf(notifications.getNotification(tag, 42).contentIntent).savedIntent
            // The default is the opposite value, so a missing extra fails the check.
            assertEquals(isGroup, opens.getBooleanExtra(BubbleActivity.EXTRA_IS_GROUP, !isGroup))
        }
    }

    @Test
    fun pushWithoutAConversationOrWhileTheAppIsOnScreenPostsNothing() {
        // A non-numeric conversation id posts nothing.
        receive("conversation_id" to "x7", "message" to "lost")
        // A resumed MainActivity sets AppVisibility.mainVisible, and a push received then is
        // expected to post nothing; the pause afterwards clears the flag for later tests.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        receive("conversation_id" to "7", "sender_name" to "Ana", "message" to "seen in the app")
        main.pause()

        assertEquals(0, notifications.size())
    }

    @Test
    fun pageBridgePostsABubbleNotification() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val bridge = shadowOf(webViewOf(main)).getJavascriptInterface("AndroidBubble") as WebAppInterface
        bridge.showBubble(7, false, "Ana", "")

        // The notification is posted from a thread of its own.
        var notification: Notification? = null
        // Polls up to 50 times, 100 ms apart, which is about 5 seconds.
        for (i in 1..50) {
            notification = notifications.getNotification("conv_friend_7", 7)
            if (notification != null) break
            Thread.sleep(100)
        }
        assertEquals("Tap to open your chat", notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    private fun receive(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("chattiko").apply { data.forEach { addData(it.first, it.second) } }.build()
        // Builds a fresh service for every message.
        Robolectric.buildService(ChatTikoMessagingService::class.java).create().get().onMessageReceived(message)
    }
}
