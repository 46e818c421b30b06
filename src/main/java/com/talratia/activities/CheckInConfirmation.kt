package com.talratia.activities

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.branding.ConfigUtils
import com.talratia.R

/**
 * Shows the guest's check-in at the session store, through the branding's templates: opened after a
 * check-in, and from the locator with the "CancelMode" extra, where it tells how to cancel it.
 * Its action button opens the reminders.
 */
class CheckInConfirmation : BrandedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.checkin_confirmation)
        actionButton.visibility = View.VISIBLE

        val cancelMode = intent.getBooleanExtra("CancelMode", false)
        val guest = nciApp.guest
        val store = session
        val title = if (cancelMode) branding.cancelTitle else branding.nciTitle
        setTitle(title ?: getString(if (cancelMode) R.string.title_cancel_checkin else R.string.title_checked_in))
        setTextViewText(R.id.org_name, store?.getName() ?: "")

        val apptTime = guest.getDate()
        val template = if (cancelMode) {
            if (apptTime != null) branding.cancelApptTemplate else branding.cancelTemplate
        } else {
            if (apptTime != null) branding.checkedInApptTemplate else branding.checkedInTemplate
        }
        val messageView = findViewById<TextView>(R.id.checkin_message)
        messageView.text = template?.toSpanned(store) ?: getString(R.string.checkin_confirmation_message)
        messageView.movementMethod = LinkMovementMethod.getInstance()

        val waitText = if (apptTime != null) {
            getString(R.string.checkin_confirmation_appointment, ConfigUtils.formatTime(apptTime))
        } else if (guest.getPosition() >= 0) {
            getString(R.string.checkin_confirmation_wait, guest.getPosition())
        } else {
            ""
        }
        setTextViewText(R.id.checkin_wait, waitText)

        // Ask for a review after a check-in, once
        if (!cancelMode && savedInstanceState == null && nciApp.shouldAskForReview()) {
            startActivity(Intent(this, ReviewPrompt::class.java))
        }
    }

    /**
     * Open the reminders for this check-in.
     */
    override fun goNext(unused: View?) {
        startActivity(Intent(this, RemindersActivity::class.java))
    }
}
