package com.talratia.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talratia.R
import app.branding.Booking
import app.branding.ConfigUtils
import util.ChangeListener
import util.SelectionSet

/**
 * Check-in step that lists the session's employees, led by a no-preference entry,
 * and lets the user pick one before going on to [SelectService].
 *
 * Each row shows the employee's next time when the session works with dates,
 * otherwise a wait-time range such as "5-10 mins" or "N/A".
 */
class SelectEmployee : SelectableListActivity() {

    private val refreshCallback = ChangeListener { updateWaitTime() }

    override fun updateWaitTime() {
        super.updateWaitTime()
        refreshSelection()
    }

    override fun proceedCheckIn() {
        if (selectedItems.isNotEmpty()) {
            saveSelection(selectedItems)
            val intent = Intent(this, SelectService::class.java)
            startActivityForResult(intent, 1)
            refreshViews()
        }
    }

    override fun onItemBound(view: View?, item: Any?) {
        bindRowText(view, item as Booking?)
    }

    override fun loadItems(): List<*> {
        val session = session
        var employees: List<Booking> = session?.getEmployees() ?: ArrayList()
        return EmployeeList(employees)
    }

    override fun loadSelectedItems(): Set<*> {
        val selection: MutableSet<Booking> = SelectionSet(1)
        val previouslySelected = nciApp.getRequestedEmployee()
        if (previouslySelected != null) {
            selection.add(previouslySelected)
        }
        return selection
    }

    @get:Override
    override val resourceIds: SelectableListActivity.ResourceIds
        get() = EmployeeLayoutIds()

    override fun saveSelection(selected: Set<Booking?>) {
        nciApp.setRequestedEmployee(if (selected.isEmpty()) null else selected.iterator().next())
    }

    override fun initViews() {
        val advice = branding.getEmployeeTitle()
        if (advice != null) {
            setTextViewText(R.id.header_text, advice)
            setFooterWeight(true)
        } else {
            setTextViewText(R.id.header_text, getString(R.string.employee_list_header_text))
            val session = session
            setTextViewText(
                R.id.footer_text,
                getString(if (session?.hasDate() ?: false) R.string.employee_list_footer_date_text else R.string.employee_list_footer_text)
            )
            setFooterWeight(false)
        }
    }

    protected fun bindRowText(view: View?, employee: Booking?) {
        val rangeLabel = view?.findViewById<View>(R.id.employee_range) as TextView
        val session = session
        if (session != null && session.hasDate() && employee != null ) {
            val when_: java.util.Date = if (employee.id > 0) employee.nextAppointment else session.getDate()
            rangeLabel.text = ConfigUtils.formatDate(when_)
        } else if (employee != null) {
            val minutes = session?.getWaitTimeFor(employee.id) ?: -1
            rangeLabel.text = formatRangeLabel(minutes)
        }
    }

    private fun formatRangeLabel(minutes: Int): String {
        if (minutes < 0) {
            return "N/A"
        }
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
        session?.removeEmployeeListener(refreshCallback)
        session?.removeHoursListener(refreshCallback)
        session?.removeWaitTimeListener(refreshCallback)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val session = session
        session?.addEmployeeListener(refreshCallback)
        session?.addHoursListener(refreshCallback)
        session?.addWaitTimeListener(refreshCallback)
        refreshCallback.onChange()
    }

    @get:Override
    override val statusText: String
        get() = branding.getEmployeeTitle() ?: ""

    @get:Override
    override val completedCount: Int
        get() = 2

    override fun getLogTag(): String {
        return "SelectEmployee"
    }

    /**
     * List that puts the no-preference entry at position 0, followed by the given employees.
     */
    class EmployeeList(private val list: List<Booking>) : java.util.AbstractList<Booking?>() {
        override val size: Int = list.size + 1

        override operator fun get(index: Int): Booking {
            if (index == 0) {
                return Booking.FACTORY.anyEmployee()
            }
            return list.get(index - 1)
        }
    }

    /**
     * Layout and view ids of the employee list.
     */
    private class EmployeeLayoutIds : SelectableListActivity.ResourceIds {
        @get:Override
        override val checkBoxResId: Int
            get() = R.id.employee_checkbox

        @get:Override
        override val itemLayoutResId: Int
            get() = R.layout.employee_list_item

        @get:Override
        override val listViewResId: Int
            get() = R.id.employee_list

        @get:Override
        override val layoutResId: Int
            get() = R.layout.employee_list

        @get:Override
        override val textViewResId: Int
            get() = R.id.employee_name
    }

    companion object
}
