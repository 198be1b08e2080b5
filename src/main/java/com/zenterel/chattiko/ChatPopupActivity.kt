package com.zenterel.chattiko

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * Popup chat window floated over the app.
 *
 * Shows the shared WebView from PopupWebViewHolder inside a card and opens the
 * requested conversation in it.
 */
class ChatPopupActivity : AppCompatActivity(), PopupWebViewHolder.Listener {

    companion object {
        /** The instance on screen. */
        @JvmStatic
        var current: WeakReference<ChatPopupActivity>? = null
    }

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    var conversationKey: String? = null
        private set

    override fun onLoading() = showLoading()
    override fun onReady() = revealWebView()
    override fun onActiveChanged(key: String?) {
        conversationKey = key
        // A null key from the page is not forwarded here; only showConversation and onDestroy
        // report null.
        key?.let { ChatHeads.notifyActiveConversation(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so the newest popup always replaces any older one here.
        current = WeakReference(this)

        val density = resources.displayMetrics.density

        // Root: tapping outside the card closes the popup.
        val root = FrameLayout(this)
        root.setOnClickListener { finish() }

        // The card itself, inset from the screen edges.
        val card = FrameLayout(this)
        // Clickable so taps inside the card are consumed and never reach the root, which would
        // close the popup.
        card.isClickable = true
        card.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 20 * density
        }
        card.outlineProvider = ViewOutlineProvider.BACKGROUND
        // Clipping to the rounded background keeps the WebView's corners inside the 20dp radius.
        card.clipToOutline = true
        card.elevation = 12 * density

        webView = PopupWebViewHolder.attach(this, this)
        progress = ProgressBar(this)
        card.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        card.addView(progress, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))

        val cardLp = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
            // Margins are in dp; for example, at density 3 the 92dp top margin becomes 276 px.
            setMargins(
                (12 * density).toInt(),   // left
                (92 * density).toInt(),   // top
                (12 * density).toInt(),   // right
                (24 * density).toInt()    // bottom
            )
        }
        root.addView(card, cardLp)
        setContentView(root)

        // Back goes to the page's own history when there is one, and only closes the
        // popup when there is no page history left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        showConversation(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent: same window, next conversation.
        showConversation(intent)
    }

    override fun onPause() {
        // Let the page flush its pending state.
        webView.evaluateJavascript("window.kcFlush && window.kcFlush()", null)
        super.onPause()
    }

    override fun onDestroy() {
        // Only the registered instance clears it, so an older popup destroyed later leaves a newer
        // one's entry and active conversation alone.
        if (current?.get() === this) {
            current = null
            // No conversation is on screen any more.
            ChatHeads.notifyActiveConversation(null)
        }
        webView.animate().cancel()
        PopupWebViewHolder.detach(this)
        super.onDestroy()
    }

    private fun keyOf(intent: Intent?): String? {
        val id = intent?.getIntExtra(BubbleActivity.EXTRA_CONVERSATION_ID, -1) ?: -1
        if (id <= 0) return null
        val isGroup = intent?.getBooleanExtra(BubbleActivity.EXTRA_IS_GROUP, false) ?: false
        // For example, group 42 gives "group:42"; a missing or non-positive id gives null.
        return (if (isGroup) "group:" else "friend:") + id
    }

    private fun showConversation(intent: Intent?) {
        val key = keyOf(intent)
        conversationKey = key
        ChatHeads.notifyActiveConversation(key)
        PopupWebViewHolder.openConversation(
            key,
            intent?.getStringExtra("name") ?: "",
            intent?.getStringExtra("avatar") ?: ""
        )
        // When the page is already prepared the view shows at once; otherwise it stays hidden
        // until onReady fades it in.
        if (PopupWebViewHolder.ready) showInstantly() else showLoading()
    }

    /** The page is already prepared: no progress bar and no flicker. */
    private fun showInstantly() {
        webView.animate().cancel()
        webView.alpha = 1f
        progress.visibility = View.GONE
    }

    private fun revealWebView() {
        progress.visibility = View.GONE
        webView.animate().alpha(1f).setDuration(120).start()
    }

    private fun showLoading() {
        webView.animate().cancel()
        webView.alpha = 0f
        progress.visibility = View.VISIBLE
    }
}
