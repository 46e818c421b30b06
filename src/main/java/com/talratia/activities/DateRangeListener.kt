package com.talratia.activities

import app.widgets.DateChangeListener
import app.widgets.DatePickerEditText
import java.util.Date

/**
 * Notifies the wrapped field when the picked date range changes.
 */
class DateRangeListener(wrapper: CheckIn.FormFieldWrapper) : DateChangeListener {
    override fun onDateChanged(source: DatePickerEditText?, oldDate: Date?, newDate: Date?) {
        mWrapper.notifyChanged()
    }

    private val mWrapper: CheckIn.FormFieldWrapper = wrapper
}
