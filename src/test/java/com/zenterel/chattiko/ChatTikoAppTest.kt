/*
 * Robolectric tests check two things. ChatTikoApp must replace the old message channel with one
 * that carries its raw sound and allows bubbles. MainActivity must load the site or an intent's
 * URL and report its visibility through AppVisibility.
 */
package com.zenterel.chattiko

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTikoAppTest {

    @Test
    fun startMakesTheMessageChannelWithItsSoundAndDropsTheOldOne() {
        val app = RuntimeEnvironment.getApplication() as ChatTikoApp
        val manager = app.getSystemService(NotificationManager::class.java)
        // A channel under the old id must exist first so that its removal can be seen.
        manager.createNotificationChannel(NotificationChannel("chattiko_messages_v2", "Old", NotificationManager.IMPORTANCE_HIGH))

        // Robolectric has already run onCreate once; calling it again runs the channel set-up
        // while the old channel is present.
        app.onCreate()

        assertNull(manager.getNotificationChannel("chattiko_messages_v2"))
        val channel = manager.getNotificationChannel("chattiko_messages_v3")
        assertEquals("android.resource://com.zenterel.chattiko/${R.raw.chattiko}", channel.sound.toString())
        assertTrue(channel.canBubble())
    }

    @Test
    fun mainScreenLoadsTheSiteOrTheIntentUrlAndTracksVisibility() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(WebViewSetup.baseUrl() + "index.php", shadowOf(webViewOf(main.get())).lastLoadedUrl)
        assertTrue(AppVisibility.mainVisible)
        // Pausing leaves mainVisible false for later tests.
        main.pause()
        assertFalse(AppVisibility.mainVisible)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/post/3"))
        val linked = Robolectric.buildActivity(MainActivity::class.java, link).create().get()
        assertEquals("https://elsewhere.example/post/3", shadowOf(webViewOf(linked)).lastLoadedUrl)
    }
}

/**
 * MainActivity's content view is the WebView itself, so it is the first child of
 * android.R.id.content.
 */
fun webViewOf(main: MainActivity) = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
