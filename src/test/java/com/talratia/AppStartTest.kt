/*
 * Tests how the app starts. Splash is launched with its urlBase extra set to a CheckInServer, and
 * AppDriver then follows each activity the app opens by itself. JUnit makes a fresh instance for
 * each test, so each test gets its own server field; every test starts that server itself, and
 * @After stops it. phoneDowntown must run before Splash is launched, so the app has permission and
 * a position for its store search. The no-network test first points Splash at a server that has
 * been stopped. It then starts the field's server and sets ServerClient.baseUrlOverride before
 * tapping OK, so the retry can reach it.
 */
package com.talratia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.ListView
import app.branding.LocalizedStrings
import checkinserver.CheckInServer
import com.google.android.gms.maps.GoogleMap
import com.talratia.activities.LocatorActivity
import com.talratia.activities.Splash
import com.talratia.activities.StoreMapFragment
import com.talratia.activities.VisitType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The app's start: Splash, pointed at the check-in server stand-in by its urlBase extra, then each
 * screen that the app opens by itself. Each screen's name and texts are printed and its picture saved
 * under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Not started here: each test calls start() when it needs it, and the no-network test does so
     * only after its dialog has appeared.
     */
    private val server = CheckInServer()

    @After
    fun stopServer() {
        // runCatching keeps an exception from stop() from failing a test whose body has already
        // finished.
        runCatching { server.stop() }
    }

    /**
     * launch runs Splash's create, start, resume and visible steps, so Splash begins its work
     * before this returns.
     */
    private fun startSplash(): Splash {
        val intent = Intent(RuntimeEnvironment.getApplication(), Splash::class.java)
            .putExtra("urlBase", server.baseUrl)
        return AppDriver.launch(intent)
    }

    /** The phone stands in downtown Austin, where the stand-in's stores are, and the app may use its location. */
    private fun phoneDowntown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is timestamped now and put near the area the stores are searched around.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.2672; longitude = -97.7431; time = System.currentTimeMillis() })
    }

    /** The stores whose pins the locator shows, once its search has been answered. */
    private fun pins(locator: Activity, count: Int): List<String> {
        // The cast throws if the followed activity is not the locator, so callers check its class
        // first.
        val fragment = (locator as LocatorActivity).supportFragmentManager.findFragmentById(R.id.map_fragment) as StoreMapFragment
        var map: GoogleMap? = null
        fragment.getMapAsync { map = it }
        // runUntil idles the main looper between checks, which lets the map callback and the
        // search's answer both arrive; using >= means extra pins still pass.
        assertTrue(AppDriver.runUntil { map!!.markers.size >= count })
        // Each pin's store name is its snippet up to the first comma, so a snippet "A, B" yields
        // "A".
        return map!!.markers.map { it.snippet.substringBefore(",") }
    }

    @Test
    fun startShowsSplashThenLocator() {
        server.start()
        phoneDowntown()
        val splash = startSplash()
        AppDriver.show(splash, File("target/screens/1-Splash.png"))
        // follow waits in real time, up to 15 s, so Splash's own delays elapse as on a phone; the
        // !! fails the test if nothing was started.
        val next = AppDriver.follow<Activity>(splash)!!
        assertEquals(LocatorActivity::class.java, next.javaClass)
        val pins = pins(next, 3)
        AppDriver.show(next, File("target/screens/2-LocatorActivity.png"))
        pins.forEach { println("   pin: $it") }
    }

    @Test
    fun serviceFiltersRouteThroughVisitType() {
        server.start()
        phoneDowntown()
        // With service filters in the branding strings, Splash opens VisitType instead of the
        // locator, as the next assertion checks.
        LocalizedStrings.setInstance(LocalizedStrings(
            JSONObject("""{"category":"Salon","serviceFilters":["Haircut","Beard trim"]}"""), null))
        val visitType = AppDriver.follow<Activity>(startSplash())!!
        assertEquals(VisitType::class.java, visitType.javaClass)
        assertTrue(AppDriver.visibleTexts(visitType).containsAll(listOf("Haircut", "Beard trim")))

        val list = visitType.findViewById<ListView>(R.id.visit_type_list)
        // Position 1 is the second row, "Beard trim".
        list.performItemClick(list.getChildAt(1), 1, 1)
        val locator = AppDriver.follow<Activity>(visitType)!!
        assertEquals(LocatorActivity::class.java, locator.javaClass)
        assertEquals("Beard trim", NCIApp.get().filterKey)
        // the search sends the filter: only the stores offering it answer
        assertEquals(setOf("Shear Delight Riverside", "Shear Delight North Loop"), pins(locator, 2).toSet())
    }

    @Test
    fun noServerShowsNoNetworkDialogWhoseOkAsksAgain() {
        // Starting and then stopping a server gives an address where nothing answers, so Splash's
        // requests fail.
        val closed = CheckInServer()
        closed.start()
        val url = closed.baseUrl
        closed.stop()
        val splash = AppDriver.launch<Splash>(
            Intent(RuntimeEnvironment.getApplication(), Splash::class.java).putExtra("urlBase", url))
        // Waits up to 30 s, in 500 ms looper steps, for the failure dialog to show.
        assertTrue(AppDriver.runUntil(30000, 500) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.no_network_title), shadowOf(dialog).title)

        server.start()
        // Splash's urlBase extra still names the closed server, so the override is what lets the
        // retry reach the started one.
        com.talratia.services.ServerClient.baseUrlOverride = server.baseUrl
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LocatorActivity::class.java, AppDriver.follow<Activity>(splash)!!.javaClass)
    }
}
