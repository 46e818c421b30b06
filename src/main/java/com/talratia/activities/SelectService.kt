package com.talratia.activities

import com.talratia.R
import app.branding.Booking
import app.branding.Product
import util.ChangeListener
import util.SelectionSet

/**
 * Check-in step that lists the services (products) offered by the employee chosen in
 * [SelectEmployee]; with no employee or no product restriction all services are shown.
 *
 * When the session works with dates, the chosen services lead to loading appointment times.
 */
class SelectService : SelectableListActivity() {

    private var selectedService: Booking? = null

    private var allServices: MutableList<Product> = ArrayList()

    private var visibleServices: MutableList<Product> = ArrayList()

    private var selectedSet: MutableSet<Product> = HashSet()

    private val refreshCallback = ChangeListener {
        val employee = selectedService
        if ((employee?.id ?: 0L) >= 0L) {
            reloadVisibleServices()
        }
        updateWaitTime()
    }

    override fun updateWaitTime() {
        val employee = selectedService
        val session = session
        if (session != null && session.hasDate() || employee == null || employee.id <= 0) {
            super.updateWaitTime()
        } else {
            updateForEmployee(employee)
        }
        refreshSelection()
    }

    override fun proceedCheckIn() {
        nciApp.setSelectedProducts(selectedItems.toSet() as Set<Product>)
        val session = session
        if (session == null || !session.hasDate()) {
            super.proceedCheckIn()
        } else {
            val selectedProductIds: MutableList<Long> = ArrayList(selectedItems.size)
            for (product in selectedItems) {
                if (product != null) {
                    selectedProductIds.add(product.id)
                }
            }
            loadAppointmentTimes(selectedService?.id, selectedProductIds)
        }
    }

    override fun loadItems(): List<*> {
        val employee = nciApp.getRequestedEmployee()
        selectedService = employee
        val session = session
        allServices =
            session?.getProducts()?.toMutableList() ?: ArrayList()
        if (employee == null || employee.id < 0) {
            visibleServices = allServices
        } else {
            visibleServices = ArrayList()
            reloadVisibleServices()
        }
        return visibleServices
    }

    override fun loadSelectedItems(): Set<*> {
        val previous = nciApp.getSelectedProducts()
        val serviceOptions = branding.serviceOptions
        if (serviceOptions == null || !serviceOptions.allowsMultiple()) {
            val selection: MutableSet<Product> = SelectionSet(1)
            selection.addAll(previous)
            setSelectedServices(selection)
        }
        return selectedSet
    }

    @get:Override
    override val resourceIds: SelectableListActivity.ResourceIds
        get() = ServiceLayoutIds()

    override fun saveSelection(selected: Set<Product?>) {
        nciApp.setSelectedProducts(selected)
    }

    override fun initViews() {
        val brand = branding.getServiceTitle()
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
        val employee = selectedService
        var allowedIds: List<Long>
        allowedIds = employee?.getProductIds() ?: ArrayList()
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

    override fun onPause() {
        val session = session
        session?.removeProductListener(refreshCallback)
        selectedService?.removeListener(refreshCallback)
        session?.removeHoursListener(refreshCallback)
        session?.removeWaitTimeListener(refreshCallback)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val session = session
        session?.addProductListener(refreshCallback)
        selectedService?.addListener(refreshCallback)
        session?.addHoursListener(refreshCallback)
        session?.addWaitTimeListener(refreshCallback)
        refreshCallback.onChange()
    }

    @get:Override
    override val statusText: String
        get() = branding.getServiceTitle() ?: ""

    @get:Override
    override val completedCount: Int
        get() {
            val steps = stepCount
            val session = session
            return steps - (if (session != null && session.hasDate()) 1 else 0)
        }

    override fun getLogTag(): String {
        return "SelectService"
    }

    /**
     * Layout and view ids of the service list.
     */
    private class ServiceLayoutIds : SelectableListActivity.ResourceIds {
        @get:Override
        override val itemLayoutResId: Int
            get() = R.layout.service_list_item

        @get:Override
        override val listViewResId: Int
            get() = R.id.service_list

        @get:Override
        override val layoutResId: Int
            get() = R.layout.service_list

        @get:Override
        override val textViewResId: Int
            get() = R.id.service_name

        @get:Override
        override val checkBoxResId: Int
            get() = R.id.employee_checkbox
    }

    companion object
}
