/*
 * Robolectric tests of ChatPopupActivity with PopupWebViewHolder's shared WebView. They check that
 * the page loads once and later conversations open through a JavaScript call, that back and
 * outside taps close the popup, and that only the popup holding the WebView releases it. The
 * WebView outlives each test, so the tests drive onPageStarted and onPageFinished themselves and
 * compare against counts taken first.
 */
package com.zenterel.chattiko

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The popup's WebView is kept for the process, so each test begins with a page in whatever state. */
@RunWith(RobolectricTestRunner::class)
class ChatPopupActivityTest {

    private val base = WebViewSetup.baseUrl()

    @Test
    fun conversationsOpenInOneSharedPageLoadedOnce() {
        val popup = open(7, false)
        val (webView, progress) = cardOf(popup.get()).let { it.getChildAt(0) as WebView to it.getChildAt(1) }
        val client = shadowOf(webView).webViewClient

        // Marks the holder not ready, so the next conversation loads a URL instead of calling the
        // page. Meanwhile the WebView is expected to stay hidden behind the progress bar.
        client.onPageStarted(webView, base + "index.php", null)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(0f, webView.alpha)

        popup.newIntent(conversation(7, false).putExtra("name", "Ana"))
        // The page is not ready yet, so openConversation loads the key as the open query.
        assertEquals(base + "index.php?open=friend:7", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, base + "index.php?open=friend:7")
        assertEquals(View.GONE, progress.visibility)

        popup.newIntent(conversation(42, true).putExtra("name", "Team \"A\"").putExtra("avatar", "http://127.0.0.1/t.png"))
        // The page is ready now, so there is no new load. The call goes through
        // evaluateJavascript, and JSONObject.quote escapes each quote as \" and each / as \/.
        assertEquals(base + "index.php?open=friend:7", shadowOf(webView).lastLoadedUrl)
        assertEquals(
            "window.kcOpen && window.kcOpen(\"group:42\", \"Team \\\"A\\\"\", \"http:\\/\\/127.0.0.1\\/t.png\")",
            shadowOf(webView).lastEvaluatedJavascript
        )
        assertEquals(View.GONE, progress.visibility)
        assertEquals(1f, webView.alpha)
    }

    @Test
    fun backGoesBackInThePageThenCloses_andATapOutsideTheCardCloses() {
        val popup = open(7, false).get()
        val webView = cardOf(popup).getChildAt(0) as WebView
        // A baseline count, since the shared WebView keeps its tally from earlier tests.
        val backs = shadowOf(webView).goBackInvocations

        shadowOf(webView).setCanGoBack(true)
        popup.onBackPressedDispatcher.onBackPressed()
        assertEquals(backs + 1, shadowOf(webView).goBackInvocations)
        assertFalse(popup.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        popup.onBackPressedDispatcher.onBackPressed()
        assertTrue(popup.isFinishing)

        val other = open(7, false).get()
        (cardOf(other).parent as View).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun thePageReportsItsConversationAndOnlyTheNewestPopupLetsTheWebViewGo() {
        val reported = mutableListOf<String?>()
        ChatHeads.setActiveListener { reported.add(it) }
        val older = open(7, false)
        val newer = open(42, true)
        val webView = cardOf(newer.get()).getChildAt(0) as WebView

        val bridge = shadowOf(webView).getJavascriptInterface("AndroidPopup")
        // Reflection reaches setActive on the anonymous bridge object. It posts to the main
        // looper, and idle() then runs the post.
        bridge.javaClass.getMethod("setActive", String::class.java).invoke(bridge, "group:9")
        shadowOf(Looper.getMainLooper()).idle()
        // The older popup no longer owns the WebView, so detach returns early and the view stays
        // in the newer card.
        older.destroy()
        assertSame(cardOf(newer.get()), webView.parent)

        newer.destroy()
        assertNull(webView.parent)
        // Each popup is expected to report its conversation on opening, then the page reports its
        // key, then null follows once the last popup is gone.
        assertEquals(listOf("friend:7", "group:42", "group:9", null), reported)
        // Clears the shared listener so later tests start without it.
        ChatHeads.setActiveListener(null)
    }

    private fun open(id: Int, isGroup: Boolean): ActivityController<ChatPopupActivity> =
        Robolectric.buildActivity(ChatPopupActivity::class.java, conversation(id, isGroup)).setup()

    /**
     * Goes from content to the popup root to the card, whose children are the WebView and then the
     * progress bar.
     */
    private fun cardOf(popup: ChatPopupActivity) =
        (popup.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
}
