package com.mellania.android.shared.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that lets a listener see keys before the input method does (the back key that would
 * otherwise only close the keyboard, for example).
 */
class ICSEditText : AppCompatEditText {
    fun interface KeyPreImeListener {
        /** Returns true when the key was handled. */
        fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean
    }

    private var keyPreImeListener: KeyPreImeListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setKeyPreImeListener(listener: KeyPreImeListener?) {
        keyPreImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        return keyPreImeListener?.onKeyPreIme(keyCode, event) == true || super.onKeyPreIme(keyCode, event)
    }
}
