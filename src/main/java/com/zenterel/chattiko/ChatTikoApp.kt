package com.zenterel.chattiko

import android.app.Application
import com.zenterel.chattiko.notifications.NotificationHelper

/**
 * Application class.
 *
 * Creates the notification channel once at startup.
 */
class ChatTikoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, before any activity or service is created.
        NotificationHelper.createChannel(this)
    }
}
