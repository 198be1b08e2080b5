/*
 * Robolectric tests of ChatHeadService with the overlay permission granted, so pushes and
 * ChatHeads.post calls arrive as service start intents. deliver feeds those queued intents into
 * one service instance. The assertions read the overlay column from the shadow window manager and
 * list its visible texts in view order: preview, letter, badge.
 */
package com.zenterel.chattiko

import android.app.Notification
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.zenterel.chattiko.fcm.ChatTikoMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** With the overlay permission a push becomes a floating chat head. */
@RunWith(RobolectricTestRunner::class)
class ChatHeadServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so onCreate and the overlay window come only at the first deliver, after the intents
     * are queued.
     */
    private val controller by lazy { Robolectric.buildService(ChatHeadService::class.java).create() }

    @Before
    fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

    @Test
    fun pushShowsAHeadWithItsCountPreviewAndTheTotal() {
        val message = RemoteMessage.Builder("chattiko").addData("conversation_id", "42").addData("is_group", "1")
            .addData("sender_name", "team").addData("message", "Hi all").addData("unread_count", "5").build()
        Robolectric.buildService(ChatTikoMessagingService::class.java).create().get().onMessageReceived(message)

        val service = deliver()
        // "T" is the uppercased first letter of "team".
        assertEquals(listOf("Hi all", "T", "1"), shownTexts())
        assertEquals("5 unread messages", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun messagesForOneConversationCountOnOneHeadAndEnsureAddsNothing() {
        ChatHeads.post(app, 7, false, "Ana", "hey", null)
        ChatHeads.post(app, 7, false, "Ana", "hey again", null)
        // The ensure-only post must leave both the count and the newest preview unchanged.
        ChatHeads.post(app, 7, false, "Ana", "", null, ensureOnly = true)

        val service = deliver()
        assertEquals(listOf("hey again", "A", "2"), shownTexts())
        assertEquals("2 unread messages", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun theConversationBeingReadHasNothingUnread() {
        ChatHeads.post(app, 7, false, "Ana", "hey", null)
        deliver()
        // Expected to reach the service's active listener, which zeroes the head so only its
        // letter stays visible.
        ChatHeads.notifyActiveConversation("friend:7")
        assertEquals(listOf("A"), shownTexts())

        // A push for the conversation being read counts nothing and shows no preview.
        ChatHeads.post(app, 7, false, "Ana", "read at once", null)
        deliver()
        assertEquals(listOf("A"), shownTexts())
    }

    @Test
    fun tapOpensThePopupOrClosesItAndLongPressRemovesTheHead() {
        ChatHeads.post(app, 42, true, "Team", "hi", "http://127.0.0.1/a.png")
        val service = deliver()

        head().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ChatPopupActivity::class.java.name, started.component!!.className)
        assertEquals(42, started.getIntExtra(BubbleActivity.EXTRA_CONVERSATION_ID, 0))
        assertTrue(started.getBooleanExtra(BubbleActivity.EXTRA_IS_GROUP, false))
        assertEquals("Team", started.getStringExtra("name"))
        assertEquals("http://127.0.0.1/a.png", started.getStringExtra("avatar"))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Once this popup shows group:42, a second tap on the same head finishes it instead of
        // starting another.
        val popup = Robolectric.buildActivity(ChatPopupActivity::class.java, started).setup().get()
        head().performClick()
        assertTrue(popup.isFinishing)

        // The long press removes the only head, so the service stops itself.
        head().performLongClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** Runs every intent that was sent to the service through one instance, as Android does. */
    private fun deliver(): ChatHeadService {
        // Takes queued intents in order until none is left and runs each through the same
        // controller.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return controller.get()
            controller.withIntent(intent).startCommand(0, 0)
        }
    }

    /**
     * The first overlay view is the column added in onCreate.
     */
    private fun column() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.first() as ViewGroup

    private fun head() = column().getChildAt(0)

    /**
     * Walks the views depth-first and skips the whole subtree of a hidden view, so gone badges and
     * previews drop out.
     */
    private fun shownTexts(view: View = column()): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
