package com.zenterel.chattiko

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity de la burbuja nativa de Android.
 *
 * Carga el mismo sitio web que la app y abre en él la conversación pedida.
 */
class BubbleActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CONVERSATION_ID = "conversation_id"
        const val EXTRA_IS_GROUP = "is_group"
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bubble)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        WebViewSetup.configure(webView)

        // Puente JavaScript expuesto a la página como "AndroidBubble".
        webView.addJavascriptInterface(WebAppInterface(applicationContext), "AndroidBubble")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Any URL outside the base URL leaves the bubble; returning true stops the WebView
                // from loading it itself.
                return if (!url.startsWith(WebViewSetup.baseUrl())) {
                    // Enlace externo: se entrega a MainActivity en una tarea nueva.
                    startActivity(
                        Intent(this@BubbleActivity, MainActivity::class.java).apply {
                            data = request.url
                            // NEW_TASK starts MainActivity in its own task rather than inside the
                            // bubble.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                    true
                } else false
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Nothing in this class shows the bar again, so later loads run without it.
                progressBar.visibility = View.GONE
            }
        }

        loadThread(intent)
    }

    // Un intent nuevo: recargamos la burbuja con esa conversación.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent instead of the one that created the
        // activity.
        setIntent(intent)
        loadThread(intent)
    }

    private fun loadThread(intent: Intent?) {
        // A missing intent or extra gives -1, which the check below treats as no conversation.
        val conversationId = intent?.getIntExtra(EXTRA_CONVERSATION_ID, -1) ?: -1
        val isGroup = intent?.getBooleanExtra(EXTRA_IS_GROUP, false) ?: false

        if (conversationId <= 0) {
            // Sin conversación: cargar la raíz.
            webView.loadUrl(WebViewSetup.baseUrl() + "index.php")
            return
        }

        // index.php?open=tipo:ID abre esa conversación.
        val type = if (isGroup) "group" else "friend"
        // For example, group 42 loads index.php?open=group:42 and friend 7 loads
        // index.php?open=friend:7.
        webView.loadUrl(WebViewSetup.baseUrl() + "index.php?open=$type:$conversationId")
    }
}
