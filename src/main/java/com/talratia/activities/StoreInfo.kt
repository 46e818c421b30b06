/*
 * Fills the store screen from the session store: name, address and phone as text, three optional
 * messages hidden when empty, and one line per weekday from its OpenHours. The action button opens
 * directions to the same store.
 */
package com.talratia.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.branding.OpenHours
import com.talratia.R
import java.text.DateFormatSymbols

/**
 * Shows the session store: its name, address, phone, messages and hours for the week,
 * with the action button for directions.
 */
class StoreInfo : BrandedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.store_info)
        actionButton.visibility = View.VISIBLE

        // Without a session store the views keep their layout's contents.
        val store = session ?: return
        setTextViewText(R.id.store_name, store.getName() ?: "")
        setTextViewText(R.id.store_address, store.formatAddress(true))
        setTextViewText(R.id.store_phone, store.getPhone() ?: "")
        showMessage(R.id.store_message, store.getMessage())
        showMessage(R.id.store_emergency_message, store.getEmergencyMessage())
        showMessage(R.id.store_hours_footer, store.getHoursFooter())

        // One line per day, Monday (1) to Sunday (7)
        val hoursList = findViewById<LinearLayout>(R.id.store_hours)
        val dayNames = DateFormatSymbols.getInstance().weekdays
        for (day in 1..7) {
            val line = TextView(this)
            // DateFormatSymbols.weekdays is indexed by Calendar's day constants, with Sunday at 1
            // and index 0 empty, so the ISO day goes through toCalendarDay before the look-up.
            line.text = dayNames[OpenHours.companion.toCalendarDay(day)] + ": " + formatHours(store.getHours(day))
            hoursList.addView(line)
        }
    }

    /**
     * Open the directions to the store.
     */
    override fun goNext(unused: View?) {
        val store = session ?: return
        nciApp.openDirections(this, store)
    }

    private fun showMessage(id: Int, message: String?) {
        val view = findViewById<TextView>(id)
        view.text = message
        // GONE rather than INVISIBLE, so an empty message takes no room.
        view.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun formatHours(hours: OpenHours?): String {
        // A day with no entry is null here and shows as closed, the same as a day the store marks
        // closed.
        if (hours == null || hours.isClosed()) {
            return getString(R.string.store_info_closed)
        }
        var text = hours.formatHour(hours.getOpenTime()) + " - " + hours.formatHour(hours.getCloseTime())
        if (hours.hasSecondRange()) {
            text += ", " + hours.formatHour(hours.getSecondOpenTime()) + " - " + hours.formatHour(hours.getSecondCloseTime())
        }
        return text
    }
}
