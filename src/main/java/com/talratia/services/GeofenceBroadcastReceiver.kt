/*
 * Handles a geofence broadcast in one of two ways, chosen by
 * NciFirebaseMessagingService.channelCreated. When the flag is true, SaveNearbyTask posts to the
 * app's geofence nearby URL in the background and stores the returned status on the guest. When it
 * is false, NearbyJobService is handed to JobScheduler. While the task runs, the app's
 * isGeofenceInProgress flag stays true.
 */
package com.talratia.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import app.branding.QueueEntry

import com.talratia.NCIApp
import com.talratia.activities.NciFirebaseMessagingService

import org.apache.http.client.methods.HttpPost
import org.json.JSONObject

class GeofenceBroadcastReceiver: BroadcastReceiver() {
    companion object GeofenceReceiverCompanion {
        @JvmField
        var TAG = "GEOFENCE"
    }

    /**
     * Keeps the broadcast's PendingResult so it is finished only after the background work ends.
     * If it is null, nothing is finished.
     */
    open class SaveNearbyTask (private val pendingResult: PendingResult?, private val app: NCIApp): AsyncTask<String?, Unit, String>() {

        private val apiClient = ServerClient("")

        override fun doInBackground(vararg apiToken: String?): String {
            return saveNearbyResponse(*apiToken)
        }
        override fun onPostExecute(result: String) {
            onSaveFinished(result)
        }

        protected fun saveNearbyResponse (vararg apiToken: String?): String {
            val server = app.getGeofenceNearbyUrl()
            // This early "Error" return never sets the in-progress flag, but onSaveFinished still
            // runs and finishes the pending result.
            if (server.isNullOrEmpty() || apiClient == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error saving nearby in geofence response - missing required data.")
                }
                // better server error message?
                return "Error"
            }

            app.isGeofenceInProgress = true
            app.refreshLocatorIfVisible()

            val nearbyRequest = HttpPost(app.getGeofenceNearbyUrl())
            try {
                // If the response is null, the guest status falls back to the ordinal of
                // QueueStatus.WAITING.
                val json = apiClient.execute(nearbyRequest, ServerClient.objectParser()) as JSONObject?
                val status = json?.getInt("status") ?: QueueEntry.QueueStatus.WAITING.ordinal

                app.guest.setStatus(status)
                app.saveGuest()

                return "Success"
            }
            catch (e: Exception) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, e.message ?: "")
                }
                return "Error"
            }
        }

        /**
         * Runs on the main thread for both "Success" and "Error". The pending result is finished
         * last so the broadcast is held until the flag is cleared and the locator refreshed.
         */
        protected open fun onSaveFinished(s: String) {
            super.onPostExecute(s)

            app.isGeofenceInProgress = false
            app.refreshLocator()
            pendingResult?.finish()
        }
   }

    override fun onReceive(context: Context, intent: Intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Geofence broadcast received")
        }

        val app = context.applicationContext as NCIApp
        if (NciFirebaseMessagingService.channelCreated) {
            // goAsync lets the broadcast outlive onReceive's return, so SaveNearbyTask must call
            // finish on it.
            val pendingResult = this.goAsync()
            SaveNearbyTask(pendingResult, app).execute()
        }
        else {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val name = ComponentName(context, NearbyJobService::class.java)
            // Job id 1 with any network, so a new schedule replaces any pending job with that id.
            scheduler.schedule(
                JobInfo.Builder(1, name)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
