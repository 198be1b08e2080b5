/*
 * Handles Firebase Cloud Messaging callbacks: each incoming data message is parsed into a
 * conversation id and display fields and handed to ChatHeads.post, and each new registration token
 * is saved in the "chattiko" shared preferences and then sent to the server. The upload runs on a
 * new thread and goes ahead only when the WebView CookieManager holds cookies for the base URL;
 * those cookies are attached to a form-encoded POST. uploadStoredToken lets callers resend the
 * saved token later through the same path.
 */
package com.zenterel.chattiko.fcm

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenterel.chattiko.ChatHeads
import com.zenterel.chattiko.WebViewSetup
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ChatTikoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        // The data payload is a string map, so a missing key reads as null and falls through to
        // the defaults below.
        val data = message.data

        Log.d(TAG, "onMessageReceived data=$data")

        // conversation_id decides which chat head is shown.
        val conversationId = data["conversation_id"]?.toIntOrNull() ?: 0
        // A conversation_id that is missing, non-numeric, zero or negative becomes at most 0 here;
        // for example "abc" gives toIntOrNull null, then 0, then return, and no chat head is
        // requested.
        if (conversationId <= 0) {
            Log.w(TAG, "No valid conversation_id in payload, cannot show chat head")
            return
        }

        // The fallbacks run left to right: sender_name, then title, then "New message"; message,
        // then body, then empty. is_group is true only for exactly "1" or "true", so "TRUE" gives
        // false, and a missing or non-numeric unread_count becomes -1.
        ChatHeads.post(
            context = this,
            conversationId = conversationId,
            isGroup = data["is_group"] == "1" || data["is_group"] == "true",
            name = data["sender_name"] ?: data["title"] ?: "New message",
            preview = data["message"] ?: data["body"] ?: "",
            avatarUrl = data["avatar_url"],
            unreadTotal = data["unread_count"]?.toIntOrNull() ?: -1
        )

        Log.d(TAG, "Chat head requested for conversation $conversationId")
    }

    override fun onNewToken(token: String) {

        super.onNewToken(token)

        Log.d(TAG, "New FCM token")

        // The token is saved before the upload so uploadStoredToken can send it again if this
        // attempt is skipped for lack of cookies or fails.
        getSharedPreferences("chattiko", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()

        uploadToken(token)
    }

    companion object {

        private const val TAG = "ChatTikoFCM"

        /** Sends the stored token again, as onNewToken does; nothing to send when none is stored. */
        fun uploadStoredToken(context: Context) {
            context.getSharedPreferences("chattiko", Context.MODE_PRIVATE)
                .getString("fcm_token", null)
                ?.let { uploadToken(it) }
        }

        /**
         * The network work goes to its own thread because this is reachable through the public
         * uploadStoredToken from any thread, and Android refuses network I/O on the main thread.
         */
        private fun uploadToken(token: String) {
            // If WebView cookies hold a logged-in session, send the token to the server
            // right away. Failures are only logged.
            Thread {

                try {

                    val base = WebViewSetup.baseUrl()

                    val cookie = CookieManager.getInstance().getCookie(base)

                    // With no session cookie nothing is sent, and the token stays only in
                    // preferences.
                    if (cookie.isNullOrBlank()) {
                        return@Thread
                    }

                    // The path is appended directly to base, so base must end with a slash for the
                    // URL to be well formed.
                    val url = URL(base + "controller/save_push_token.php")

                    val connection = url.openConnection() as HttpURLConnection

                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    connection.setRequestProperty("Cookie", cookie)
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )

                    // The token is URL-encoded because a form body needs reserved characters
                    // escaped.
                    val postFields =
                        "token=${URLEncoder.encode(token, "UTF-8")}&platform=android"

                    connection.outputStream.use { it.write(postFields.toByteArray()) }

                    // Reading responseCode completes the request and waits for the reply; the
                    // response body is never read.
                    Log.d(TAG, "Token sync response: ${connection.responseCode}")

                    connection.disconnect()

                } catch (e: Exception) {
                    // Any exception, including a timeout or a malformed URL, is logged and
                    // swallowed, so the caller never sees a failure.
                    Log.w(TAG, "Token sync failed, will retry on next app open", e)
                }

            }.start()
        }
    }
}
