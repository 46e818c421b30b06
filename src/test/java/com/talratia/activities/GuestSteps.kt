package com.talratia.activities

import android.Manifest
import android.content.Intent
import app.branding.Store
import app.branding.StoreParser
import async.ApiResponse
import com.google.android.gms.maps.model.LatLng
import com.talratia.AppDriver
import com.talratia.NCIApp
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** A guest's steps before the screens under test: a store chosen, and a check-in at it. */
object GuestSteps {
    /** Grants location (background too, for the geofence) and picks the server's first store near Austin as the session store. */
    fun chooseStore(app: NCIApp): Store {
        // Background location is needed for the geofence. Notifications are granted so that no
        // disclosure dialog comes up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        var answer: ApiResponse? = null
        app.createServerService().getStores(LatLng(30.2655, -97.7436), null, null, null, { answer = it }, null)
        AppDriver.runUntil { answer != null }
        // The first store in the server's answer; an empty answer throws.
        return StoreParser().parse(answer!!.data as JSONArray)[0].also { app.store = it }
    }

    /** Sends the check-in from the CheckIn screen (its form's own checks belong to the check-in flow) and opens the confirmation. */
    fun checkIn(app: NCIApp): CheckInConfirmation {
        val checkIn = AppDriver.launch<CheckIn>(Intent(app, CheckIn::class.java))
        // Called directly, so the button and the form's checks are skipped.
        checkIn.submitCheckIn()
        return AppDriver.follow(checkIn)!!
    }
}
