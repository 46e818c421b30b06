/*
 * Adds store branding to the base activity. On create it takes the application's store as the
 * session, and on each resume it recolours and translates the back and action buttons using the
 * branding looked up for that session. It also shows a near full-screen location disclosure
 * dialog. The user's answer either records a background-location refusal on the guest or launches
 * the system permission request. setContentView fills in the title and the back button text as
 * soon as the layout is inflated.
 */
package com.talratia.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts

import app.branding.ConfigUtils
import app.branding.LocalizedStrings
import app.branding.Store
import app.widgets.LocationPermissionDialog

import com.talratia.NCIApp
import com.talratia.R
import com.mellania.android.shared.activities.BaseActivity

abstract class BrandedActivity: BaseActivity() {
    protected var session: Store? = null
        private set

    ///
    /// permission request interface
    ///
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { /* the screen stays open, whatever the answer */ }

    /**
     * Uses the launcher registered as a field during construction, before the activity starts, as
     * the activity result API requires. The user's answer is ignored.
     */
    private fun requestBackgroundLocation() {
        permissionLauncher.launch(arrayOf(
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ))
    }

    fun didTapProminentDisclosureIndicator (declined: Boolean) {
        if (declined) {
            // Only a refusal is stored and persisted through saveGuest; acceptance leaves the flag
            // unchanged.
            nciApp.guest.isBackgroundDenied = declined
            nciApp.saveGuest()
        }
        else {
            requestBackgroundLocation()
        }
    }

    ///
    /// utils
    ///
    val nciApp: NCIApp get () {
        return this.application as NCIApp
    }
    open val branding: LocalizedStrings get () {
        // Recomputed on each access from the current session, which is null until onCreate has
        // run.
        return nciApp.getStoreInfo(session)
    }
    protected fun setTextResource (id: Int, textRes: Int) {
        val view = findViewById<TextView>(id)
        view.setText(textRes)
    }
    protected fun setTextViewText (id: Int, text: CharSequence) {
        val view = findViewById<TextView>(id)
        view.text = text
    }
    protected fun showFullScreenDialog() {
        val alertDialogBuilder =
            LocationPermissionDialog(this)
            {
                didTapProminentDisclosureIndicator(it)
            }
        val displaymetrics = this.resources.displayMetrics
        // Example: a 1080 by 2400 px screen gives a 1026 by 2280 px dialog.
        val width = (displaymetrics.widthPixels  * .95).toInt()
        val height = (displaymetrics.heightPixels  * .95).toInt()
        alertDialogBuilder.show()
        // Sized after show(), once the dialog's window is displayed. The transparent background
        // leaves the dialog's own layout to define its visible shape.
        alertDialogBuilder.getWindow()?.setLayout (width, height)
        alertDialogBuilder.getWindow()?.setBackgroundDrawable (ColorDrawable (Color.TRANSPARENT))
    }

    ///
    /// activity lifecycle
    ///

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = nciApp.store
    }

    override fun onResume() {
        super.onResume()

        // Falls back to Color.BLUE when the branding has no status colours or no primary colour.
        val color = branding.statusBranding?.primaryOrCheckIn ?: Color.BLUE // default blue color when invalid

        val colorStateList = ConfigUtils.colorStateList(color)
        backButton.setTextColor(colorStateList)
        // Translates whatever text the button currently shows, and does so on every resume.
        backButton.text = branding.translate(backButton.text.toString())
        actionButton.setTextColor(colorStateList)
        actionButton.text = branding.translate(actionButton.text.toString())

        // One dp converted to pixels and truncated, so a density of 2.75 gives 2.
        val strokeWidth: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1F, resources.displayMetrics
        ).toInt()

        /* Change the stroke color of the background drawable in our button to match color
           passed in the branding. */
        val constants = (actionButton.background as StateListDrawable).constantState as? DrawableContainer.DrawableContainerState
        // The action button's background must be a StateListDrawable or the cast throws. Each
        // GradientDrawable state gets the brand stroke, and other states are left alone.
        val children = constants?.children
        for (index in children?.indices ?: IntRange.EMPTY) {
            (children?.get(index) as? GradientDrawable)?.setStroke(strokeWidth, color)
        }
    }

    open fun onPoweredByClick(unused: View?) {
        startActivity(Intent(this, LicensePreview::class.java))
    }

    override fun setContentView (id: Int) {
        super.setContentView (id)

        // Runs after inflation, because titleView and backButton only exist once the layout is
        // set.
        titleView.text = title
        val defaultText: String = getString (R.string.back)

        // The intent extra BackButtonTextKey overrides the default back label.
        backButton.text = getStringExtraOrDefault ("BackButtonTextKey", defaultText)
    }
}
