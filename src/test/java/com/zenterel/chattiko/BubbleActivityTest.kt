/*
 * Robolectric tests of BubbleActivity check which page it loads for a conversation intent, how its
 * WebViewClient routes links, and when the progress bar hides. Each case builds a fresh activity
 * and reads the loaded URL or the started intents through Robolectric shadows.
 */
package com.zenterel.chattiko

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BubbleActivityTest {

    /**
     * Read when each test instance is built, so it follows the chattiko.baseUrl property if one is
     * set at that moment.
     */
    private val base = WebViewSetup.baseUrl()

    @Test
    fun opensTheRequestedConversationOrTheIndex() {
        assertEquals(base + "index.php?open=group:42", loaded(conversation(42, true)))
        assertEquals(base + "index.php?open=friend:7", loaded(conversation(7, false)))
        // An intent with no conversation extras loads the bare index.
        assertEquals(base + "index.php", loaded(Intent()))
    }

    @Test
    fun outsideLinksGoToTheAppAndAFinishedPageHidesTheProgressBar() {
        val bubble = Robolectric.buildActivity(BubbleActivity::class.java, conversation(7, false)).setup().get()
        val webView = bubble.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient

        // false lets the WebView load a site page itself. A foreign URL is expected to go to
        // MainActivity as data, with exactly FLAG_ACTIVITY_NEW_TASK set.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(base + "index.php?open=friend:8")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/x")))
        val started = shadowOf(bubble).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("https://elsewhere.example/x", started.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)

        val progress = bubble.findViewById<View>(R.id.progressBar)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, base + "index.php?open=friend:7")
        assertEquals(View.GONE, progress.visibility)
    }

    private fun loaded(intent: Intent): String {
        val bubble = Robolectric.buildActivity(BubbleActivity::class.java, intent).setup().get()
        return shadowOf(bubble.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    /**
     * A main-frame GET with a gesture; only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/**
 * Top-level, so the popup tests in this package build the same extras.
 */
fun conversation(id: Int, isGroup: Boolean): Intent = Intent()
    .putExtra(BubbleActivity.EXTRA_CONVERSATION_ID, id)
    .putExtra(BubbleActivity.EXTRA_IS_GROUP, isGroup)
