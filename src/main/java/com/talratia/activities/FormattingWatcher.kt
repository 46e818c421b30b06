package com.talratia.activities

import android.text.Editable

/**
 * Rewrites the text with [CheckIn.stripDisallowed] when it needs it; otherwise notifies the wrapped field.
 */
class FormattingWatcher(wrapper: CheckIn.FormFieldWrapper) : CheckIn.SimpleTextWatcher() {
    override fun afterTextChanged(editable: Editable) {
        val source: String = editable.toString()
        if (CheckIn.hasInvalidChars(source)) {
            val stripped: String = CheckIn.stripDisallowed(editable.toString())
            editable.replace(0, editable.length, stripped)
        } else {
            mWrapper.notifyChanged()
        }
    }

    private val mWrapper: CheckIn.FormFieldWrapper = wrapper
}
