/*
 * Turns Firebase data messages into system notifications and keeps the latest registration token
 * in a process-wide companion field. onMessageReceived first creates the notification channel if
 * the companion flag says it has not been created yet. It then checks that notifications are
 * allowed and reads `title`, `subtitle` and `url` from the data map. A notification is posted only
 * when both texts are non-empty and the message is a test, carries a url or arrives while the app
 * is not in the foreground. The token reaches fcmToken from onNewToken or from the asynchronous
 * task started by fetchToken.
 */
package com.talratia.activities

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talratia.NCIApp
import com.talratia.R
import java.util.Locale
import java.util.Random

/**
 * Firebase Cloud Messaging service that shows incoming data messages as notifications.
 *
 * A message carries:
 * - `title` — Notification title.
 * - `subtitle` — Notification body text.
 * - `url` (optional) — Link opened when the notification is tapped.
 *
 * Also keeps the latest FCM registration token.
 */
class NciFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Companion members live once per process, so fcmToken and channelCreated are shared by every
     * service instance and every caller.
     */
    companion object {
        @JvmField
        var fcmToken: String? = null

        /**
         * onMessageReceived sets this to true before it creates the channel, so the channel is
         * created only while the flag is still false.
         */
        var channelCreated = false

        /**
         * Only a successful task with a non-empty result replaces fcmToken. A failed task or an
         * empty token leaves the previous value, which may be null.
         */
        private fun updateTokenFromTask(task: Task<String>) {
            if (task.isSuccessful) {
                val token = task.result
                if (token != null && !TextUtils.isEmpty(token)) {
                    fcmToken = token
                }
            }
        }

        /**
         * Returns at once and updates fcmToken later, when the task completes, so a read right
         * after this call can still see the old value.
         */
        fun fetchToken() {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                updateTokenFromTask(task)
            }
        }

        /**
         * Reads this process's importance. Visible counts as well as foreground, so a visible app
         * that is not in the foreground still returns true.
         */
        fun isInForeground(): Boolean {
            val appProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(appProcessInfo)
            return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }

        fun canShowNotifications(context: Context): Boolean {
            // Before API 26 there are no channels, so only the app-wide notification switch
            // decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
            val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelId = context.getString(R.string.fcm_fallback_notification_channel_id)
            if (!notificationManager.areNotificationsEnabled()) {
                return false
            }
            // A channel that does not exist yet counts as allowed. Only a channel set to
            // IMPORTANCE_NONE blocks.
            val channel = notificationManager.getNotificationChannel(channelId)
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        fun cancelNotifications() {
            // Clears every notification this app has posted, using the application context.
            NotificationManagerCompat.from(NCIApp.get()).cancelAll()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.fcm_fallback_notification_channel_id)
            val notificationChannel = NotificationChannel(
                channelId,
                getString(R.string.fcm_fallback_notification_channel_label),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.setShowBadge(true)
            getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)
        }
    }

    private fun randomNotificationId(): Int {
        // nextInt(Int.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, and adding 1 gives 1 to MAX_VALUE -
        // 1. For example, 0 becomes 1. The id is never 0 and the addition cannot overflow.
        return 1 + Random().nextInt(Int.MAX_VALUE - 1)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (!channelCreated) {
            channelCreated = true
            createNotificationChannel()
        }
        if (canShowNotifications(this)) {
            val title = remoteMessage.data["title"]
            val subtitle = remoteMessage.data["subtitle"]
            val url = remoteMessage.data["url"]
            // If title or subtitle is missing or empty, the message is dropped with no
            // notification.
            if (title != null && !title.isEmpty() && subtitle != null && !subtitle.isEmpty()) {
                var isTest = false
                // A message is a test when TEST_KEY occurs as a case-insensitive substring of the
                // title or, failing that, of the subtitle.
                val testKey = getResources().getString(R.string.TEST_KEY)
                if ((remoteMessage.data["title"]?.lowercase(Locale.getDefault()) ?: "")
                        .contains(testKey.lowercase(Locale.getDefault()))
                ) {
                    isTest = true
                } else if ((remoteMessage.data["subtitle"]?.lowercase(Locale.getDefault()) ?: "")
                        .contains(testKey.lowercase(Locale.getDefault()))
                ) {
                    isTest = true
                }
                // A message that is not a test, has no url and arrives in the foreground is
                // ignored.
                if (isTest || url != null || !isInForeground()) {
                    val fallbackChannelId = getString(R.string.fcm_fallback_notification_channel_id)
                    val builder = NotificationCompat.Builder(this, fallbackChannelId)
                        .setSmallIcon(R.drawable.ic_stat_checkmark)
                        .setContentTitle(title)
                        .setContentText(subtitle)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setAutoCancel(true)
                    val intent: Intent
                    // With a url, the link opens in whatever activity handles ACTION_VIEW in a new
                    // task. Without one, LocatorActivity opens, and SINGLE_TOP reuses it if it is
                    // already on top.
                    if (url != null) {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    } else {
                        intent = Intent(this, LocatorActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    // The random request code keeps this PendingIntent apart from earlier ones, so
                    // a new url does not overwrite an older notification's intent. ONE_SHOT lets
                    // it fire once. This draw is separate from the notification id below.
                    builder.setContentIntent(PendingIntent.getActivity(this, randomNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))
                    val notificationManager = NotificationManagerCompat.from(this)
                    // Without the POST_NOTIFICATIONS grant, the built notification is discarded.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // A fresh random id makes each message a new notification instead of
                        // replacing the last one.
                        notificationManager.notify(randomNotificationId(), builder.build())
                    }
                }
            }
        }
    }

    /**
     * Overwrites whatever fetchToken stored, so the most recent write wins.
     */
    override fun onNewToken(token: String) {
        fcmToken = token
    }
}
