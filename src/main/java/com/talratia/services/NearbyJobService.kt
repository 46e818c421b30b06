/*
 * Runs the nearby-save task as a scheduled job and reports the job finished when the save
 * completes.
 */
package com.talratia.services

import android.app.job.JobParameters
import android.app.job.JobService

import com.talratia.NCIApp

class NearbyJobService: JobService() {
    private var task: GeofenceBroadcastReceiver.SaveNearbyTask? = null

    class NearbyJobSaveTask (app: NCIApp, private val service: NearbyJobService,
                                 private val parameters: JobParameters)
        : GeofenceBroadcastReceiver.SaveNearbyTask (null, app)
    {
        override fun onSaveFinished(s: String) {
            super.onSaveFinished(s)
            // Passing false means the finished job is not rescheduled.
            service.jobFinished(parameters, false)
        }
    }

    override fun onStartJob (params: JobParameters): Boolean {
        this.task = NearbyJobSaveTask(applicationContext as NCIApp, this, params)
        task?.execute()
        // Returning true keeps the job open after this method returns, until onSaveFinished calls
        // jobFinished.
        return true
    }

    override fun onStopJob (params: JobParameters): Boolean {
        // Returning true asks the scheduler to retry the interrupted job.
        task?.cancel(true)
        return true
    }
}
