/*
 * Runs each check-in screen against the CheckInServer that the StandInServer rule starts before
 * every test and points ServerClient at. Each test first sets up the session through
 * CheckInScreens: openStore sets app.store, and loadBranding fills in the info map. It then
 * launches a screen, drives it with row and tapSubmit, and checks the next intent and the state
 * left in NCIApp. call turns a callback on the app's client into a plain result by idling the
 * looper until the answer lands. It lets a test act as another guest or look at what the server
 * now holds. The end-to-end test chains the screens with AppDriver.follow, from CheckIn through
 * confirmation.
 */
package com.talratia.activities

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import app.widgets.LocationRationaleDialog
import async.ApiResponse
import com.google.android.gms.location.LocationServices
import com.talratia.AppDriver
import com.talratia.R
import com.talratia.StandInServer
import com.talratia.activities.CheckInScreens.app
import com.talratia.activities.CheckInScreens.fields
import com.talratia.activities.CheckInScreens.launch
import com.talratia.activities.CheckInScreens.loadBranding
import com.talratia.activities.CheckInScreens.next
import com.talratia.activities.CheckInScreens.openStore
import com.talratia.activities.CheckInScreens.row
import com.talratia.activities.CheckInScreens.rowTexts
import com.talratia.activities.CheckInScreens.submit
import com.talratia.activities.CheckInScreens.tapSubmit
import app.branding.ConfigUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The check-in screens, each doing its job against the server stand-in, and one check-in end to end. */
@RunWith(RobolectricTestRunner::class)
class CheckInFlowTest {
    @get:Rule
    val server = StandInServer()

    @After
    fun forgetToken() {
        // fcmToken is static, so the token set in the end-to-end test would otherwise carry over
        // to later tests in the same process.
        NciFirebaseMessagingService.fcmToken = null
    }

    /** The answer to a call of the app's client made by the test (another guest, or a look at the server). */
    private fun call(start: (async.ResponseCallback) -> Unit): ApiResponse {
        var answer: ApiResponse? = null
        // The callback only records the answer; runUntil idles the looper for up to 15 s until it
        // arrives, and answer!! throws if it never does.
        start { answer = it }
        AppDriver.runUntil { answer != null }
        return answer!!
    }

    /** The appointment times the server offers at the store now. */
    private fun offeredTimes(storeId: Long): List<String> {
        // The answer's data is a JSONArray of time strings, and each one is read with getString.
        val times = call { app.createServerService().getAvailableTimes(storeId, -1, listOf(), it) }.data as JSONArray
        return (0 until times.length()).map { times.getString(it) }
    }

    @Test
    fun checkInFormGoesOnOnlyWhenValidAndKeepsItsValues() {
        openStore(101)
        // A controller is kept here, unlike launch, so the activity can be recreated below.
        val screen = Robolectric.buildActivity(CheckIn::class.java).setup().visible()
        val (first, initial, phone) = fields(screen.get())
        first.setText("Ana")
        initial.setText("L")
        phone.setText("12")
        assertFalse(submit(screen.get()).isEnabled)

        // recreate destroys the activity and builds a new one from its saved state, so the typed
        // values must survive.
        screen.recreate()
        assertEquals(listOf("Ana", "L", "12"), fields(screen.get()).map { it.text.toString() })
        fields(screen.get())[2].setText("1234")
        assertTrue(submit(screen.get()).isEnabled)
        tapSubmit(screen.get())
        assertEquals(SelectEmployee::class.java.name, next(screen.get())!!.component!!.className)
        // numberOfCustomers is 1 because the form has no field that changes it.
        assertEquals(mapOf("name" to "Ana", "lastName" to "L", "numberOfCustomers" to 1, "phone" to "1234"), app.guest.extras)
    }

    @Test
    fun selectEmployeeShowsPolledWaitsAndKeepsTheChoice() {
        openStore(101)
        // Paused while its first poll is on its way, the screen polls again once resumed
        val controller = Robolectric.buildActivity(SelectEmployee::class.java).create().start().postCreate(null).resume()
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause()
        // An always-false condition simply lets 1 s of real time pass while the looper runs, so
        // the first poll's answer lands while the screen is paused.
        AppDriver.runUntil(1000, realTime = true) { false }
        val screen = controller.resume().visible().get()
        assertEquals(listOf("Next Available", "Ana Lopez", "Ben Carter"), rowTexts(screen, R.id.employee_name))
        assertEquals(listOf("< 5 mins", "< 5 mins", "< 5 mins"), rowTexts(screen, R.id.employee_range))

        // Another guest asks for Ben: the loaders bring the store's and Ben's new waits
        call { app.createServerService().updateCheckIn(101, JSONObject().put("requestedEmployee", 202), it) }
        val waitView = screen.findViewById<TextView>(R.id.txtWaitTime)
        // Each step moves the looper clock on by 1 s, so the loaders' polls come due. Row 2 is
        // Ben, whose range becomes "15-20 mins" while the store's wait becomes "15 min".
        assertTrue(AppDriver.runUntil(20000, 1000) { rowTexts(screen, R.id.employee_range)[2] == "15-20 mins" && waitView.text.toString() == "15 min" })

        row(screen, 2).performClick()
        tapSubmit(screen)
        assertEquals(SelectService::class.java.name, next(screen)!!.component!!.className)
        assertEquals("Ben Carter", app.requestedEmployee!!.displayName)
    }

    @Test
    fun selectServiceOffersTheChosenEmployeesServices() {
        val store = openStore(101)
        // Setting the employee directly skips SelectEmployee; SelectService lists only this
        // employee's services.
        app.requestedEmployee = store.employees.first { it.displayName == "Ben Carter" }
        val screen = launch<SelectService>()
        assertEquals(listOf("Haircut"), rowTexts(screen, R.id.service_name))
        row(screen, 0).performClick()
        tapSubmit(screen)
        assertEquals(listOf("Haircut"), app.getSelectedProducts().map { it.toString() })
        next(screen) // the check-in it sends ends within the test

        // No employee chosen: every service
        app.requestedEmployee = null
        assertEquals(listOf("Haircut", "Colour"), rowTexts(launch<SelectService>(), R.id.service_name))
    }

    @Test
    fun selectAppointmentListsTheServersTimesAndKeepsTheChoice() {
        // With notifications already allowed, no disclosure dialog stands between submitting and
        // the check-in.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openStore(102)
        val times = offeredTimes(102)
        // The screen takes the server's raw time strings from this extra.
        val screen = launch<SelectAppointment> { putStringArrayListExtra("rawAppointmentTimes", ArrayList(times)) }
        val offered = times.map { ConfigUtils.parseDate(it) }
        // Rows show each time parsed and then formatted, so the same two calls build the expected
        // texts.
        assertEquals(offered.take(3).map { ConfigUtils.formatTime(it) }, rowTexts(screen, R.id.text1).take(3))
        row(screen, 1).performClick()
        tapSubmit(screen)
        assertEquals(offered[1], app.getAppointmentTime())
        next(screen) // the check-in it sends ends within the test
    }

    @Test
    fun storeInfoShowsTheStoreAndItsWeekOfHours() {
        openStore(102)
        val screen = launch<StoreInfo>()
        val texts = AppDriver.visibleTexts(screen)
        assertTrue(texts.containsAll(listOf("Shear Delight Riverside", "512-555-0102", "Walk-ins welcome")))
        // The card's text ends with a distance in miles, followed by the address lines.
        assertTrue(texts.any { it.endsWith("mi)\n1500 E Riverside Dr\nAustin, TX 78741") })
        assertEquals(listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").map { "$it: 12 - 12, 12:30 - 11:59" },
            texts.filter { it.contains("day: ") })

        screen.findViewById<android.view.View>(R.id.actionButton).performClick()
        // The action button starts an activity whose data URI, once decoded, holds the address
        // followed by the store name in parentheses.
        val directions = shadowOf(screen).nextStartedActivity.data.toString()
        assertTrue(Uri.decode(directions).contains("1500 E Riverside Dr, Austin, TX 78741(Shear Delight Riverside)"))
    }

    @Test
    fun confirmationShowsTheCheckInThroughTheBrandingTemplates() {
        openStore(101)
        loadBranding()
        // The 15 reappears in the confirmation as "Estimated wait: 15 min".
        app.guest.update(101, 1000, 15, null, null)
        assertTrue(AppDriver.visibleTexts(launch<CheckInConfirmation>())
            .containsAll(listOf("You're on the wait list at Shear Delight Downtown.", "Estimated wait: 15 min")))
        // The CancelMode extra switches the screen to the branding's cancel text.
        assertTrue(AppDriver.visibleTexts(launch<CheckInConfirmation> { putExtra("CancelMode", true) })
            .contains("To leave the wait list, call Shear Delight Downtown at 512-555-0101."))
    }

    @Test
    fun checkInEndToEndLeavesThePartyOnTheServerAndTheGuestSaved() {
        // Location is granted but notifications are not, so the disclosure dialog appears after
        // the appointment is chosen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Gives the app a device token, which forgetToken clears afterwards.
        NciFirebaseMessagingService().onNewToken("device-token")
        val store = openStore(102)
        loadBranding()
        val checkIn = launch<CheckIn>()
        fields(checkIn).zip(listOf("Ana", "L", "1234")).forEach { (field, value) -> field.setText(value) }
        tapSubmit(checkIn)
        // For store 102 the flow goes from CheckIn straight to SelectService, then on to
        // SelectAppointment.
        val services = AppDriver.follow<SelectService>(checkIn)!!
        row(services, 0).performClick()
        tapSubmit(services)
        val appointments = AppDriver.follow<SelectAppointment>(services)!!
        row(appointments, 0).performClick()
        tapSubmit(appointments)
        val booked = app.getAppointmentTime()

        // Notifications are not allowed yet: the disclosure comes first; declined, the check-in goes on
        val disclosure = ShadowDialog.getLatestDialog() as LocationRationaleDialog
        assertTrue(disclosure.isShowing)
        // Declining still lets the check-in go on to the confirmation.
        disclosure.findViewById<android.view.View>(R.id.negativeButton).performClick()
        val confirmation = AppDriver.follow<CheckInConfirmation>(appointments)!!
        assertTrue(AppDriver.visibleTexts(confirmation).contains("Your appointment at Shear Delight Riverside is booked."))

        val guest = app.guest
        assertEquals(102L, guest.storeId)
        assertEquals(booked, guest.date)
        assertEquals(0, guest.position)
        // Asks the server about the saved party, acting as an outside look.
        val party = call { app.createServerService().getWaitTime(guest.partyId, guest.toMap(), it) }.data as JSONObject
        assertEquals(0, party.getInt("wait"))
        assertTrue(party.getBoolean("canMessage"))
        // The booked time is taken, so the server no longer offers it.
        assertFalse(offeredTimes(102).contains(ConfigUtils.formatDate(booked)))

        val saved = app.preferences
        assertEquals(guest.partyId, saved.getLong("GuestInvoiceKey", 0))
        assertEquals(ConfigUtils.formatDate(booked), saved.getString("GuestAppointmentTimeKey", null))
        assertTrue(saved.getLong("CheckInTimeKey", 0) > 0)
        assertEquals(1, saved.getInt("NumCheckInsKey", 0))
        // single() also asserts that exactly one geofence was registered.
        val fence = LocationServices.getGeofencingClient(app).geofences.single()
        assertEquals(store.location!!.latitude, fence.latitude, 1e-9)
    }

    @Test
    fun aTimeTakenMeanwhileIsRefusedAndNothingIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openStore(102)
        val times = offeredTimes(102)
        val screen = launch<SelectAppointment> { putStringArrayListExtra("rawAppointmentTimes", ArrayList(times)) }
        // Another guest takes the first time after the screen has listed it, so this guest's
        // choice of row 0 is refused.
        call { app.createServerService().updateCheckIn(102, JSONObject().put("appointmentTime", times[0]), it) }
        row(screen, 0).performClick()
        tapSubmit(screen)

        assertTrue(AppDriver.runUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("That appointment time is no longer available", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
        // A partyId of 0 shows no party was saved, and the enabled button lets the guest try
        // another time.
        assertEquals(0L, app.guest.partyId)
        assertTrue(submit(screen).isEnabled)
    }
}
