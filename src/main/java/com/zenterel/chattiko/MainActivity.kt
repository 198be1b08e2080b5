package com.zenterel.chattiko

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.zenterel.chattiko.fcm.ChatTikoMessagingService

/**
 * The app's start: the chat site in a WebView, or the URL the intent carries.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)

        WebViewSetup.configure(webView)
        // Links stay in the app's WebView.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebAppInterface(applicationContext), "AndroidBubble")
        webView.loadUrl(intent.dataString ?: WebViewSetup.baseUrl() + "index.php")

        // The retry that a failed token upload waits for.
        ChatTikoMessagingService.uploadStoredToken(this)
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.mainVisible = true
    }

    override fun onPause() {
        AppVisibility.mainVisible = false
        super.onPause()
    }
}
