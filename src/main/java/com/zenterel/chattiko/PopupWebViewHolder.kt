package com.zenterel.chattiko

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Keeps one WebView with the chat page for the whole process, so every popup shows it
 * already loaded.
 */
object PopupWebViewHolder {

    interface Listener {
        fun onLoading()
        fun onReady()
        fun onActiveChanged(key: String?)
    }

    /** True once the page has finished loading. */
    var ready = false
        private set

    private var webView: WebView? = null
    private var owner: Activity? = null
    private var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())

    /** Hands the WebView to [activity], out of any earlier parent; [listener] gets its events. */
    fun attach(activity: Activity, listener: Listener): WebView {
        val view = webView ?: create(activity)
        (view.parent as? ViewGroup)?.removeView(view)
        (view.context as MutableContextWrapper).baseContext = activity
        owner = activity
        this.listener = listener
        return view
    }

    /** Lets the WebView go, with its page, only while [activity] is the one attached. */
    fun detach(activity: Activity) {
        if (owner !== activity) return
        owner = null
        listener = null
        val view = webView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        (view.context as MutableContextWrapper).baseContext = activity.applicationContext
    }

    /** Opens [key] ("group:42", "friend:7" or null) in the page, loading it first when needed. */
    fun openConversation(key: String?, name: String, avatar: String) {
        val view = webView ?: return
        if (ready) {
            val args = listOf(key, name, avatar).joinToString { if (it == null) "null" else JSONObject.quote(it) }
            view.evaluateJavascript("window.kcOpen && window.kcOpen($args)", null)
        } else {
            view.loadUrl(WebViewSetup.baseUrl() + "index.php" + (key?.let { "?open=$it" } ?: ""))
        }
    }

    private fun create(activity: Activity) = WebView(MutableContextWrapper(activity)).also {
        WebViewSetup.configure(it)
        it.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                ready = false
                listener?.onLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                ready = true
                listener?.onReady()
            }
        }
        // The page reports the conversation it shows; JavaScript calls come on another thread.
        it.addJavascriptInterface(object {
            @JavascriptInterface
            fun setActive(key: String?) {
                main.post { listener?.onActiveChanged(key) }
            }
        }, "AndroidPopup")
        webView = it
    }
}
