/*
 * Keeps a vertical column of chat heads in one overlay window, one row per conversation key, and
 * keeps the service in the foreground with a notification of the unread total. Each start intent
 * creates or reuses a Head in the heads map. Unless the intent is an ensure or names the active
 * conversation, it adds that intent's unread count and preview, then renders the head and
 * refreshes the notification. The active key comes from the listener registered with ChatHeads in
 * onCreate and cleared in onDestroy. A tap on a row opens or closes ChatPopupActivity, and a long
 * press removes the row, stopping the service after the last one.
 */
package com.zenterel.chattiko

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat

/**
 * Floats one chat head per conversation over other apps, as a foreground service whose
 * notification shows the user's total unread count.
 */
class ChatHeadService : Service() {

    companion object {
        private const val CHANNEL_ID = "chattiko_heads"
        private const val NOTIFICATION_ID = 1

        /** ChatPopupActivity's form: "group:42", "friend:7". */
        private fun keyOf(id: Int, isGroup: Boolean) = (if (isGroup) "group:" else "friend:") + id
    }

    /** One conversation's head: a letter, an unread badge and the newest message beside it. */
    private inner class Head(val id: Int, val isGroup: Boolean) {
        /**
         * The prefix keeps a group and a friend with the same id apart: id 42 gives "group:42" or
         * "friend:42".
         */
        val key = keyOf(id, isGroup)
        var name = ""
        var avatar = ""
        /**
         * Grows by each counting start intent and is zeroed when this conversation becomes active;
         * 2 then 3 gives 5.
         */
        var unread = 0
        var preview: String? = null

        val letter = label(Color.WHITE, 0xFF00897B.toInt(), 22f).apply { gravity = Gravity.CENTER }
        val badge = label(Color.WHITE, 0xFFE53935.toInt(), 12f).apply { setPadding(dp(6), 0, dp(6), 0) }
        val previewView = label(0xFF212121.toInt(), Color.WHITE, 14f).apply {
            maxWidth = dp(200)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        /**
         * The preview sits left of the 56dp circle, END gravity keeps the row against the right
         * edge, and the badge is pinned over the circle's top-right corner.
         */
        val row = LinearLayout(this@ChatHeadService).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            addView(previewView)
            addView(FrameLayout(context).apply {
                addView(letter, FrameLayout.LayoutParams(dp(56), dp(56)))
                addView(badge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
            })
            setOnClickListener { open(this@Head) }
            // Returning true consumes the long press, so no click and no popup follow the removal.
            setOnLongClickListener { remove(this@Head); true }
        }

        /**
         * An empty name leaves the letter blank. The badge shows only while unread > 0, and the
         * preview only when there are both unread messages and text, so a zeroed head shows just
         * its letter.
         */
        fun render() {
            letter.text = name.take(1).uppercase()
            badge.text = unread.toString()
            badge.visibility = if (unread > 0) View.VISIBLE else View.GONE
            previewView.text = preview
            previewView.visibility = if (unread > 0 && preview != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Iteration order matches the order in which rows were appended to the column.
     */
    private val heads = LinkedHashMap<String, Head>()
    /**
     * The key last reported by the ChatHeads listener; start intents for this key count nothing.
     */
    private var activeKey: String? = null
    /**
     * -1 means the last intent carried no total, and showTotal then sums the heads' counts.
     */
    private var unreadTotal = -1
    private lateinit var windowManager: WindowManager
    private lateinit var column: LinearLayout

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to CHANNEL_ID; low importance keeps
        // the ongoing notification quiet.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Chat heads", NotificationManager.IMPORTANCE_LOW)
        )
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        windowManager = getSystemService(WindowManager::class.java)
        // One overlay window holds every head. It needs the draw-over-apps permission, and
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath; it is anchored top-right,
        // 92dp down.
        windowManager.addView(column, WindowManager.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            y = dp(92)
        })
        // The conversation being read has nothing unread.
        ChatHeads.setActiveListener { key ->
            activeKey = key
            // activeKey is recorded even when no head exists yet, so a later start for that key
            // still counts nothing.
            heads[key]?.let {
                it.unread = 0
                it.preview = null
                it.render()
                showTotal()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A missing id reads as 0 and a missing group flag as a friend.
            val id = intent.getIntExtra("id", 0)
            val isGroup = intent.getBooleanExtra("group", false)
            // A new key appends its row to the bottom of the column; an existing key reuses its
            // head.
            val head = heads.getOrPut(keyOf(id, isGroup)) {
                Head(id, isGroup).also { column.addView(it.row) }
            }
            // Extras that are left out keep the earlier name and avatar.
            head.name = intent.getStringExtra("name") ?: head.name
            head.avatar = intent.getStringExtra("avatar") ?: head.avatar
            // Ensure intents only create or refresh a head, and nothing is counted for the
            // conversation being read.
            if (head.key != activeKey && !intent.getBooleanExtra("ensure", false)) {
                head.unread += intent.getIntExtra("unread", 0)
                head.preview = intent.getStringExtra("preview") ?: head.preview
            }
            // This is overwritten by every intent, so one without unread_total switches the
            // notification back to the sum of the heads.
            unreadTotal = intent.getIntExtra("unread_total", -1)
            head.render()
        }
        // A service started with startForegroundService must go to the foreground at once.
        showTotal()
        // After the process is killed, the service comes back only when a new intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Unregisters first so the listener no longer reaches this service's heads; the window
        // added in onCreate must be removed before the service goes.
        ChatHeads.setActiveListener(null)
        windowManager.removeView(column)
        super.onDestroy()
    }

    private fun showTotal() {
        // With unreadTotal at -1 and heads holding 2 and 3, the text reads "5 unread messages".
        val total = if (unreadTotal >= 0) unreadTotal else heads.values.sumOf { it.unread }
        // Calling startForeground again with the same id replaces the notification in place.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("$total unread messages")
                .setOngoing(true)
                .build()
        )
    }

    /** Opens the conversation in the popup, or closes the popup when it already shows it. */
    private fun open(head: Head) {
        // A tap on the head of the conversation already shown in the popup closes it, so tapping
        // toggles the popup.
        val popup = ChatPopupActivity.current?.get()
        if (popup != null && popup.conversationKey == head.key) {
            popup.finish()
            return
        }
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(
            Intent(this, ChatPopupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(BubbleActivity.EXTRA_CONVERSATION_ID, head.id)
                .putExtra(BubbleActivity.EXTRA_IS_GROUP, head.isGroup)
                .putExtra("name", head.name)
                .putExtra("avatar", head.avatar)
        )
    }

    private fun remove(head: Head) {
        heads.remove(head.key)
        column.removeView(head.row)
        // Removing the last head stops the service, and onDestroy then removes the window.
        // Otherwise the notification is refreshed; when no server total is held, the sum no longer
        // includes the removed head's count.
        if (heads.isEmpty()) stopSelf() else showTotal()
    }

    private fun label(textColor: Int, background: Int, size: Float) = TextView(this).apply {
        setTextColor(textColor)
        textSize = size
        typeface = Typeface.DEFAULT_BOLD
        this.background = GradientDrawable().apply {
            setColor(background)
            // 28dp is half the 56dp letter, so the letter becomes a circle while the badge and
            // preview get rounded ends.
            cornerRadius = dp(28).toFloat()
        }
    }

    /**
     * The result truncates toward zero: at density 2.625, 56dp gives 147 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
