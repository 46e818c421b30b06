package com.talratia.activities

import android.text.Editable

/**
 * Notifies the wrapped field whenever its text changes.
 */
class NotifyOnTextChange(wrapper: CheckIn.FormFieldWrapper) : CheckIn.SimpleTextWatcher() {
    override fun afterTextChanged(editable: Editable) {
        mWrapper.notifyChanged()
    }

    private val mWrapper: CheckIn.FormFieldWrapper = wrapper
}
