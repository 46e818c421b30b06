package com.talratia.activities

import android.view.View
import android.widget.AdapterView

/**
 * Notifies the wrapped field when a spinner item gets selected.
 */
class SpinnerSelectionListener(wrapper: CheckIn.FormFieldWrapper) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mWrapper.notifyChanged()
    }

    private val mWrapper: CheckIn.FormFieldWrapper = wrapper
}
