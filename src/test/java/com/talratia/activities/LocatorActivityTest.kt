/*
 * Drives LocatorActivity under Robolectric with native graphics, so marker icons are real bitmaps
 * whose pixels can be read. Each test starts the activity with start() and reads its GoogleMap
 * from the StoreMapFragment. It then waits in pin() until a marker whose snippet starts with a
 * store name appears. Helpers set the device position, type a search, tap pins, and put a check-in
 * on the server and in the app's saved guest. setUp's permission grant holds unless a test denies
 * it first, and checkIn must run before start() for the locator to find the guest checked in.
 */
package com.talratia.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.mellania.android.shared.view.ICSEditText
import com.talratia.AppDriver
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.StandInServer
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import app.widgets.LocationPermissionDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * The store locator, the app's main screen, against the check-in server stand-in (its stores are in Austin, TX),
 * with the location permission granted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocatorActivityTest {
    /**
     * Exposed as a JUnit rule, so it wraps each test method; its baseUrl is where checkIn() sends
     * its PUT.
     */
    @get:Rule
    val server = StandInServer()
    /**
     * Robolectric's application for this test, cast to NCIApp so tests can set the guest and read
     * fetchPoint and cached addresses.
     */
    private val app = RuntimeEnvironment.getApplication() as NCIApp
    /**
     * Pins are matched by these names as snippet prefixes, e.g. a snippet "Shear Delight Downtown,
     * Austin - Checked in, Estimated wait 15 minutes" matches downtown.
     */
    private val downtown = "Shear Delight Downtown"
    private val riverside = "Shear Delight Riverside"
    private val northLoop = "Shear Delight North Loop"

    @Before
    fun setUp() {
        // Runs before every test; the permission-dialog test denies both permissions again before
        // starting the locator.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** The device is on Congress Avenue, downtown. */
    private fun deviceDowntown() {
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.2672; longitude = -97.7431; time = System.currentTimeMillis()
        }
        // Robolectric's LocationManager shadow keeps this fix as the last known location and hands
        // it to registered listeners.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
    }

    /**
     * setup() takes the activity through create, start, postCreate and resume, so views lay out
     * and the map fragment exists before a test reads it.
     */
    private fun start(): ActivityController<LocatorActivity> =
        Robolectric.buildActivity(LocatorActivity::class.java).setup().visible()

    /**
     * Reads the map synchronously: the callback must have run by the time getMapAsync returns, or
     * map!! throws. Each call asks the given activity's fragment, so it works for a second
     * LocatorActivity too.
     */
    private fun mapOf(locator: LocatorActivity): GoogleMap {
        var map: GoogleMap? = null
        (locator.supportFragmentManager.findFragmentById(R.id.map_fragment) as StoreMapFragment).getMapAsync { map = it }
        return map!!
    }

    private fun pin(map: GoogleMap, store: String): Marker? {
        // Markers arrive after an asynchronous store search, so this waits with a limit of 10000
        // passed to runUntil; after the wait it can still return null, which callers turn into a
        // failure with !!.
        AppDriver.runUntil(10000) { map.markers.any { it.snippet?.startsWith(store) == true } }
        return map.markers.firstOrNull { it.snippet?.startsWith(store) == true }
    }

    /** The colour of the pin's status band, at its left end. */
    private fun bandColor(marker: Marker): Int {
        val bitmap = marker.icon.bitmap
        // One pixel at 8% of the width and 66% of the height; for a 100x60 bitmap that is (8, 39),
        // since 60 * 0.66 = 39.6 truncates to 39.
        return bitmap.getPixel((bitmap.width * 0.08).toInt(), (bitmap.height * 0.66).toInt())
    }

    /**
     * Sums the red, green and blue differences and requires under 40, so small scaling or
     * antialiasing shifts pass: (200,0,0) against (190,10,5) sums 10+10+5 = 25 and passes. Alpha
     * is ignored.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue(
        Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual)) +
            Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
    )

    /** Types [address] in the search bar, as a user does: a tap on the bar, the text, the keyboard's search key. */
    private fun searchFor(locator: LocatorActivity, address: String) {
        val bar = locator.findViewById<ICSEditText>(R.id.search_bar)
        val now = SystemClock.uptimeMillis()
        // One ACTION_DOWN at (10, 10) inside the bar, with equal down and event times, delivers
        // the tap to the bar's touch handling before any text is set.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        bar.setText(address)
        // Sends the search action through the editor action path, the way the soft keyboard
        // reports its search key.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Taps the store's pin; answers the screen opened, after the user comes back to the locator. */
    private fun tapPin(controller: ActivityController<LocatorActivity>, store: String): Intent? {
        // pin() waits for the marker first, so a tap can follow start() directly.
        mapOf(controller.get()).clickMarker(pin(mapOf(controller.get()), store)!!)
        // nextStartedActivity removes the intent from the shadow's queue, so each tap reads only
        // the screen it opened.
        val opened = shadowOf(controller.get()).nextStartedActivity
        // Walks the locator through pause, stop, restart and resume, as when the opened screen is
        // closed, so the next tap finds it in the foreground and refreshed by its own resume.
        controller.pause().stop().restart().resume()
        return opened
    }

    /** A check-in at the store through the server, kept by the app as its guest as the check-in screens keep it. */
    private fun checkIn(storeId: Long, storeAt: LatLng, keep: Boolean = true): Long {
        // A PUT with an empty JSON object body; reading inputStream sends it and throws on a 4xx
        // or 5xx status, failing the test there.
        val connection = URL("${server.baseUrl}/stores/$storeId/checkIns").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.outputStream.use { it.write("{}".toByteArray()) }
        // The new party id sits at objectId.idSnapshot.id in the server's answer.
        val partyId = JSONObject(connection.inputStream.bufferedReader().readText())
            .getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id")
        // With keep false the check-in exists only on the server, and the app's guest is left as
        // it was.
        if (keep) {
            // Store id and party id go into the guest, then the store's position, then saveGuest,
            // so a locator started afterwards reads a checked-in guest.
            app.guest.update(storeId, partyId, -2, null, null)
            app.storeLatLng = storeAt
            app.saveGuest()
        }
        return partyId
    }

    @Test
    fun locationSearchShowsEachStoreWithItsStatusPin() {
        deviceDowntown()
        val map = mapOf(start().get())
        // getStoreInfo(null) supplies the branding colours; checkIn and closed are compared with
        // the downtown and North Loop bands.
        val branding = app.getStoreInfo(null).statusBranding!!
        assertNear(branding.checkIn!!, bandColor(pin(map, downtown)!!))
        assertNear(branding.closed!!, bandColor(pin(map, northLoop)!!))
        // By appointment, its pin shows the next free time, not a wait
        assertFalse(pin(map, downtown)!!.icon.bitmap.sameAs(pin(map, riverside)!!.icon.bitmap))
        // Counted after the pins are found, so all three stores are in; in this test no marker
        // stands for the device.
        assertEquals(3, map.markers.size)
        // The camera frames the nearest stores and the device
        assertEquals(30.28, map.cameraPosition.target.latitude, 0.02)
        assertEquals(-97.74, map.cameraPosition.target.longitude, 0.02)
    }

    @Test
    fun firstStartAsksForTheLocationAndSearchesAroundIt() {
        // Denied before start, so the locator's permission check fails and it shows its disclosure
        // and asks the system.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        deviceDowntown()
        val locator = start().get()
        assertTrue(ShadowDialog.getLatestDialog() is LocationPermissionDialog)
        val request = shadowOf(locator).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric does not answer a permission request by itself, so the test calls back into
        // the activity, with one GRANTED for each requested permission.
        locator.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val map = mapOf(locator)
        assertTrue(pin(map, downtown) != null)
        assertTrue(map.isMyLocationEnabled)

        // "Allow all the time" asks for background location; after the system's answer the locator stays open
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positiveButton).performClick()
        // Background location comes in a request of its own, after the foreground grant.
        val background = shadowOf(locator).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_BACKGROUND_LOCATION in background.requestedPermissions)
        locator.onRequestPermissionsResult(background.requestCode, background.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(locator.isFinishing)
        assertTrue(pin(map, downtown) != null)

        // The disclosure is shown once: the next start without location asks the system alone
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A second LocatorActivity in the same application; counting every shown dialog and
        // getting 1 means the disclosure was remembered across activities.
        start()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is LocationPermissionDialog })
    }

    @Test
    fun typedAddressIsGeocodedAndSearched() {
        // The device has no location yet; the geocoder finds the address
        val locator = start().get()
        val map = mapOf(locator)
        searchFor(locator, "5400 Burnet Rd, Austin")
        assertTrue(pin(map, northLoop) != null)
        // Comparing with the three pins of the downtown test, the fourth marker is the geocoded
        // place.
        assertEquals(4, map.markers.size) // the stores and the searched place
        // fetchPoint is the centre of the store search, and the geocoded point is cached under the
        // exact typed text.
        assertEquals(LatLng(30.324, -97.739), app.fetchPoint)
        // 30.324 - 30.30 = 0.024 is beyond the 0.02 tolerance, so the camera is not centred on the
        // searched place alone.
        assertEquals(30.30, map.cameraPosition.target.latitude, 0.02)
        assertEquals(LatLng(30.324, -97.739), app.getCachedAddress("5400 Burnet Rd, Austin"))
    }

    @Test
    fun addressWithoutGeocoderResultShowsItsMessage() {
        val locator = start().get()
        searchFor(locator, "Nowhere at all")
        // The message comes after the asynchronous geocode, so the test waits for a toast before
        // reading its text.
        AppDriver.runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(locator.getString(R.string.error_geocode_empty), ShadowToast.getTextOfLatestToast())
        // No store search ran, so the map has no markers, not even one for the typed place.
        assertTrue(mapOf(locator).markers.isEmpty())
    }

    @Test
    fun pinTapOpensTheScreenForTheStoresState() {
        deviceDowntown()
        app.guest.isBackgroundDenied = true // the guest declined background location
        val controller = start()
        // An open store opens CheckIn and a closed one StoreInfo; each tapPin also brings the
        // locator back for the next tap.
        assertEquals(CheckIn::class.java.name, tapPin(controller, downtown)!!.component!!.className)
        assertEquals(StoreInfo::class.java.name, tapPin(controller, northLoop)!!.component!!.className)

        // Saved in the app as the guest's check-in; riverside's pin then opens the confirmation in
        // cancel mode, so the test takes 102 to be that store.
        checkIn(102, LatLng(30.243, -97.7265))
        val cancel = tapPin(controller, riverside)!!
        assertEquals(CheckInConfirmation::class.java.name, cancel.component!!.className)
        assertTrue(cancel.getBooleanExtra("CancelMode", false))
        // Checked in there, the guest cannot check in elsewhere
        assertEquals(StoreInfo::class.java.name, tapPin(controller, downtown)!!.component!!.className)
    }

    @Test
    fun checkedInGuestSeesTheWaitPolledFromTheServer() {
        // The first check-in exists only on the server; the second is kept, so the app polls with
        // the second party id.
        checkIn(101, LatLng(30.2655, -97.7436), keep = false)
        checkIn(101, LatLng(30.2655, -97.7436))
        val map = mapOf(start().get())
        // The snippet changes only after a poll answers, so the test waits for its "minutes"
        // ending before reading the whole text.
        AppDriver.runUntil { pin(map, downtown)?.snippet?.endsWith("minutes") == true }
        assertEquals("$downtown, Austin - Checked in, Estimated wait 15 minutes", pin(map, downtown)!!.snippet)
        // While the guest is checked in there, the band takes the checkedIn colour instead of the
        // downtown pin's checkIn colour.
        assertNear(app.getStoreInfo(null).statusBranding!!.checkedIn!!, bandColor(pin(map, downtown)!!))
    }

    @Test
    fun checkedInGuestConfirmsArrival() {
        checkIn(102, LatLng(30.243, -97.7265))
        val locator = start().get()
        val button = locator.findViewById<Button>(R.id.bottom_button)
        val status = locator.findViewById<View>(R.id.checked_in_layout)
        // The button appears only after the checked-in state is loaded, so the test waits for it
        // before reading its text.
        AppDriver.runUntil { button.visibility == View.VISIBLE }
        assertEquals("Check in to Shear Delight", button.text.toString())
        button.performClick()
        AppDriver.runUntil { status.visibility == View.VISIBLE }
        // After the tap, the guest is marked nearby, the checked-in panel shows its message and
        // the button is gone.
        assertTrue(app.guest.isNearby)
        assertTrue(locator.findViewById<TextView>(R.id.string).text.startsWith("You're checked in with Shear Delight"))
        assertEquals(View.GONE, button.visibility)
    }
}
