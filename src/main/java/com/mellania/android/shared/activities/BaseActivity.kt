/*
 * Gives each screen one enabled flag that gates touch input and back navigation, a reusable
 * network error dialog, and delayed and repeating polling work. onResume creates the Handler and
 * enables the buttons. onPause removes all pending callbacks and drops the Handler, so anything
 * posted while paused is discarded. PollingTask subclasses poll through doPoll, get each reply
 * through one shared callback and reschedule on that Handler, so polling stops on pause until
 * something schedules it again.
 */
package com.mellania.android.shared.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

import async.ApiResponse
import async.ResponseCallback
import callbacks.CallStackLogger

import com.mellania.android.shared.R

import java.util.regex.Pattern

abstract class BaseActivity: AppCompatActivity() {
    companion object BaseActivityCompanion {
        /**
         * Repeat delay in milliseconds that PollingTask uses when getNextDelay(-1) returns
         * anything other than -1.
         */
        @JvmStatic
        protected val defaultDelay: Long = 30000

        private val callbackPattern: Pattern = Pattern.compile(
            "\\A[(?:onSuccess)(?:onFailure)]+\\(+['\"]+(.*)['\"]+\\)+\\z",
            Pattern.CASE_INSENSITIVE)

        /**
         * Writes nothing unless the asyncException tag is loggable at ERROR. The message is the
         * toString of error, with e attached, and the recorded stack is printed only when it has
         * entries.
         */
        fun logAsyncException (e: Throwable?, callingStack: List<*>, error: Any?) {
            if (Log.isLoggable("asyncException", Log.ERROR)) {
                Log.e("asyncException", (error).toString(), e)
                // We're not in the context of a web error so we didn't get a call stack for this. So we should
                // log our current call stack to help in diagnosing the asynchronous caller.
                if (callingStack.isNotEmpty()) {
                    Log.e("asyncException", "Calling stack:")
                    CallStackLogger.logStack("asyncException", callingStack)
                }
            }
        }
    }

    /**
     * Non-null only between onResume and onPause. While it is null, postDelayed and PollingTask
     * schedule nothing.
     */
    protected var handler: Handler ?= null  // handler for delayed operations
        private set
    private var buttonsEnabled = false
    /**
     * Cleared by the dialog's OK button or by cancelling the dialog, so repeated errors do not
     * stack dialogs.
     */
    private var errorDialogShowing = false
    private var errorDialog: AlertDialog.Builder ?= null
    private val showErrorRunnable = Runnable {
        showErrorDialog()
    }

    protected fun buildErrorDialog() {
        val alertBuilder = AlertDialog.Builder(this@BaseActivity)
        alertBuilder.setTitle("Error")
        alertBuilder.setMessage("The request could not be completed; the network is not available.")
        alertBuilder.setNegativeButton("OK") { _, _ -> errorDialogShowing = false }
        alertBuilder.setOnCancelListener { errorDialogShowing = false }
        errorDialog = alertBuilder
    }

    ///
    /// button highlighting
    ///

    fun isButtonsEnabled(): Boolean {
        return buttonsEnabled
    }
    open fun setButtonsEnabled(isEnabled: Boolean) {
        if (isEnabled != buttonsEnabled) {
            buttonsEnabled = isEnabled
            if (isEnabled) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                // Blocks every touch on the whole window, not only on the two buttons.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            backButton.isEnabled = isEnabled
            actionButton.isEnabled = isEnabled
        }
    }
    /**
     * Looked up on each access, so the current layout must contain this id. The same holds for
     * actionButton and titleView.
     */
    protected val backButton: Button get () {
        return findViewById<Button>(R.id.backButton)
    }
    protected val actionButton: Button get () {
        return findViewById<Button>(R.id.actionButton)
    }
    protected val titleView: TextView get () {
        return findViewById<TextView>(R.id.titleView)
    }

    fun getStringExtra (name: String?): String? {
        return intent.extras?.getString(name)
    }

    /**
     * A missing extra, or any exception while reading the extras, yields defaultText.
     */
    fun getStringExtraOrDefault(name: String?, defaultText: String) : String {
        try {
            return getStringExtra (name) ?: defaultText
        }
        catch (e: Exception) {
        }

        return defaultText
    }

    fun showErrorDialog() {
        // The first call builds the dialog and shows it without checking the flag. Later calls
        // return early while a dialog is still showing.
        if (errorDialog == null) {
            buildErrorDialog()
        }
        else if (errorDialogShowing) {
            return
        }
        errorDialogShowing = true
        errorDialog!!.show()
    }

    /**
     * Dismiss the keyboard.
     * @param view     Any visible view that is on the screen now.  Can be your button, or any other widget.
     */
    open fun dismissKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun setTitle (title: CharSequence) {
        titleView.text = title
        super.setTitle (title)
    }
    /**
     * Calls the framework back handling directly, which bypasses the buttonsEnabled check in
     * onBackPressed.
     */
    fun goBack(unused: View?) {
        super.onBackPressed()
    }
    override fun onBackPressed() {
        if (buttonsEnabled) {
            super.onBackPressed()
        }
    }
    open fun goNext(unused: View?) {

    }

    ///
    /// Activity lifecycle
    ///
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        handler = Handler()
        setButtonsEnabled(true)
    }

    override fun onPause() {
        if (handler != null) {
            // A null token removes every pending runnable, including scheduled PollingTask runs.
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
        super.onPause()
    }

    protected fun postDelayed(r: Runnable?, delayMillis: Long) {
        if (handler != null) {
            handler!!.postDelayed(r!!, delayMillis)
        }
    }

    protected fun enableViewOnUiThread(view: View?) {
        runOnUiThread {
            view?.isEnabled = true
        }
    }

    protected fun showToastOnUiThread(text: CharSequence?) {
        runOnUiThread {
            Toast.makeText(this@BaseActivity, text, Toast.LENGTH_LONG).show()
        }
    }

    ///
    ///  Polling task runnable
    ///
    abstract inner class PollingTask: Runnable {
        /**
         * True from a successful scheduleAfter until run starts or cancel is called, so
         * scheduleIfIdle does not queue a second copy.
         */
        private var scheduled = false

        protected abstract fun onResultReceived(result: Any?, delay: Long, repeatRunnable: Runnable)
        protected abstract fun doPoll(callback: ResponseCallback)
        abstract fun getNextDelay(delay: Long): Long
        /**
         * Returning true claims the error, which skips both the log entry and the automatic
         * reschedule.
         */
        protected open fun handleError(error: Throwable?, delay: Long): Boolean {
            // custom error handling
            return false
        }

        fun scheduleAfter(delay: Long) {
            this@BaseActivity.postDelayed(this, delay)
            // Counts as scheduled only if a Handler accepted the post, so a task scheduled while
            // paused stays idle.
            scheduled = this@BaseActivity.handler != null
        }

        fun scheduleIfIdle (delay: Long) {
            if (!scheduled)
                scheduleAfter (getNextDelay(delay))
        }

        fun cancel () {
            if (scheduled)
                this@BaseActivity.handler?.removeCallbacks(this)

            scheduled = false
        }

        private val repeatRunnable = Runnable  {
            // Example: if getNextDelay(-1) returns -1, this calls scheduleIfIdle(5000), which
            // posts after getNextDelay(5000). Any other reply leads to a post after
            // getNextDelay(30000).
            val delay = getNextDelay(-1)
            scheduleIfIdle(if (delay == -1L) 5000L else defaultDelay)
        }

        private val resultCallback = ResponseCallback { response: ApiResponse? ->
            if (response != null && !response.isError) { // no error
                // On success the subclass decides whether to repeat by using repeatRunnable. Here
                // the tag must be a non-null Long.
                onResultReceived (response.data, response.tag as Long, repeatRunnable)
            }
            // else error
            else {
                // A null response or a missing tag gives a delay of 0.
                val delta: Long = response?.tag as Long? ?: 0

                if (!handleError (response?.error, delta)) {
                    val stack = response?.request ?: emptyList<Any>()
                    // The request list serves as the call stack, and the tag is logged as the
                    // error message.
                    BaseActivity.logAsyncException(response?.error, stack, response?.tag)
                    // Unhandled errors go through repeatRunnable on the UI thread to schedule the
                    // next poll.
                    runOnUiThread (repeatRunnable)
                }
            }
        }

        override fun run() {
            // Cleared first so that the result callback can schedule the next run.
            scheduled = false
            doPoll (resultCallback)
        }
    }
}
