/*
 * Checks a guest in at a store through GuestSteps before each test, then sends the geofence
 * PendingIntent the app registered. With NciFirebaseMessagingService.channelCreated true the
 * broadcast path saves the nearby status. With it false a NearbyJobService job is scheduled, and
 * the test runs it by hand. Each path is judged by the status in preferences, the status the
 * server reports for the party, and the geofences left.
 */
package com.talratia.services

import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import app.branding.QueueEntry
import async.ApiResponse
import com.google.android.gms.location.LocationServices
import com.talratia.AppDriver
import com.talratia.NCIApp
import com.talratia.StandInServer
import com.talratia.activities.GuestSteps
import com.talratia.activities.NciFirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A checked-in guest reaching the store: the geofence broadcast, through the receiver or the job service. */
@RunWith(RobolectricTestRunner::class)
class ArrivalTest {
    /**
     * A JUnit rule around each test; the last test stops it midway to make the job's call fail.
     */
    @get:Rule
    val server = StandInServer()
    private val app get() = RuntimeEnvironment.getApplication() as NCIApp
    /**
     * A getter, so every read reflects the geofences at that moment.
     */
    private val geofences get() = LocationServices.getGeofencingClient(app).geofences
    /**
     * Statuses are compared as ordinals, the form stored in preferences and sent by the server.
     */
    private val waiting = QueueEntry.QueueStatus.WAITING.ordinal
    private val nearby = QueueEntry.QueueStatus.NEARBY.ordinal

    @Before
    fun checkIn() {
        val store = GuestSteps.chooseStore(app)
        GuestSteps.checkIn(app)
        // single() fails unless the check-in registered exactly one geofence, and its latitude
        // must equal the store's exactly.
        val fence = geofences.single()
        assertEquals(store.getLocation()!!.latitude, fence.latitude, 0.0)
        // The nearby URL carries both the party id and the store id.
        assertEquals(server.baseUrl + "/checkIns/${app.guest.partyId}/nearby?store=${store.id}", app.getGeofenceNearbyUrl())
    }

    /** The guest's status as the server has it. */
    private fun serverStatus(): Int {
        var answer: ApiResponse? = null
        // The server's own record of the party, independent of the app's saved copy.
        app.createServerService().getWaitTime(app.guest.partyId, app.guest.toMap()) { answer = it }
        AppDriver.runUntil { answer != null }
        return (answer!!.data as JSONObject).getInt("status")
    }

    /**
     * -1 when nothing was saved, which matches no ordinal.
     */
    private fun savedStatus() = app.preferences.getInt("GuestStatusKey", -1)

    /** The broadcast the OS sends through the PendingIntent the app registered with its geofence, which it fills in. */
    private fun enterGeofence() {
        // FLAG_NO_CREATE returns the already registered PendingIntent for request code 0 and this
        // receiver intent, or null if the app registered none, which !! turns into a failure.
        val registered = PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceBroadcastReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!
        assertFalse(registered.isImmutable)
        registered.send()
    }

    private fun runScheduledJob(): NearbyJobService {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Robolectric's JobScheduler only records jobs, so the test waits for one and runs it
        // itself.
        assertTrue(AppDriver.runUntil { scheduler.allPendingJobs.isNotEmpty() })
        val job = scheduler.allPendingJobs.single()
        assertEquals(NearbyJobService::class.java.name, job.service.className)
        val service = Robolectric.buildService(NearbyJobService::class.java).create().get()
        // Only the job id and extras are passed; the remaining fields are empty.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        // true tells the system the work continues; the test then waits until the service calls
        // jobFinished.
        assertTrue(service.onStartJob(params))
        assertTrue(AppDriver.runUntil { shadowOf(service).isJobFinished })
        return service
    }

    @Test
    fun receiverSavesArrival() {
        NciFirebaseMessagingService.channelCreated = true
        enterGeofence()
        // the locator refresh ends the save, and drops the geofence
        assertTrue(AppDriver.runUntil { geofences.isEmpty() && !app.isGeofenceInProgress })
        assertEquals(nearby, savedStatus())
        assertEquals(nearby, serverStatus())
        // The nearby URL is cleared along with the geofence.
        assertEquals(null, app.getGeofenceNearbyUrl())
    }

    @Test
    fun withoutChannelTheJobServiceSavesArrival() {
        NciFirebaseMessagingService.channelCreated = false
        enterGeofence()
        runScheduledJob()
        assertEquals(nearby, savedStatus())
        assertEquals(nearby, serverStatus())
        assertTrue(geofences.isEmpty())
    }

    @Test
    fun jobFinishesWhenTheServerCannotBeReached() {
        NciFirebaseMessagingService.channelCreated = false
        enterGeofence()
        // Stopped after the broadcast, so the failing call is the job's; the guest stays waiting
        // in memory and in preferences, and the job still finishes.
        server.stop()
        runScheduledJob()
        assertEquals(waiting, app.guest.status)
        assertEquals(waiting, savedStatus())
    }
}
