package com.zenterel.chattiko

import android.webkit.CookieManager
import android.webkit.WebView

/**
 * The chat site's address and the WebView settings it needs.
 */
object WebViewSetup {

    /** The site's root, ending with "/". A run or test points it elsewhere with -Dchattiko.baseUrl. */
    fun baseUrl(): String = System.getProperty("chattiko.baseUrl", "https://chattiko.example/")

    /** JavaScript, DOM storage and cookies, which the chat site needs. */
    fun configure(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }
}
