/*
 * Lists the session's services, narrowed to the products of the requested employee, and saves the
 * picked ones to nciApp. loadItems reads the employee and fills the full and visible lists.
 * loadSelectedItems restores earlier picks. From onResume to onPause, refreshCallback listens to
 * the session's products, the employee and wait times, and rebuilds the visible list and the wait
 * time on each change. proceedCheckIn stores the selection and then either continues the normal
 * way or, when the session has dates, loads appointment times for the employee and the product
 * ids.
 */
package com.talratia.activities

import com.talratia.R
import app.branding.Booking
import app.branding.Product
import observable.ChangeListener
import util.SelectionSet

/**
 * Check-in step that lists the services (products) offered by the employee chosen in
 * [SelectEmployee]; with no employee or no product restriction all services are shown.
 *
 * When the session works with dates, the chosen services lead to loading appointment times.
 */
class SelectService : SelectableListActivity() {

    /**
     * Set from nciApp.requestedEmployee in loadItems. Null or a negative id means no filtering.
     */
    private var selectedEmployee: Booking? = null

    private var allServices: MutableList<Product> = ArrayList()

    /**
     * Mutated in place by reloadVisibleServices through clear and add, so the list object returned
     * by loadItems reflects each reload.
     */
    private var visibleServices: MutableList<Product> = ArrayList()

    /**
     * Returned by loadSelectedItems. In single-select mode it is replaced by a SelectionSet built
     * with 1.
     */
    private var selectedSet: MutableSet<Product> = HashSet()

    private val refreshCallback = ChangeListener {
        val employee = selectedEmployee
        // A null employee counts as id 0 and still reloads. Only a negative id, such as -1, skips
        // the reload, and the wait time is updated either way.
        if ((employee?.id ?: 0L) >= 0L) {
            reloadVisibleServices()
        }
        updateWaitTime()
    }

    override fun updateWaitTime() {
        val employee = selectedEmployee
        val session = session
        // && binds tighter than ||. The base wait time is used when the session has dates, there
        // is no employee or the id is 0 or below. Otherwise the per-employee time is used.
        if (session != null && session.hasDate || employee == null || employee.id <= 0) {
            super.updateWaitTime()
        } else {
            updateForEmployee(employee)
        }
        refreshSelection()
    }

    override fun proceedCheckIn() {
        // Saved before the branch, so both paths see the current selection.
        nciApp.setSelectedProducts(getSelectedItems().toSet() as Set<Product>)
        val session = session
        if (session == null || !session.hasDate) {
            super.proceedCheckIn()
        } else {
            val selectedProductIds: MutableList<Long> = ArrayList(getSelectedItems().size)
            for (product in getSelectedItems()) {
                // Null entries are skipped, so the id list can be shorter than the selection.
                if (product != null) {
                    selectedProductIds.add((product as Product).id)
                }
            }
            loadAppointmentTimes(selectedEmployee?.id, selectedProductIds)
        }
    }

    override fun loadItems(): MutableList<Any> {
        val employee = nciApp.requestedEmployee
        selectedEmployee = employee
        val session = session
        // With no session, the list is empty.
        allServices =
            (session?.getProducts()?.toMutableList() ?: ArrayList<Product>()) as MutableList<Product>
        // With no employee or a negative id, every service shows. Otherwise reloadVisibleServices
        // filters the list.
        if (employee == null || employee.id < 0) {
            visibleServices = ArrayList(allServices)
        } else {
            visibleServices = ArrayList()
            reloadVisibleServices()
        }
        return visibleServices as MutableList<Any>
    }

    override fun loadSelectedItems(): MutableSet<Any> {
        val previous = nciApp.getSelectedProducts()
        val serviceOptions = branding.statusBranding
        // Multi-select applies only when statusBranding exists and enables it. In that case
        // earlier picks are added to the existing set, which is not cleared first.
        if (serviceOptions == null || !serviceOptions.isServiceMultiSelectValue) {
            val selection: MutableSet<Product> = SelectionSet(1)
            selection.addAll(previous)
            setSelectedServices(selection)
        } else {
            selectedSet.addAll(previous)
        }
        return selectedSet as MutableSet<Any>
    }

    override fun createResourceIds(): SelectableListActivity.ResourceIds =
        ServiceLayoutIds()

    override fun saveSelection(selected: Set<Any>) {
        nciApp.setSelectedProducts(selected as Set<Product>)
    }

    override fun initViews() {
        // A branded label sets the header with footer weight true. Otherwise the default header
        // string is used with false.
        val brand = branding.serviceSelectLabel
        if (brand != null) {
            setTextViewText(R.id.header_text, brand)
            setFooterWeight(true)
        } else {
            setTextViewText(R.id.header_text, getString(R.string.service_list_header_text))
            setFooterWeight(false)
        }
    }

    protected fun reloadVisibleServices() {
        visibleServices.clear()
        val employee = selectedEmployee
        var allowedIds: List<Long>
        allowedIds = (employee?.getProductIds() ?: ArrayList<Long>()) as List<Long>
        // An employee with no product ids, or no employee, shows all services. Otherwise
        // allServices order is kept: for example, ids [1,2,3] allowed as [3,1] give [1,3].
        if (allowedIds.isEmpty()) {
            visibleServices.addAll(allServices)
        } else {
            for (product in allServices) {
                if (allowedIds.contains(product.id)) {
                    visibleServices.add(product)
                }
            }
        }
    }

    protected fun setSelectedServices(selected: MutableSet<Product>) {
        selectedSet = selected
    }

    /**
     * Removes the four registrations made in onResume, so the callback does not fire while paused.
     * selectedEmployee changes only in loadItems.
     */
    override fun onPause() {
        val session = session
        session?.removeProductListener(refreshCallback)
        selectedEmployee?.removeListener(refreshCallback)
        session?.removeEmployeeWaitTimeListener(refreshCallback)
        session?.removeWaitTimeListener(refreshCallback)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val session = session
        session?.addProductListener(refreshCallback)
        selectedEmployee?.addListener(refreshCallback)
        session?.addEmployeeWaitTimeListener(refreshCallback)
        session?.addWaitTimeListener(refreshCallback)
        // Runs once at once to catch up on any changes missed while paused.
        refreshCallback.onChanged()
    }

    override fun getStatusText(): String =
        branding.serviceSelectLabel ?: ""

    override fun getCompletedCount(): Int {
        val steps = stepCount
        val session = session
        // With dates, one step is subtracted. For example, 4 steps give 3.
        return steps - (if (session != null && session.hasDate) 1 else 0)
    }

    override fun getLogTag(): String {
        return "SelectService"
    }

    /**
     * Layout and view ids of the service list.
     */
    private class ServiceLayoutIds : SelectableListActivity.ResourceIds {
        override fun getItemLayoutResId(): Int =
            R.layout.service_list_item

        override fun getListViewResId(): Int =
            R.id.service_list

        override fun getLayoutResId(): Int =
            R.layout.service_list

        override fun getTextViewResId(): Int =
            R.id.service_name

        override fun getCheckBoxResId(): Int =
            R.id.employee_checkbox
    }

    companion object
}
