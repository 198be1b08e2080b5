package com.zenterel.chattiko

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its host (`mvn -B test -Dtest=StartApp`) and prints what the
 * main screen shows. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webViewOf(main)
        println("${main.getString(R.string.app_name)} started: ${main.javaClass.simpleName} shows a ${webView.javaClass.simpleName}" +
            " (JavaScript ${if (webView.settings.javaScriptEnabled) "on" else "off"}) that loaded ${shadowOf(webView).lastLoadedUrl}")
    }
}
