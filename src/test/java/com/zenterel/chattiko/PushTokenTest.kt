/*
 * Robolectric tests of push-token handling run against a local HttpServer that records each
 * request's path, Cookie header and body. A new token is stored in the chattiko preferences and
 * posted to save_push_token.php only when a session cookie is present. Opening MainActivity sends
 * a stored token.
 */
package com.zenterel.chattiko

import android.content.Context
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import com.zenterel.chattiko.fcm.ChatTikoMessagingService
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A local HTTP server stands in for the chat site and records each request. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 takes any free port, and the server starts as soon as the test instance is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            received.add("${it.requestURI} ${it.requestHeaders.getFirst("Cookie")} ${it.requestBody.readBytes().decodeToString()}")
            // -1 sends the response with no body.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        start()
    }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("chattiko", Context.MODE_PRIVATE)

    @Before
    fun pointTheAppAtTheServer() {
        // Points WebViewSetup.baseUrl at this server for the test.
        System.setProperty("chattiko.baseUrl", "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopServer() {
        // Cleared so other test classes see the default address.
        System.clearProperty("chattiko.baseUrl")
        server.stop(0)
    }

    @Test
    fun newTokenIsStoredAndSentWithTheSessionCookie() {
        CookieManager.getInstance().setCookie(WebViewSetup.baseUrl(), "PHPSESSID=s1")
        Robolectric.buildService(ChatTikoMessagingService::class.java).create().get().onNewToken("t/1")

        // The slash in the token arrives form-encoded as %2F.
        assertEquals("/controller/save_push_token.php PHPSESSID=s1 token=t%2F1&platform=android", received.poll(5, TimeUnit.SECONDS))
        assertEquals("t/1", prefs.getString("fcm_token", null))
    }

    @Test
    fun withoutASessionTheTokenIsOnlyStored() {
        Robolectric.buildService(ChatTikoMessagingService::class.java).create().get().onNewToken("t2")

        assertEquals("t2", prefs.getString("fcm_token", null))
        // Waits a second to show that no request was made.
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun openingTheAppSendsTheStoredToken() {
        // commit writes synchronously, so the token is stored before the activity starts.
        prefs.edit().putString("fcm_token", "t3").commit()
        CookieManager.getInstance().setCookie(WebViewSetup.baseUrl(), "PHPSESSID=s3")
        // Only create runs, and MainActivity.onCreate is what calls uploadStoredToken.
        Robolectric.buildActivity(MainActivity::class.java).create()

        assertEquals("/controller/save_push_token.php PHPSESSID=s3 token=t3&platform=android", received.poll(5, TimeUnit.SECONDS))
    }
}
