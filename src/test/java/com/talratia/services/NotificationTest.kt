/*
 * Builds NciFirebaseMessagingService under Robolectric, hands it data-only RemoteMessages, and
 * reads back what NotificationManager's shadow received. A message needs a subtitle to be shown.
 * It also needs a url, a title like "NCI-TEST message", or the process in the background; nothing
 * is posted in the foreground case or with notifications off. channelCreated and fcmToken are
 * reset after every test, since they live on the service class and outlive each application.
 */
package com.talratia.services

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.activities.LocatorActivity
import com.talratia.activities.NciFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages delivered to NciFirebaseMessagingService, and the notifications they make. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app get() = RuntimeEnvironment.getApplication() as NCIApp
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** A fresh process: no channel yet, no token. */
    @After
    fun clearProcessState() {
        NciFirebaseMessagingService.channelCreated = false
        // Clearing the token makes later tests see the state before any onNewToken.
        NciFirebaseMessagingService.fcmToken = null
    }

    private fun deliver(vararg data: Pair<String, String>): Notification? {
        // A new service for each message; create() runs onCreate first.
        val service = Robolectric.buildService(NciFirebaseMessagingService::class.java).create().get()
        // The snapshot before delivery lets singleOrNull pick the one new notification, or null
        // when none or more than one was posted.
        val before = shadowOf(manager).allNotifications
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        return shadowOf(manager).allNotifications.singleOrNull { it !in before }
    }

    /**
     * savedIntent is the Intent the content PendingIntent was built from.
     */
    private fun opened(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    private fun inBackground() {
        // Lists only this process, by its own pid, as cached, so an importance check finds the app
        // in the background.
        val process = ActivityManager.RunningAppProcessInfo()
        process.pid = Process.myPid()
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    @Test
    fun messageWithUrlOrTestKeyOrInBackgroundIsShown() {
        val withUrl = deliver("title" to "Your turn", "subtitle" to "Please come in", "url" to "http://example.com/visit")!!
        // Posted on the channel named by fcm_fallback_notification_channel_id.
        assertEquals(app.getString(R.string.fcm_fallback_notification_channel_id), withUrl.channelId)
        assertEquals("Your turn", shadowOf(withUrl).contentTitle)
        assertEquals("Please come in", shadowOf(withUrl).contentText)
        // A url makes the tap a VIEW intent with the url as its data.
        assertEquals(Intent.ACTION_VIEW, opened(withUrl).action)
        assertEquals("http://example.com/visit", opened(withUrl).dataString)

        val test = deliver("title" to "NCI-TEST message", "subtitle" to "Hello")!!
        // A test title opens LocatorActivity even in the foreground.
        assertEquals(LocatorActivity::class.java.name, opened(test).component!!.className)

        inBackground()
        val background = deliver("title" to "Your turn", "subtitle" to "Please come in")!!
        assertEquals(LocatorActivity::class.java.name, opened(background).component!!.className)
        // Each notification opens the app with its own tap
        val another = deliver("title" to "Almost your turn", "subtitle" to "Please head over")!!
        // send() throws CanceledException on a cancelled PendingIntent, so both sends passing
        // means neither notification cancelled the other's intent.
        background.contentIntent.send()
        another.contentIntent.send()
    }

    @Test
    fun messageIsNotShownWithoutSubtitleOrInForegroundOrWhenNotificationsAreOff() {
        // A url without a subtitle posts nothing.
        assertEquals(null, deliver("title" to "Your turn", "url" to "http://example.com/visit"))
        // In the foreground, without a url or test title, nothing is posted.
        assertEquals(null, deliver("title" to "Your turn", "subtitle" to "Please come in"))
        // Notifications switched off: even a background message with a url posts nothing.
        shadowOf(manager).setNotificationsEnabled(false)
        inBackground()
        assertEquals(null, deliver("title" to "Your turn", "subtitle" to "Please come in", "url" to "http://example.com/visit"))
    }

    @Test
    fun newTokenIsSentWithTheNextCheckIn() {
        Robolectric.buildService(NciFirebaseMessagingService::class.java).create().get().onNewToken("token-42")
        // buildRequestJson(true) carries the token as androidDeviceToken; with false, isNull
        // holds, whether the key is missing or null.
        assertEquals("token-42", app.buildRequestJson(true).getString("androidDeviceToken"))
        assertTrue(app.buildRequestJson(false).isNull("androidDeviceToken"))
    }
}
