package com.talratia.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.maps.model.LatLng
import com.talratia.NCIApp
import com.talratia.R

/**
 * A screen that works from the device's location: it asks for the location permission when it lacks
 * it, and hands the location that the framework's LocationManager gives to [onLocationReceived].
 */
abstract class BaseLocationActivity : BrandedActivity() {
    private var receivedLocation: Location? = null
    private var locationListener: LocationListener? = null

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { answers ->
        if (answers.values.any { it }) {
            onPermissionGranted()
        } else {
            onLocationError(getString(R.string.error_unable_to_find_location))
        }
    }

    /** The last location received, else the device's last known one (null without permission). */
    val lastLocation: Location?
        get() = receivedLocation ?: lastKnownLocation()

    /** The location permission was granted: go on with the location access that asked for it. */
    protected open fun onPermissionGranted() {
        startLocationAccess()
    }

    /**
     * A location arrived. [isStale] is true for a stored fix that is too old to search from
     * (a fresh one follows), false for a current one.
     */
    protected open fun onLocationReceived(location: Location, isStale: Boolean) {
        receivedLocation = location
    }

    protected open fun onLocationError(message: String?) {
        Log.w("Location", message ?: "no location")
    }

    /** Shows the prominent disclosure of the app's use of the location, once. */
    protected fun showPermissionDisclosure() {
        if (nciApp.isBackgroundDisclosureShown) return
        nciApp.setBackgroundDisclosureShown(true)
        showFullScreenDialog()
    }

    fun toLatLng(location: Location?): LatLng? {
        return if (location == null) null else LatLng(location.latitude, location.longitude)
    }

    /** Asks for the location permission if it is missing, else for the device's current location. */
    @SuppressLint("MissingPermission")
    fun startLocationAccess() {
        if (!NCIApp.hasLocationPermission(this)) {
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
            return
        }

        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = bestProvider(manager)
        if (provider == null) {
            onLocationError(getString(R.string.error_unable_to_find_location))
            return
        }

        val known = lastKnownLocation()
        if (known != null && System.currentTimeMillis() - known.time < maxLocationAgeMs) {
            onLocationReceived(known, false)
            return
        }
        if (known != null) {
            onLocationReceived(known, true)
        }

        stopLocationUpdates()
        val listener = LocationListener { location ->
            locationListener = null
            onLocationReceived(location, false)
        }
        locationListener = listener
        manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
    }

    override fun onDestroy() {
        stopLocationUpdates()
        super.onDestroy()
    }

    private fun stopLocationUpdates() {
        val listener = locationListener ?: return
        locationListener = null
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    }

    private fun bestProvider(manager: LocationManager): String? {
        val enabled = manager.getProviders(true)
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { it in enabled }
            ?: enabled.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        if (!NCIApp.hasLocationPermission(this)) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private companion object {
        const val maxLocationAgeMs = 5 * 60 * 1000L
    }
}
