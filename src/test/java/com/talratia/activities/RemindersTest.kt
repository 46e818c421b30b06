package com.talratia.activities

import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.talratia.AppDriver
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The reminder of the guest's store: created, updated and loaded again from the server. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule
    val server = StandInServer()
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NCIApp

    /** The reminder NCIApp keeps for the store, as the server last answered it. */
    private fun saved(store: Long) = app.getMapPref("Reminders")[store.toString()]?.let { app.parseMap(it.toString(), null) }

    private fun toggle(screen: RemindersActivity) = screen.findViewById<SwitchCompat>(R.id.threshold_toggle)
    private fun spinner(screen: RemindersActivity) = screen.findViewById<Spinner>(R.id.threshold_spinner)

    /** Opens the screen again and waits for the server's reminder to be shown. */
    private fun reopen(): RemindersActivity {
        val screen = AppDriver.launch<RemindersActivity>(Intent(app, RemindersActivity::class.java))
        assertTrue(AppDriver.runUntil { !screen.isLoading() && toggle(screen).isShown })
        // the spinner reports the loaded threshold once laid out, and the screen sends it: let that call end
        AppDriver.runUntil(1000, realTime = true) { false }
        return screen
    }

    @Test
    fun reminderIsCreatedUpdatedAndReloaded() {
        val store = GuestSteps.chooseStore(app).id
        val confirmation = GuestSteps.checkIn(app)
        confirmation.findViewById<View>(R.id.actionButton).performClick()
        val screen = AppDriver.follow<RemindersActivity>(confirmation)!!
        // The threshold cannot be picked until the reminder is switched on.
        assertFalse(spinner(screen).isEnabled)

        toggle(screen).performClick()
        // Switching on creates the reminder on the server. The saved copy has alertMask 3 and a
        // 15-minute threshold.
        assertTrue(AppDriver.runUntil { saved(store) != null })
        val id = saved(store)!!["id"]
        assertEquals(3, saved(store)!!["alertMask"])
        assertEquals(15, saved(store)!!["alertThresholdMinutes"])

        // Position 4 is the "25 min" entry, as the reloaded spinner shows.
        spinner(screen).setSelection(4)
        assertTrue(AppDriver.runUntil { saved(store)!!["alertThresholdMinutes"] == 25 })
        // The same id means the reminder was updated, not created again.
        assertEquals(id, saved(store)!!["id"])

        val again = reopen()
        assertTrue(toggle(again).isChecked)
        assertTrue(spinner(again).isEnabled)
        assertEquals("25 min", spinner(again).selectedItem)

        // Switched off, the same reminder is updated, and shown off from then on
        toggle(again).performClick()
        // Switched off, the mask is saved as 2.
        assertTrue(AppDriver.runUntil { saved(store)!!["alertMask"] == 2 })
        val third = reopen()
        assertFalse(toggle(third).isChecked)
        assertFalse(spinner(third).isEnabled)
        assertEquals(id, saved(store)!!["id"])

        // A stored reminder the server no longer has: the screen still ends its loading
        app.saveReminders(mapOf(store.toString() to mapOf("id" to 999, "name" to "Reminder gone", "alertMask" to 3, "alertThresholdMinutes" to 15)))
        assertFalse(toggle(reopen()).isChecked)
    }
}
