/*
 * Drives the review prompt through GuestSteps check-ins and by launching ReviewPrompt directly,
 * then reads what NCIApp recorded: the last review date, the reviewed version and the check-in
 * count. Each GuestSteps.checkIn returns its confirmation screen. peekNextStartedActivity on that
 * screen tells whether it went on to open the prompt, without consuming the intent.
 */
package com.talratia.activities

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.talratia.AppDriver
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The review prompt: opened after the third check-in, closed by either button with the date recorded. */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    /**
     * A JUnit rule around each test; GuestSteps reaches this server through
     * app.createServerService().
     */
    @get:Rule
    val server = StandInServer()
    private val app get() = RuntimeEnvironment.getApplication() as NCIApp

    @Test
    fun promptOpensAfterThirdCheckInAndDontAskAgainKeepsItAway() {
        GuestSteps.chooseStore(app)
        // The first two confirmations start nothing.
        repeat(2) { assertNull(shadowOf(GuestSteps.checkIn(app)).peekNextStartedActivity()) }
        val confirmation = GuestSteps.checkIn(app)
        // The third check-in's confirmation starts ReviewPrompt, which follow opens.
        val prompt = AppDriver.follow<ReviewPrompt>(confirmation)!!

        prompt.findViewById<SwitchCompat>(R.id.skip_review_toggle).performClick()
        prompt.findViewById<View>(R.id.no_thanks_button).performClick()
        assertTrue(prompt.isFinishing)
        // Long.MAX_VALUE as the date records "don't ask again"; the fourth check-in then opens no
        // prompt.
        assertEquals(Long.MAX_VALUE, app.getLastReviewDate().time)
        assertNull(shadowOf(GuestSteps.checkIn(app)).peekNextStartedActivity())
    }

    @Test
    fun rateWithoutPlayStoreDismissesWithToday() {
        val before = System.currentTimeMillis()
        val prompt = AppDriver.launch<ReviewPrompt>(Intent(app, ReviewPrompt::class.java))
        prompt.findViewById<View>(R.id.rate_app_button).performClick()
        // The prompt finishes only after the rate path ends, so the test waits for it.
        assertTrue(AppDriver.runUntil { prompt.isFinishing })
        assertTrue(app.getLastReviewDate().time in before..System.currentTimeMillis())
        // the review flow never ran
        assertNull(app.getReviewedAppVersion())
    }

    @Test
    fun newVersionCountsCheckInsAgain() {
        // A guest who reviewed an earlier version, with five check-ins, long ago
        app.preferences.edit().putString("ReviewedAppVersionKey", "2.4.4").putInt("NumCheckInsKey", 5).commit()
        app.checkVersionReset()
        GuestSteps.chooseStore(app)
        assertNull(shadowOf(GuestSteps.checkIn(app)).peekNextStartedActivity())
    }
}
