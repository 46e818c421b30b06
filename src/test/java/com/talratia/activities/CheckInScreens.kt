package com.talratia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.branding.Store
import app.branding.StoreParser
import com.google.android.gms.maps.model.LatLng
import com.talratia.AppDriver
import com.talratia.NCIApp
import com.talratia.R
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the check-in screens against the server stand-in, as a guest would. */
object CheckInScreens {
    val app: NCIApp get() = RuntimeEnvironment.getApplication() as NCIApp

    /** Searches the stores through the app's client, as the locator does, and makes the store of [id] the session's. */
    fun openStore(id: Long): Store {
        var stores: List<Store>? = null
        app.createServerService().getStores(LatLng(30.27, -97.74), null, null, null, { stores = StoreParser().parse(it.data as JSONArray) }, null)
        AppDriver.runUntil { stores != null }
        // first throws if no store has that id.
        return stores!!.first { it.id == id }.also { app.store = it }
    }

    /** Loads the branding info map from the server, as the start does. */
    fun loadBranding() {
        app.fetchInfoMap(app.createServerService())
        AppDriver.runUntil { app.hasFetchedInfo() }
    }

    /**
     * reified, so the activity class is known at the call.
     */
    inline fun <reified T : Activity> launch(extras: Intent.() -> Unit = {}): T =
        AppDriver.launch(Intent(app, T::class.java).apply(extras))

    /** The form's text boxes, in order. */
    fun fields(a: Activity): List<EditText> {
        val found = ArrayList<EditText>()
        fun walk(v: View) {
            if (v is EditText) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Walks depth-first from formTable, so the boxes come in layout order.
        walk(a.findViewById(R.id.formTable))
        return found
    }

    fun submit(a: Activity): Button = a.findViewById(R.id.show_preference_button)

    /** Taps the check-in button, going on when CheckIn warns that the store closes within 30 minutes. */
    fun tapSubmit(a: Activity) {
        submit(a).performClick()
        // The latest dialog may be left over from earlier. It is confirmed only while it is still
        // showing with its positive button shown.
        val warning = ShadowDialog.getLatestDialog()
        val goOn = (warning as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
        if (goOn?.isShown == true && warning.isShowing) goOn.performClick()
    }

    /** The screen's list, once laid out. */
    private fun list(a: Activity): ListView =
        listOf(R.id.employee_list, R.id.service_list, R.id.list).firstNotNullOf { a.findViewById<ListView?>(it) }
            .also { l -> AppDriver.runUntil(2000) { l.childCount > 0 } }

    /**
     * A ListView's children are its laid-out rows, so index counts on-screen rows.
     */
    fun row(a: Activity, index: Int): View = list(a).getChildAt(index)

    fun rowTexts(a: Activity, textId: Int): List<String> =
        list(a).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(textId).text.toString() } }

    /** The next screen the activity opens, once it does. */
    fun next(a: Activity): Intent? {
        // Returns null if nothing starts within 15 s.
        AppDriver.runUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
}
