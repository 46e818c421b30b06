/*
 * Lists the current session's employees behind a no-preference row, keeps at most one saved pick
 * in nciApp.requestedEmployee, and then opens SelectService. The list comes from loadItems, and
 * the pre-checked entry comes from the previously requested employee. While the screen is resumed,
 * one listener subscribes to three kinds of session change and re-runs updateWaitTime, which also
 * refreshes the selection. Each row's label is either a formatted time or a wait bucket, depending
 * on whether the session uses dates.
 */
package com.talratia.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talratia.R
import app.branding.Booking
import app.branding.ConfigUtils
import observable.ChangeListener
import util.SelectionSet

/**
 * Check-in step that lists the session's employees, led by a no-preference entry,
 * and lets the user pick one before going on to [SelectService].
 *
 * Each row shows the employee's next time when the session works with dates,
 * otherwise a wait-time range such as "5-10 mins" or "N/A".
 */
class SelectEmployee : SelectableListActivity() {

    /**
     * A single instance serves all three subscriptions, so onPause can remove the same reference
     * it added.
     */
    private val refreshCallback = ChangeListener { updateWaitTime() }

    override fun updateWaitTime() {
        super.updateWaitTime()
        refreshSelection()
    }

    override fun proceedCheckIn() {
        if (getSelectedItems().isNotEmpty()) {
            // Saving happens before the launch so that SelectService can read requestedEmployee;
            // with nothing selected, the whole step is skipped.
            saveSelection(getSelectedItems())
            val intent = Intent(this, SelectService::class.java)
            startActivityForResult(intent, 1)
            refreshViews()
        }
    }

    override fun onItemBound(view: View?, item: Any?) {
        bindRowText(view, item as Booking?)
    }

    override fun loadItems(): MutableList<Any> {
        val session = session
        // A null session gives an empty list, which leaves only the no-preference row.
        var employees: List<Booking> = (session?.getEmployees() ?: ArrayList<Booking>()) as List<Booking>
        return EmployeeList(employees) as MutableList<Any>
    }

    override fun loadSelectedItems(): MutableSet<Any> {
        val selection: MutableSet<Any> = SelectionSet(1)
        val previouslySelected = nciApp.requestedEmployee
        if (previouslySelected != null) {
            selection.add(previouslySelected)
        }
        return selection
    }

    override fun createResourceIds(): SelectableListActivity.ResourceIds =
        EmployeeLayoutIds()

    override fun saveSelection(selected: Set<Any>) {
        // Only the first element the iterator returns is kept, and an empty selection clears the
        // requested employee to null.
        nciApp.requestedEmployee = if (selected.isEmpty()) null else selected.iterator().next() as Booking
    }

    override fun initViews() {
        val advice = branding.employeeSelectLabel
        if (advice != null) {
            setTextViewText(R.id.header_text, advice)
            // In this branch the footer text is not set; only the footer weight changes.
            setFooterWeight(true)
        } else {
            setTextViewText(R.id.header_text, getString(R.string.employee_list_header_text))
            val session = session
            setTextViewText(
                R.id.footer_text,
                getString(if (session?.hasDate ?: false) R.string.employee_list_footer_date_text else R.string.employee_list_footer_text)
            )
            setFooterWeight(false)
        }
    }

    protected fun bindRowText(view: View?, employee: Booking?) {
        val rangeLabel = view?.findViewById<View>(R.id.employee_range) as TextView
        val session = session
        if (session != null && session.hasDate && employee != null ) {
            // A positive id uses the employee's own next appointment, while any other id falls
            // back to the session date.
            val when_: java.util.Date? = if (employee.id > 0) employee.nextAppointment else session.getDate()
            rangeLabel.text = ConfigUtils.formatTime(when_)
        } else if (employee != null) {
            // With no session this yields -1, which formatRangeLabel shows as "N/A".
            val minutes = session?.getEmployeeWaitTime(employee.id) ?: -1
            rangeLabel.text = formatRangeLabel(minutes)
        }
    }

    private fun formatRangeLabel(minutes: Int): String {
        if (minutes < 0) {
            return "N/A"
        }
        // Integer division puts minutes into 5-minute steps. For example, 23 gives 4, which shows
        // "20-30"; 59 gives 11, which shows "45-60"; and 60 gives 12, which falls to "60+".
        val index = minutes / 5
        return when (index) {
            0 -> "< 5 " + getString(R.string.time_units_mins)
            1 -> "5-10 " + getString(R.string.time_units_mins)
            2 -> "10-15 " + getString(R.string.time_units_mins)
            3 -> "15-20 " + getString(R.string.time_units_mins)
            4, 5 -> "20-30 " + getString(R.string.time_units_mins)
            6, 7, 8 -> "30-45 " + getString(R.string.time_units_mins)
            9, 10, 11 -> "45-60 " + getString(R.string.time_units_mins)
            else -> "60+ " + getString(R.string.time_units_mins)
        }
    }

    override fun onPause() {
        val session = session
        // These removals mirror the additions in onResume, so no callback reaches this activity
        // while it is paused.
        session?.removeEmployeeListener(refreshCallback)
        session?.removeEmployeeWaitTimeListener(refreshCallback)
        session?.removeWaitTimeListener(refreshCallback)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val session = session
        session?.addEmployeeListener(refreshCallback)
        session?.addEmployeeWaitTimeListener(refreshCallback)
        session?.addWaitTimeListener(refreshCallback)
        // Calling the callback once after subscribing shows the current state right away instead
        // of waiting for the next change.
        refreshCallback.onChanged()
    }

    override fun getStatusText(): String =
        branding.employeeSelectLabel ?: ""

    override fun getCompletedCount(): Int =
        2

    override fun getLogTag(): String {
        return "SelectEmployee"
    }

    /**
     * List that puts the no-preference entry at position 0, followed by the given employees.
     */
    class EmployeeList(private val list: List<Booking>) : java.util.AbstractList<Booking?>() {
        /**
         * The size counts one extra slot for the no-preference entry. As a result, list index i
         * maps to employee i-1.
         */
        override val size: Int get() = list.size + 1

        override operator fun get(index: Int): Booking {
            if (index == 0) {
                // Each access to index 0 calls the factory again rather than reading a stored
                // element.
                return Booking.FACTORY.nextAvailable()
            }
            return list.get(index - 1)
        }
    }

    /**
     * Layout and view ids of the employee list.
     */
    private class EmployeeLayoutIds : SelectableListActivity.ResourceIds {
        override fun getCheckBoxResId(): Int =
            R.id.employee_checkbox

        override fun getItemLayoutResId(): Int =
            R.layout.employee_list_item

        override fun getListViewResId(): Int =
            R.id.employee_list

        override fun getLayoutResId(): Int =
            R.layout.employee_list

        override fun getTextViewResId(): Int =
            R.id.employee_name
    }

    companion object
}
