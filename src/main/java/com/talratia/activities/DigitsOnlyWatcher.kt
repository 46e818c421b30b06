package com.talratia.activities

import android.text.Editable

/**
 * Strips every non-digit from the text; once only digits are left, notifies the wrapped field.
 */
class DigitsOnlyWatcher(wrapper: CheckIn.FormFieldWrapper) : CheckIn.SimpleTextWatcher() {
    override fun afterTextChanged(editable: Editable) {
        val candidate = editable.toString()
        val digitsOnly: String = editable.toString().replace(Regex("[^0-9]"), "")

        if (candidate != digitsOnly) {
            editable.replace(0, editable.length, digitsOnly)
        } else {
            mWrapper.notifyChanged()
        }
    }

    private val mWrapper: CheckIn.FormFieldWrapper = wrapper
}
