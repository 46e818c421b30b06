/*
 * Shows nearby stores as map markers, found either from the device's location or from a typed
 * address, and opens a check-in, store-info or cancel screen when a marker is tapped.
 * startLocating picks the first route. Location fixes and geocoded addresses lead to
 * requestNearbyStores, whose server reply reaches a ResponseCallback; handleStoreSearchResult then
 * parses it and showStoresOnMap draws the markers. addStoreMarker keeps storeCache, markerToStore
 * and recentStoreIds in step, capped at 100 stores. After each search result a Handler re-runs
 * refreshCurrentLocation 30 s later, and check-in status replies update the bottom bar through
 * updateStoreUi.
 */
package com.talratia.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.talratia.R
import com.talratia.services.ServerClient
import com.talratia.services.ServerException
import com.talratia.views.BackArrowCanvas
import com.mellania.android.shared.view.ICSEditText
import org.apache.http.client.methods.HttpPost
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.branding.BookingSearchResult
import app.branding.ConfigUtils
import app.branding.QueueEntry
import app.branding.Store
import app.branding.StoreParser
import search.FetchMode
import async.ApiResponse
import search.LocationDefaults
import async.ResponseCallback
import java.io.IOException
import java.text.ParseException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class LocatorActivity : BaseLocationActivity() {

    /**
     * Created in onCreate; later calls dereference it with !!, so they rely on onCreate having run
     * first.
     */
    private var checkInService: ServerClient? = null
    private lateinit var mapFragment: StoreMapFragment
    private var searchField: ICSEditText? = null
    /**
     * Created in onCreate and again in onResume, and set to null in onPause. isMapReady only
     * checks that it is non-null, so fetches, refresh scheduling and toasts all stop while the
     * activity is paused.
     */
    private var locatorHandler: Handler? = null
    /**
     * Re-armed in onResume and cleared by the first marker tap that resolves to a store. Later
     * taps do nothing until the next resume, so at most one child screen opens per resume.
     */
    private var storeTapPending = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Zoom level at the last marker redraw. The value 0.0 means no redraw has happened yet, which
     * lets the first camera-idle event redraw whatever the zoom.
     */
    private var lastCameraZoom = 0.0
    /**
     * Set whenever this activity opens a child screen. onStop reads it to decide whether
     * fetchPending is re-armed, then clears it.
     */
    private var launchedChildActivity = false
    /**
     * Stays true until showStoresOnMap first frames the camera around results. While it is true,
     * camera-idle redraws, the refresh in onResume and the bar update in onStart are all skipped.
     */
    private var initialLoad = true
    /**
     * Gate for sendDeviceUpdateOnce. It is consumed on the first send and re-armed in onStop only
     * when no child screen was launched.
     */
    private var fetchPending = true
    private val permissionRequestCode = 9000
    /**
     * Delay in milliseconds between automatic store and status refreshes (30 s).
     */
    private val refreshDelayMs = 30000L
    private val storeParser = StoreParser()
    /**
     * Keyed by the map Marker's id string; this is how a tapped marker is traced back to its
     * Store.
     */
    private val markerToStore = HashMap<String, Store>()
    /**
     * Keyed by store id. When newer data arrives, the cached instance is updated in place, so each
     * id keeps one Store object.
     */
    private val storeCache = LongSparseArray<Store>()
    /**
     * Store ids ordered from least to most recently shown. trimMarkerCache evicts from the front
     * of this list.
     */
    private val recentStoreIds = ArrayList<Long>()
    /**
     * Minimum zoom change that triggers a redraw on camera idle. For example, a move from 13.0 to
     * 13.15 is ignored, while a move from 13.0 to 13.3 redraws.
     */
    private val minZoomChange = 0.2

    /**
     * Only the search action starts a geocode, but every action returns true, so the editor's
     * default handling never runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchAddressFromBar()
        }
        true
    }

    /**
     * Handles location-based store searches. The request tag is a Pair whose first element is the
     * FetchMode and whose second is the searched LatLng. A null response or a missing tag is
     * dropped without any message.
     */
    private val searchResultCallback = ResponseCallback {
        if (it != null) {
            val fetchInfo = it.tag as Pair<*, *>?
            if (fetchInfo != null) {
                val result = BookingSearchResult.FACTORY.create(it, fetchInfo.second, fetchInfo.first as FetchMode, fetchInfo.second as LatLng)
                handleStoreSearchResult(result)
            }
        }
    }

    /**
     * Receives geocode results either from the address cache or from the worker thread in
     * geocodeAddress. On success it caches the LatLng under the query and moves to useLocation on
     * the UI thread. Null data means no address matched. On error the tag holds the query, which
     * is passed on for logging.
     */
    private val geocodeCallback = ResponseCallback {
        if (it != null && !it.isError) {
            val location = it.data as LatLng?
            if (location == null) {
                showMessage(getString(R.string.error_geocode_empty))
                return@ResponseCallback
            }
            val query = it.tag as String?
            query?.let { nciApp.cacheAddress(it, location) }
            runOnUiThread { useLocation(query, location) }
        } else {
            val e = it?.error
            val errors = it?.request ?: emptyList()
            logAsyncException(e, errors, it?.tag as String?)
            showMessage(getString(R.string.error_unable_to_find_location))
        }
    }

    /**
     * Handles address searches. Here the tag is a Pair of the query string and the geocoded
     * LatLng, and the mode is always MANUAL_ADDRESS.
     */
    private val manualAddressCallback = ResponseCallback {
        if (it != null) {
            val fetchInfo = it.tag as Pair<*, *>?
            if (fetchInfo != null) {
                val result = BookingSearchResult.FACTORY.create(it, fetchInfo.first, FetchMode.MANUAL_ADDRESS, fetchInfo.second as LatLng)
                handleStoreSearchResult(result)
            }
        }
    }

    /**
     * Posted 30 s after each search result by scheduleRefresh, and run directly from onResume once
     * the first results have loaded.
     */
    private val refreshRunnable = Runnable {
        refreshCurrentLocation()
    }

    /**
     * The server reply may arrive off the main thread, so this hops to the UI thread before
     * waiting for the map.
     */
    private val checkInStatusCallback = ResponseCallback { response ->
        runOnUiThread {
            mapFragment.getMapAsync { onCheckInStatusLoaded(it, response) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Handler is created on the main thread before startLocating, which makes isMapReady
        // true in time for the first fetch.
        locatorHandler = Handler()
        checkInService = nciApp.createServerService()
        nciApp.locatorActivity = this

        setContentView(R.layout.activity_locator)

        // When the store config has return links, a floating back arrow is shown in the brand
        // colour and the search bar's left margin becomes 35 dp. For example, at density 2.0 the
        // margin is 70 px.
        if (nciApp.getStoreInfo(null).getReturnLinks(null).isNotEmpty()) {
            val floatingBack = findViewById<BackArrowCanvas>(R.id.buttonBack)
            val searchBar = findViewById<View>(R.id.search_bar)
            if (floatingBack != null && searchBar != null) {
                val params = searchBar.layoutParams
                if (params is ViewGroup.MarginLayoutParams) {
                    floatingBack.visibility = View.VISIBLE
                    val branding = nciApp.getStoreInfo(null).statusBranding
                    floatingBack.arrowColor =
                        branding?.primaryOrCheckIn ?: Color.BLUE
                    params.leftMargin = (35 * resources.displayMetrics.density).toInt()
                    searchBar.requestLayout()
                }
            }
        }

        NciFirebaseMessagingService.cancelNotifications()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as StoreMapFragment
        // The GoogleMap is never stored in a field. Each user of the map goes through getMapAsync,
        // which delivers it once it is ready.
        mapFragment.getMapAsync { setUpMap(it) }

        searchField = findViewById(R.id.search_bar)
        searchField?.setOnTouchListener { _, event -> onSearchBarTouch(event) }
        searchField?.setOnEditorActionListener(editorActionListener)
        searchField?.setKeyPreImeListener { keyCode, _ -> onKeyPreIme(keyCode) }

        // Runs after the search field is bound, because startLocating may write the saved query
        // into it.
        startLocating()
    }

    @SuppressLint("MissingPermission")
    private fun setUpMap(map: GoogleMap) {
        // The my-location layer is enabled only if fine or coarse location is already granted.
        // Otherwise the disclosure is shown, and onPermissionGranted turns the layer on later
        // through enableMyLocationLayer.
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)

        val hasPermission = fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            showPermissionDisclosure()
        } else {
            map.isMyLocationEnabled = true
        }

        map.uiSettings.isMyLocationButtonEnabled = true
        map.setOnMyLocationButtonClickListener { onLocationButtonClick() }
        map.setOnMarkerClickListener { onMarkerClick(it) }
        map.setOnMapClickListener { onMapClick(it) }
        map.setOnCameraIdleListener { onCameraIdle(map) }

        val defaultLatLng = lastKnownLatLng()
        // The camera starts at zoom 13 on the last fix or on the default location. The !! depends
        // on lastKnownLatLng never returning null.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng!!, 13.0f))
    }

    /**
     * Returns the default location when there is no fix, and also when reading lastLocation throws
     * IllegalStateException.
     */
    private fun lastKnownLatLng(): LatLng? {
        try {
            val location = lastLocation
            return if (location != null) LatLng(location.latitude, location.longitude) else LocationDefaults.defaultLatLng()
        } catch (e: IllegalStateException) {
            Log.w("Location", e)
            return LocationDefaults.defaultLatLng()
        }

    }

    private fun onLocationButtonClick(): Boolean {
        onCurrentLocationClick(null)
        // Returning false lets the map also run its own re-centre on the user's position.
        return false
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        openStoreDetails(marker)
        // Returning true suppresses the map's default marker handling, such as the info window and
        // re-centring.
        return true
    }

    /**
     * Picks the next screen. The guest's own store opens the confirmation screen in cancel mode. A
     * store with a negative wait time, a non-zero wait level or isVisible set opens store info,
     * and so does any store when the guest already holds ids. Any other store opens check-in
     * directly. Request code 1 is used for every target.
     */
    private fun openStoreDetails(marker: Marker) {
        if (!storeTapPending) return
        val store = markerToStore[marker.id] ?: return
        storeTapPending = false
        nciApp.store = store

        val guest = nciApp.guest
        val intent: Intent
        if (guest.matchesStore(store.id)) {
            intent = Intent(this, CheckInConfirmation::class.java)
            intent.putExtra("CancelMode", true)
        } else if (store.waitTime < 0 || guest.hasIds() || store.waitLevel != 0 || store.isVisible) {
            intent = Intent(this, StoreInfo::class.java)
        } else {
            intent = Intent(this, CheckIn::class.java)
        }

        intent.putExtra("BackButtonTextKey", getString(R.string.title_locator))
        startActivityForResult(intent, 1)

        // Recording the child launch stops onStop from re-arming the once-only device update.
        launchedChildActivity = true
        fetchPending = false
    }

    private fun onMapClick(latLng: LatLng) {
        // Tapping the map while typing closes the keyboard, and the typed text is discarded.
        if (searchField?.hasFocus() == true) {
            hideKeyboardAndReadSearch()
        }
    }

    private fun onCameraIdle(map: GoogleMap) {
        // Skipped before the first results are framed, so the initial camera moves do not trigger
        // a marker redraw.
        if (!initialLoad) {
            refreshNearbyMarkers(map)
        }
    }

    private fun onSearchBarTouch(event: MotionEvent?): Boolean {
        // The first touch focuses the field and consumes the event. Once the field is focused,
        // touches pass through for normal cursor handling.
        if (searchField?.hasFocus() == true) return false
        onSearchRequested()
        return true
    }

    private fun onKeyPreIme(keyCode: Int): Boolean {
        // Back while editing closes the keyboard and drops focus instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboardAndReadSearch()
            return true
        }
        return false
    }

    /**
     * There are three outcomes. Both views are hidden when the bar is in its initial-load state,
     * or when a walk-in store shows no status. A check-in button appears for a store without
     * walk-ins; it is disabled while geofencing is in progress. The status panel appears when the
     * guest is invited or showStatus is true.
     */
    private fun updateBottomBar(initialLoad: Boolean, guest: QueueEntry, store: Store?) {
        val actionButton = findViewById<Button>(R.id.bottom_button)
        val color = nciApp.getStoreInfo(null).statusBranding?.primaryOrCheckIn ?: Color.BLUE
        actionButton.backgroundTintList = ConfigUtils.colorStateList(color)
        val statusView = findViewById<View>(R.id.checked_in_layout)

        // Because the same flag is passed, the my-location button is enabled exactly when the bar
        // is in its initial-load state.
        mapFragment.getMapAsync { setMapUiEnabled(initialLoad, it) }

        if (initialLoad) {
            actionButton.visibility = View.GONE
            statusView.visibility = View.GONE
            return
        }

        val isInvited = guest.isInvited
        // For a walk-in store this is true only when the status is CONFIRMED. For any other store
        // it is true when the guest is nearby or CONFIRMED. For example, a guest at a store
        // without walk-ins who is waiting and not nearby gets false, so the check-in button is
        // shown.
        val showStatus = !(if (store?.isAcceptsWalkIns == true) guest.status != QueueEntry.QueueStatus.CONFIRMED.ordinal else !guest.isNearby && guest.status != QueueEntry.QueueStatus.CONFIRMED.ordinal)

        if (!showStatus && !isInvited) {
            if (store?.isAcceptsWalkIns == true) {
                actionButton.visibility = View.GONE
                statusView.visibility = View.GONE
            } else {
                statusView.visibility = View.GONE
                actionButton.text = getString(R.string.locator_check_in_to, store?.brandName)
                actionButton.visibility = View.VISIBLE
                actionButton.isEnabled = !nciApp.isGeofenceInProgress
            }
        } else {
            actionButton.visibility = View.GONE
            statusView.visibility = View.VISIBLE
            val bell = findViewById<ImageView>(R.id.bell)
            val message = findViewById<TextView>(R.id.string)

            if (isInvited) {
                bell.setImageResource(R.drawable.entry_notification_bell)
                message.text = resources.getString(R.string.entry_notification) + " " + resources.getString(R.string.tap_to_confirm)
            } else if (showStatus) {
                bell.setImageResource(R.drawable.entry_notification)
                // Builds two lines: the checked-in line, then the status line. The span starts at
                // the first line's length, so the newline and the status line are shown at 80%
                // size.
                val fullText = """
                ${getString(R.string.checked_in_with, store?.brandName)}
                ${getString(R.string.status_notification)}
                """.trimIndent()
                val spannable: Spannable = SpannableString(fullText)
                spannable.setSpan(
                    RelativeSizeSpan(0.8f), getString(R.string.checked_in_with, store?.brandName).length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                message.text = spannable
            }
        }
    }

    private fun setMapUiEnabled(enabled: Boolean, map: GoogleMap) {
        map.uiSettings.isMyLocationButtonEnabled = enabled
    }

    private fun showStoreMarker(storeId: Long, map: GoogleMap) {
        // A store already evicted from the cache is not redrawn.
        val store = storeCache[storeId]
        if (store != null) {
            addStoreMarker(map, store)
        }
    }

    private fun addStoreMarker(map: GoogleMap, store: Store): Marker {
        var store = store
        val existing = storeCache[store.id]
        // If the cache holds a different Store for the same id, the new data is copied into it and
        // the cached object is used from then on. This keeps one instance per id in both maps.
        if (existing != null && existing != store) {
            existing.update(store)
            store = existing
        }
        val previousMarker = mapFragment.markerById(store.id)
        val marker = mapFragment.getOrCreateMarker(map, store, nciApp.guest, this)
        // When the fragment hands back a marker with a new id, the old id's entry is removed so
        // markerToStore holds no stale keys.
        if (previousMarker != null && previousMarker.id != marker.id) {
            markerToStore.remove(previousMarker.id)
        }
        markerToStore[marker.id] = store
        // LongSparseArray.append falls back to a normal put when the key is not above the largest
        // key, so re-adding an existing id replaces its entry.
        storeCache.append(store.id, store)

        // Most recently shown store goes to the end of the list.
        recentStoreIds.remove(store.id)
        recentStoreIds.add(store.id)

        trimMarkerCache()

        return marker
    }

    private fun trimMarkerCache() {
        // Evicts the oldest stores until 100 remain. Each eviction removes the id from the list
        // and the cache, removes the marker from the map, and drops the marker's entry in
        // markerToStore. For example, at 101 ids only the first is evicted.
        while (recentStoreIds.size > 100) {
            val id = recentStoreIds.removeAt(0)
            storeCache.remove(id)
            val marker = mapFragment.removeMarker(id)
            if (marker != null) {
                markerToStore.remove(marker.id)
            }
        }
    }

    private fun refreshNearbyMarkers(map: GoogleMap) {
        val zoom = map.cameraPosition.zoom.toDouble()
        if (lastCameraZoom != 0.0 && Math.abs(lastCameraZoom - zoom) < minZoomChange) {
            return
        }

        lastCameraZoom = zoom

        val nearby = ArrayList<Store>()
        // Iterates over a copy because addStoreMarker writes to markerToStore during the loop.
        // Only stores with a positive queue length are re-added after the overlays are cleared.
        for (store in ArrayList(markerToStore.values)) {
            if (store.queueLength > 0) {
                nearby.add(store)
            }
        }

        mapFragment.clearOverlays()
        if (nearby.isNotEmpty()) {
            for (store in nearby) {
                addStoreMarker(map, store)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // onPause drops the Handler, so it is rebuilt here before anything schedules on it.
        if (locatorHandler == null) {
            locatorHandler = Handler()
        }

        nciApp.throttledRefresh(checkInService!!)

        mapFragment.getMapAsync { showSelectedStore(it) }

        // The app-wide selections (store, employee, products, time) are cleared so the next
        // check-in flow starts empty, and marker taps are re-armed.
        nciApp.store = null
        nciApp.requestedEmployee = null
        nciApp.setSelectedProducts(HashSet())
        nciApp.setAppointmentTime(null)

        storeTapPending = true

        if (!initialLoad) {
            refreshRunnable.run()
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered again because onStop clears this reference.
        nciApp.locatorActivity = this

        if (!initialLoad) {
            updateStoreUi()
        }
    }

    fun updateStoreUi() {
        val guest = nciApp.guest
        val store = storeCache[guest.storeId]
        // The bar is treated as initial-load when the guest's store is not cached, has no details,
        // or the guest has no party (partyId 0). It is also treated that way when the store is
        // hidden and the guest is not nearby. The check runs on the calling thread and the views
        // are updated on the UI thread.
        val isInitialLoad = store == null || !store.hasDetails || guest.partyId == 0L || store.isHidden && !guest.isNearby
        runOnUiThread {
            updateBottomBar(isInitialLoad, guest, store)
        }
    }

    override fun onPause() {
        // All pending callbacks, including the 30 s refresh, are removed before the Handler is
        // nulled. After this isMapReady is false, so late server replies neither fetch nor toast.
        locatorHandler?.removeCallbacksAndMessages(null)
        locatorHandler = null

        nciApp.saveAddressCache()
        hideKeyboardAndReadSearch()

        super.onPause()
    }

    override fun onStop() {
        super.onStop()

        nciApp.locatorActivity = null

        if (!launchedChildActivity) {
            // Leaving without opening a child screen re-arms the device update, so
            // sendDeviceUpdateOnce may send again later.
            fetchPending = true
        }
        launchedChildActivity = false
    }

    override fun onPoweredByClick(view: View?) {
        val intent = Intent(this, LicensePreview::class.java)
        intent.putExtra("BackButtonTextKey", getString(R.string.title_locator))
        startActivity(intent)

        launchedChildActivity = true
        fetchPending = false
    }

    fun onCurrentLocationClick(view: View?) {
        startLocationAccess()
        // Sets the mode to MANUAL_LOCATION, so results from this fix are handled as a manual
        // search in showStoresOnMap.
        nciApp.setFetchMode(FetchMode.MANUAL_LOCATION)
    }

    fun searchBarBackPressed(view: View?) {
        onBackPressed()
    }

    fun clearSearchBar(view: View?) {
        // Clears the text, then refocuses the field and reopens the keyboard for a new query.
        searchField?.getText()?.clear()
        onSearchRequested()
    }

    override fun onSearchRequested(): Boolean {
        // hideKeyboardAndReadSearch turns focusability off, so it is restored here before
        // focusing. The cursor goes to the end of the text. Returning true keeps the system search
        // UI from starting.
        if (searchField?.hasFocus() == true) return true

        searchField?.isFocusable = true
        searchField?.isFocusableInTouchMode = true
        searchField?.requestFocus()
        if (searchField != null) searchField?.setSelection(searchField?.text?.length ?: 0)

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
        return true
    }

    private fun searchAddressFromBar() {
        val query = hideKeyboardAndReadSearch()
        nciApp.setFetchMode(FetchMode.MANUAL_ADDRESS)
        nciApp.setSearchQuery(query)
        // An empty query still records MANUAL_ADDRESS mode and the empty query, but nothing is
        // geocoded.
        if (!query.isEmpty()) {
            geocodeAddress(query)
        }
    }

    // The address cache answers first; else the framework's geocoder, off the main thread.
    private fun geocodeAddress(query: String) {
        val cached = nciApp.getCachedAddress(query)
        if (cached != null) {
            geocodeCallback.onComplete(ApiResponse(cached, query))
            return
        }
        val geocoder = Geocoder(this)
        // Only the first match is used, since at most one is requested. A null or empty list gives
        // null data, which geocodeCallback reports as an empty result.
        val toResponse = { addresses: List<Address>? ->
            ApiResponse(addresses?.firstOrNull()?.let { LatLng(it.latitude, it.longitude) }, query)
        }
        Thread {
            try {
                // From API 33 the listener overload delivers the result, and errors arrive as an
                // ApiResponse with code 0 and an IOException. Older versions block this worker
                // thread. Either way the callback may run off the UI thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            geocodeCallback.onComplete(toResponse(addresses))
                        }

                        override fun onError(errorMessage: String?) {
                            geocodeCallback.onComplete(ApiResponse(0, IOException(errorMessage), query))
                        }
                    })
                } else {
                    @Suppress("DEPRECATION")
                    geocodeCallback.onComplete(toResponse(geocoder.getFromLocationName(query, 1)))
                }
            } catch (e: IOException) {
                geocodeCallback.onComplete(ApiResponse(0, e, query))
            }
        }.start()
    }

    /**
     * Three routes, in priority order. A guest holding ids gets a check-in status request, sent
     * now if the window is active and otherwise retried after 1 s, plus a store search around the
     * saved store point. Location-based start modes ask for a fix. Any other mode geocodes the
     * saved query or the default one, and with no query at all it falls back to the current
     * location.
     */
    private fun startLocating() {
        if (nciApp.guest.hasIds()) {
            if (window.isActive) {
                fetchCheckInStatus()
            } else {
                scheduleLocationRetry()
            }
            val manualLatLng = nciApp.storeLatLng
            // Tagged MANUAL_LOCATION, so searchResultCallback treats these results as a manual
            // search.
            requestNearbyStores(manualLatLng, searchResultCallback, Pair.create(FetchMode.MANUAL_LOCATION, manualLatLng))
            return
        }

        val mode = nciApp.getFetchMode().toStartupMode()
        nciApp.setFetchMode(mode)

        if (mode == FetchMode.MANUAL_LOCATION || mode == FetchMode.AUTO_LOCATION) {
            startLocationAccess()
            return
        }

        var query = nciApp.getSearchQuery()
        if (query == null || query.isEmpty()) {
            query = nciApp.getDefaultStrings().defaultQuery
            nciApp.setSearchQuery(query)
        }

        if (query != null && !query.isEmpty()) {
            searchField?.setText(query)
            geocodeAddress(query)
            return
        }

        nciApp.setFetchMode(FetchMode.MANUAL_LOCATION)
        onCurrentLocationClick(null)
    }

    protected fun dismissDialogOnUi() {
        runOnUiThread { dismissConfirmDialog() }
    }

    protected fun useLocation(address: String?, location: LatLng) {
        // Does nothing while paused. Otherwise it zooms to 13 and searches, tagging the request
        // with the address so manualAddressCallback can rebuild it.
        if (!isMapReady()) return

        val update = CameraUpdateFactory.newLatLngZoom(location, 13.0f)
        moveCamera(update)
        fetchStoresAt(location, FetchMode.MANUAL_ADDRESS, manualAddressCallback, Pair.create(address, location))
    }

    override fun onPermissionGranted() {
        super.onPermissionGranted()
        mapFragment.getMapAsync { enableMyLocationLayer(it) }
    }

    @SuppressLint("MissingPermission")
    private fun enableMyLocationLayer(map: GoogleMap) {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        map.isMyLocationEnabled = fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    override fun onLocationReceived(location: Location, isStale: Boolean) {
        super.onLocationReceived(location, isStale)

        val latLng = toLatLng(location)

        // The fix is saved as the fetch point even when stale, so the periodic refresh searches
        // from it.
        nciApp.fetchPoint = latLng
        nciApp.saveSearchState()

        // Only a fresh fix starts a store search; a stale fix just moves the camera.
        if (!isStale && latLng != null) {
            moveToLocation(latLng, nciApp.getFetchMode())
            return
        }

        latLng?.let {
            val update = CameraUpdateFactory.newLatLngZoom(it, 13.0f)
            moveCamera(update)
        }

    }

    override fun onLocationError(message: String?) {
        super.onLocationError(message)
        showMessage(message)
        val query = nciApp.getSearchQuery()
        // When locating fails and no stores are cached yet, the saved query is geocoded instead,
        // provided one exists.
        if (query != null && storeCache.isEmpty()) {
            geocodeAddress(query)
        }
    }

    private fun moveToLocation(location: LatLng, fetchMode: FetchMode) {
        val update = CameraUpdateFactory.newLatLngZoom(location, 13.0f)
        moveCamera(update)
        fetchStoresAt(location, fetchMode, searchResultCallback, Pair.create(fetchMode, location))
    }

    private fun fetchStoresAt(location: LatLng, fetchMode: FetchMode, callback: ResponseCallback, tag: Any?) {
        if (!isMapReady()) return
        // Recording the point and mode before the request lets refreshCurrentLocation repeat the
        // same search later.
        nciApp.fetchPoint = location
        nciApp.setFetchMode(fetchMode)
        requestNearbyStores(location, callback, tag)
    }

    protected fun fetchCheckInStatus() {
        if (!window.isActive) return

        val guest = nciApp.guest
        // With partyId 0 there is no check-in to query. The one-time usage update is sent and the
        // bar is refreshed instead.
        if (guest.partyId == 0L) {
            sendDeviceUpdateOnce()
            updateStoreUi()
            return
        }

        checkInService!!.getWaitTime(guest.partyId, guest.toMap(), checkInStatusCallback)
    }

    private fun requestNearbyStores(location: LatLng?, callback: ResponseCallback, tag: Any?) {
        if (!isMapReady() || location == null) return
        // The request carries the configured store filter for the current filterKey, the client
        // type and the account id.
        val storeFilter = nciApp.getStoreInfo(null).storeFilter(nciApp.filterKey)
        checkInService!!.getStores(location, ConfigUtils.clientType(), nciApp.getDefaultStrings().accountId, storeFilter, callback, tag)
    }

    protected fun handleStoreSearchResult(result: BookingSearchResult) {
        // The next refresh is scheduled before the error checks, so failed searches are also
        // retried after 30 s.
        scheduleRefresh()

        if (result.isError) {
            logAsyncException(result.error, result.request, result.tag)
            // Errors are toasted only for automatic modes; failures of manual searches are logged
            // but not shown.
            if (!result.fetchMode.isManual) {
                showMessage(getString(R.string.error_unable_to_find_location))
            }
            return
        }

        try {
            val data = result.data as JSONArray?
            val stores = storeParser.parse(data ?: JSONArray())
            // At most 90 stores are shown. For example, 120 parsed stores leave the first 90.
            // subList is a view of the parsed list.
            val limitedStores = if (stores.size >= 90) stores.subList(0, 90) else stores

            val fetchMode = result.fetchMode
            val searchLocation = result.searchLocation
            runOnUiThread { showSearchResults(limitedStores, fetchMode, searchLocation) }
        } catch (e: JSONException) {
            logAsyncException(e, result.request, result.tag)
            if (!result.fetchMode.isManual) {
                showMessage(getString(R.string.error_unable_to_find_location))
            }
        } catch (e: ParseException) {
            logAsyncException(e, result.request, result.tag)
            if (!result.fetchMode.isManual) {
                showMessage(getString(R.string.error_unable_to_find_location))
            }
        }

    }

    private fun handleCheckInResponse(response: ApiResponse?) {
        // The arrival dialog is dismissed first, on every outcome.
        dismissDialogOnUi()

        if (response != null && !response.isError) {
            try {
                val json = response.data as JSONObject?
                val status = json?.getInt("status") ?: 0
                nciApp.guest.status = status
                nciApp.saveGuest()
                nciApp.statusChanged = true
                runOnUiThread { refreshStoreUiAfterCheckIn() }
            } catch (e: JSONException) {
                if (Log.isLoggable("Nearby", Log.WARN)) {
                    Log.w("Nearby", e)
                }
                showMessage(getString(R.string.error_unable_to_contact_store))
                runOnUiThread { updateStoreViewsAfterParseError() }
            }
            return
        }

        val e = response?.error
        logAsyncException(e, response?.request ?: emptyList<StackTraceElement>(), response?.tag as Long?)
        // A ServerException's own message is shown; any other failure gets the generic
        // contact-store text.
        showMessage(if (e is ServerException) e.message else getString(R.string.error_unable_to_contact_store))
        runOnUiThread { updateStoreViewsAfterError() }
    }

    private fun refreshStoreUiAfterCheckIn() {
        updateStoreUi()
    }

    private fun updateStoreViewsAfterParseError() {
        updateStoreUi()
    }

    private fun updateStoreViewsAfterError() {
        updateStoreUi()
    }

    protected fun onCheckInStatusLoaded(map: GoogleMap, response: ApiResponse?) {
        val json = response?.data as JSONObject?
        if (json == null || response.isError) {
            val e = response?.error
            if (e is ServerException) {
                if (e.statusCode == 404) {
                    val partyId = response?.tag as Long?
                    dropCheckIn(partyId ?: 0L)
                    return
                }
            }
            logAsyncException(e, response?.request ?: emptyList<StackTraceElement>(), response?.tag as Long?)
            return
        }

        val e = nciApp.applyGuestStatusJson(json)
        if (e != null) {
            logAsyncException(e, response.request, response.tag)
        }

        val guest = nciApp.guest
        // Position -2 in the applied status also drops the check-in and sends the one-time usage
        // update.
        if (guest.position == -2) {
            val partyId = response.tag as Long?
            dropCheckIn(partyId ?: 0L)
            sendDeviceUpdateOnce()
            return
        }

        // A status past WAITING flags a change. Exactly WAITING may start geofencing with the
        // cached store, which is null if that store is not cached.
        if (guest.status > QueueEntry.QueueStatus.WAITING.ordinal) {
            nciApp.statusChanged = true
        } else if (guest.status == QueueEntry.QueueStatus.WAITING.ordinal) {
            val store = storeCache[guest.storeId]
            nciApp.maybeStartGeofencing(checkInService!!, store)
        }

        updateStoreUi()
        runOnUiThread { refreshMarkerForStore(map, guest) }
    }

    private fun dropCheckIn(partyId: Long) {
        runOnUiThread { resetCheckIn(partyId) }
    }

    private fun resetCheckIn(partyId: Long) {
        // Ignores replies for a party other than the current one. The store id is read before
        // reset so that store's marker can be redrawn with no check-in.
        if (nciApp.guest.partyId != partyId) return

        val removedStoreId = nciApp.guest.storeId
        nciApp.guest.reset()
        nciApp.saveGuest()
        nciApp.statusChanged = true

        updateStoreUi()

        mapFragment.getMapAsync { showStoreMarker(removedStoreId, it) }
    }

    private fun showSearchResults(stores: List<Store>, fetchMode: FetchMode, searchLocation: LatLng?) {
        mapFragment.getMapAsync { applySearchResults(stores, fetchMode, searchLocation, it) }
    }

    private fun applySearchResults(stores: List<Store>, fetchMode: FetchMode, searchLocation: LatLng?, map: GoogleMap) {
        // The flag is captured before showStoresOnMap clears it, so the bar updates only after the
        // first results.
        val wasInitialLoad = initialLoad
        showStoresOnMap(map, stores, fetchMode, searchLocation)
        if (wasInitialLoad) {
            updateStoreUi()
        }
    }

    protected fun showStoresOnMap(map: GoogleMap, stores: List<Store>, fetchMode: FetchMode, searchLocation: LatLng?) {
        // Does nothing once the fragment is detached. The shared store list is built only while it
        // is still null.
        if (mapFragment.activity == null) return

        if (nciApp.storesList == null) {
            nciApp.storesList = createStoreListItems(stores)
        }

        val count = stores.size
        if (count > 0) {
            var index = 0
            // Automatic modes and the first load frame the camera around up to three stores plus
            // the search point, with 150 px padding. For example, with 5 stores indices 0–2 are
            // framed, then 3–4 are added after the overlays are cleared. Later manual searches
            // keep index 0 and add every store.
            if (!fetchMode.isManual || initialLoad) {
                initialLoad = false
                val bounds = LatLngBounds.builder()
                // Frame the camera around the first three stores.
                while (index < 3 && index < count) {
                    val marker = addStoreMarker(map, stores[index])
                    bounds.include(marker.position)
                    index++
                }
                if (searchLocation != null) {
                    bounds.include(searchLocation)
                }
                val update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 150)
                animateTo(update)

                if (fetchMode == FetchMode.MANUAL_ADDRESS) {
                    // The default query gets no search pin; any other address search pins the
                    // geocoded point.
                    if (nciApp.getSearchQuery() != null && nciApp.getSearchQuery() == nciApp.getDefaultStrings().defaultQuery) {
                        mapFragment.clearSearchMarker()
                    } else if (searchLocation != null) {
                        mapFragment.showSearchLocation(searchLocation)
                    }
                } else if (fetchMode == FetchMode.MANUAL_LOCATION) {
                    mapFragment.clearSearchMarker()
                }
            }

            mapFragment.clearOverlays()
            while (index < count) {
                addStoreMarker(map, stores[index])
                index++
            }
        } else if (!fetchMode.isManual) {
            cancelRefresh()
            showMessage("No stores found near search location")
        }
    }

    private fun showSelectedStore(map: GoogleMap) {
        val store = nciApp.store
        if (store != null) {
            addStoreMarker(map, store)
        }
    }

    private fun cancelRefresh() {
        // Guarded because the Handler is null while paused.
        if (isMapReady()) {
            locatorHandler?.removeCallbacks(refreshRunnable)
        }
    }

    private fun scheduleRefresh() {
        if (isMapReady()) {
            // Cancelling first leaves at most one refresh pending.
            cancelRefresh()
            locatorHandler?.postDelayed(refreshRunnable, refreshDelayMs)
        }
    }

    private fun animateTo(update: CameraUpdate) {
        mapFragment.getMapAsync { it.animateCamera(update) }
    }

    private fun moveCamera(update: CameraUpdate) {
        mapFragment.getMapAsync { it.moveCamera(update) }
    }

    private fun hideKeyboardAndReadSearch(): String {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden in every case. Text is returned only if the field was focused.
        // Turning focusability off routes the next touch through onSearchBarTouch.
        imm.hideSoftInputFromWindow(searchField?.windowToken, 0)
        if (searchField == null || !searchField!!.hasFocus()) return ""

        searchField!!.clearFocus()
        searchField!!.isFocusable = false
        searchField!!.isFocusableInTouchMode = false
        return searchField!!.text.toString()
    }

    private fun refreshCurrentLocation() {
        // Without a fetch point nothing happens. Otherwise the check-in status is refreshed and
        // the last search is repeated at that point, using the refresh variant of the current
        // mode.
        val location = nciApp.fetchPoint
        if (location != null) {
            val fetchMode = nciApp.getFetchMode().toRefreshMode()
            fetchCheckInStatus()
            fetchStoresAt(location, fetchMode, searchResultCallback, Pair.create(fetchMode, location))
        }
    }

    private fun scheduleLocationRetry() {
        // Uses a new Handler rather than locatorHandler, so onPause does not cancel it.
        // fetchCheckInStatus re-checks that the window is active.
        Handler().postDelayed({ retryLocationFix(this) }, 1000L)
    }

    private fun retryLocationFix(activity: LocatorActivity) {
        activity.fetchCheckInStatus()
    }

    private fun showMessage(message: CharSequence?) {
        // Messages are dropped while paused; otherwise they are shown as a long toast on the UI
        // thread.
        if (!isMapReady()) return
        runOnUiThread { showToastMessage(message) }
    }

    private fun showToastMessage(message: CharSequence?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    protected fun isMapReady(): Boolean = locatorHandler != null

    fun sendDeviceUpdateOnce() {
        // Sends the usage increment at most once until onStop re-arms fetchPending.
        if (!fetchPending) return

        fetchPending = false

        checkInService!!.incrementAppUsage(nciApp.getDefaultStrings().accountId)
    }

    private fun buildArrivalRequest(): HttpPost {
        // The server client builds the arrival request, and handleCheckInResponse receives its
        // reply.
        return checkInService!!.postNearbyInvoice(nciApp.guest.partyId, nciApp.guest.toMap()) { handleCheckInResponse(it) }
    }

    fun confirmArrivalTapped(view: View?) {
        val request = buildArrivalRequest()

        // Cancelling the dialog aborts the HTTP request and restores the bar.
        progressDialog = ProgressDialog.show(this, getString(R.string.processing), getString(R.string.confirming_arrival))
        progressDialog?.setOnCancelListener { onArrivalCancelled(request, it) }
    }

    private fun onArrivalCancelled(request: HttpPost, dialog: DialogInterface) {
        request.abort()
        updateStoreUi()
    }

    private fun dismissConfirmDialog() {
        val dialog = progressDialog
        if (dialog != null) {
            // A showing dialog is dismissed and the reference cleared. One that is not showing is
            // cancelled instead, and the reference is kept.
            if (dialog.isShowing) {
                dialog.dismiss()
                progressDialog = null
            } else {
                dialog.cancel()
            }
        }
    }

    private fun refreshMarkerForStore(map: GoogleMap, guest: QueueEntry) {
        // Redraws the guest's store marker so it reflects the new status, if that store is still
        // cached.
        val store = storeCache[guest.storeId]
        if (store != null) {
            addStoreMarker(map, store)
        }
    }

    /**
     * Returns an empty list unless at least one store has details and background location should
     * be requested. In that case it adds three icons built from the first store: variants 0 and 1,
     * then a badge as variant 2. The first store need not be the one that has details.
     */
    fun createStoreListItems(stores: List<Store>?): ArrayList<Any> {
        val guest = nciApp.guest
        val items = ArrayList<Any>()

        if (stores != null && !stores.isEmpty()) {
            var anyLoaded = false
            for (store in stores) {
                if (store.hasDetails) {
                    anyLoaded = true
                    break
                }
            }
            if (anyLoaded && nciApp.shouldRequestBackgroundLocation(this, true)) {
                val active = stores[0]
                val icon1 = mapFragment.createStoreIcon(active, guest, false, 0)
                val icon2 = mapFragment.createStoreIcon(active, guest, false, 1)
                val badge = mapFragment.createStoreIcon(active, guest, true, 2)
                items.add(icon1)
                items.add(icon2)
                items.add(badge)
            }
        }
        return items
    }

    companion object
}
