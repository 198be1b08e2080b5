/*
 * Builds and posts conversation notifications that Android can show as floating bubbles. post
 * calls createChannel every time, so the channel exists before notify. It then derives one key per
 * conversation and uses that key as the shortcut id, Person key, LocusId and notification tag,
 * which ties the notification, shortcut and bubble together. The avatar is downloaded through
 * squareBitmap for the icon, and the PendingIntents open BubbleActivity through targetIntent.
 * showMessageBubble runs post on the caller's thread, while showBubbleNotification moves it to a
 * new thread because the avatar download blocks on network I/O.
 */
package com.zenterel.chattiko.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.zenterel.chattiko.BubbleActivity
import com.zenterel.chattiko.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts conversation notifications shown as bubbles.
 */
object NotificationHelper {

    private const val OLD_CHANNEL_ID = "chattiko_messages_v2"
    /**
     * A channel's sound and importance cannot be changed after it is created, so a new id gives a
     * fresh channel; createChannel deletes the channel with OLD_CHANNEL_ID.
     */
    private const val CHANNEL_ID = "chattiko_messages_v3"

    /**
     * This can be called repeatedly: deleting an absent channel does nothing, and an existing v3
     * channel is left untouched, so the user's changes to it are kept.
     */
    fun createChannel(context: Context) {

        val manager =
            context.getSystemService(NotificationManager::class.java)
                ?: return

        // Remove the old channel.
        manager.deleteNotificationChannel(OLD_CHANNEL_ID)

        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        // An android.resource URI built from the package name and raw resource id points the
        // channel sound at the bundled audio file.
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.chattiko}")

        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Chat messages",
                NotificationManager.IMPORTANCE_HIGH
            )

        channel.description = "New KRITIKO Chat messages, shown as floating bubbles"

        channel.setSound(soundUri, audioAttributes)

        // setAllowBubbles exists only from API 29, so older devices get the channel without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            channel.setAllowBubbles(true)
        }

        manager.createNotificationChannel(channel)
    }

    fun showMessageBubble(
        context: Context,
        conversationId: Int,
        isGroup: Boolean,
        senderName: String,
        messageText: String,
        avatarUrl: String? = null
    ) {
        post(context, conversationId, isGroup, senderName, messageText, avatarUrl)
    }

    fun showBubbleNotification(
        context: Context,
        conversationId: Int,
        isGroup: Boolean,
        name: String,
        avatarUrl: String
    ) {
        Thread {

            post(context, conversationId, isGroup, name, "Tap to open your chat", avatarUrl)
        }.start()
    }

    private fun post(
        context: Context,
        conversationId: Int,
        isGroup: Boolean,
        personName: String,
        contentText: String,
        avatarUrl: String?
    ) {

        // API 29+ only (MessagingStyle + BubbleMetadata); older devices get no notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        val notificationManager = NotificationManagerCompat.from(context)

        // When the user has turned notifications off, nothing is done: no shortcut is pushed and
        // no avatar is downloaded.
        if (!notificationManager.areNotificationsEnabled()) return

        createChannel(context)

        // For example, group 12 gives "conv_group_12" and friend 12 gives "conv_friend_12", so a
        // group and a friend with the same number never share a key.
        val shortcutId = "conv_" + (if (isGroup) "group" else "friend") + "_" + conversationId

        // Bubble picture: the downloaded avatar as an adaptive icon, otherwise the
        // round launcher icon.
        val bubbleIcon: IconCompat = run {

            // This blocks on the avatar download, up to two 5-second timeouts, on whatever thread
            // called post.
            val avatarBitmap = squareBitmap(avatarUrl)

            if (avatarBitmap != null) {

                // An adaptive bitmap is masked to the launcher's shape by the system, which is why
                // the avatar is first made square.
                IconCompat.createWithAdaptiveBitmap(avatarBitmap)

            } else {

                IconCompat.createWithResource(context, R.mipmap.ic_launcher_round)
            }
        }

        // The Person key matches the shortcut id, which links the sender to the conversation
        // shortcut.
        val sender =
            Person.Builder()
                .setName(personName)
                .setIcon(bubbleIcon)
                .setKey(shortcutId)
                .setImportant(true)
                .build()

        // MessagingStyle needs a Person for the device user, even though only the sender's message
        // is added.
        val me =
            Person.Builder()
                .setName("You")
                .build()

        // A long-lived dynamic shortcut for the conversation, referenced by the bubble.
        val shortcut =
            ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(personName)
                .setLongLived(true)
                .setIcon(bubbleIcon)
                .setIntent(
                    targetIntent(context, conversationId, isGroup)
                        .setAction(Intent.ACTION_VIEW)
                )
                .setPerson(sender)
                .setLocusId(LocusIdCompat(shortcutId))
                .build()

        // Bubbles need the notification's shortcut id to name a published long-lived shortcut, so
        // it is pushed before notify.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // bubble PendingIntents must be mutable.
        val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // Intent equality ignores extras, so the identifier from targetIntent keeps each
        // conversation's PendingIntent separate, a group and a friend with the same number too.
        // Both intents here are equal and resolve to the same PendingIntent.
        val bubbleIntent =
            PendingIntent.getActivity(
                context,
                conversationId,
                targetIntent(context, conversationId, isGroup),
                flags
            )

        val contentIntent =
            PendingIntent.getActivity(
                context,
                conversationId,
                targetIntent(context, conversationId, isGroup),
                flags
            )

        // The desired height is in dp. The bubble stays collapsed, and the notification still
        // appears in the shade.
        val bubbleMetadata =
            NotificationCompat.BubbleMetadata.Builder(bubbleIntent, bubbleIcon)
                .setDesiredHeight(600)
                .setAutoExpandBubble(false)
                .setSuppressNotification(false)
                .build()

        // The style is built fresh on each call, so it holds only this one message and earlier
        // ones are not carried over.
        val style =
            NotificationCompat.MessagingStyle(me)
                .addMessage(contentText, System.currentTimeMillis(), sender)

        // One-to-one chats set no conversation title, so the sender's name is shown instead.
        if (isGroup) {
            style.setConversationTitle(personName).setGroupConversation(true)
        }

        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(personName)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setShortcutId(shortcutId)
                .setLocusId(LocusIdCompat(shortcutId))
                .setBubbleMetadata(bubbleMetadata)
                .setStyle(style)
                .addPerson(sender)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

        try {
            // The tag and id together identify the notification: a new message in the same
            // conversation replaces the old one, while group 5 and friend 5 share id 5 but differ
            // by tag.
            notificationManager.notify(shortcutId, conversationId, notification)
        } catch (e: SecurityException) {
            // Posting notifications not allowed — nothing to do.
        }
    }

    private fun targetIntent(context: Context, conversationId: Int, isGroup: Boolean): Intent =
        Intent(context, BubbleActivity::class.java).apply {
            putExtra(BubbleActivity.EXTRA_CONVERSATION_ID, conversationId)
            putExtra(BubbleActivity.EXTRA_IS_GROUP, isGroup)
            // For example, group 7 gets "group:7"; the identifier takes part in Intent equality,
            // unlike the extras.
            identifier = (if (isGroup) "group:" else "friend:") + conversationId
        }

    /**
     * Downloads the avatar, center-crops it to a square and scales it to 256x256.
     * Returns null on any failure or blank URL — callers fall back to the app icon.
     */
    private fun squareBitmap(url: String?): Bitmap? {

        // A null or blank URL skips the network entirely and returns null.
        if (url.isNullOrBlank()) return null

        return try {

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            // decodeStream yields null for data that is not an image, and return null then leaves
            // squareBitmap.
            val original = connection.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null

            // For example, a 400x300 image gives size 300, xOff 50 and yOff 0, so the crop keeps
            // the central 300x300 square.
            val size = minOf(original.width, original.height)
            val xOff = (original.width - size) / 2
            val yOff = (original.height - size) / 2

            val cropped = Bitmap.createBitmap(original, xOff, yOff, size, size)

            Bitmap.createScaledBitmap(cropped, 256, 256, true)

        } catch (e: Exception) {
            // Any exception, such as a bad URL, an I/O error or a timeout, ends in null, and the
            // caller uses the round launcher icon instead.
            null
        }
    }
}
