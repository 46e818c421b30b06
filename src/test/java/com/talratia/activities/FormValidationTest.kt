/*
 * Checks the validation of CheckIn's form, one field type at a time. Before each test, openForm
 * gives store 101 a custom nine-field form, loads the branding the form uses and launches CheckIn.
 * The field, text and type helpers find a form field by name, type into its edit box, and read
 * back both the stored text and isValid(). That text can differ from what was typed, because
 * fields filter or format their input. fillValid makes every required field valid, so the guests
 * test can watch only the fields that its stepper adds.
 */
package com.talratia.activities

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.widgets.DatePickerEditText
import com.talratia.AppDriver
import com.talratia.R
import com.talratia.StandInServer
import com.talratia.activities.CheckInScreens.launch
import com.talratia.activities.CheckInScreens.loadBranding
import com.talratia.activities.CheckInScreens.next
import com.talratia.activities.CheckInScreens.openStore
import com.talratia.activities.CheckInScreens.submit
import com.talratia.activities.CheckInScreens.tapSubmit
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/** The validation rules of each type of CheckIn's form field, on a store with its own form. */
@RunWith(RobolectricTestRunner::class)
class FormValidationTest {
    @get:Rule
    val server = StandInServer()
    /**
     * Set in openForm before every test.
     */
    private lateinit var checkIn: CheckIn

    @Before
    fun openForm() {
        // openStore returns the same Store object it puts in app.store, so these changes reach the
        // CheckIn launched below.
        openStore(101).apply {
            useCustomFields = true
            // Each field's formField gives its type and limits. The date range runs from PT0S to
            // P1M, meaning today to one month ahead. The checkbox's "c" list and the sms number's
            // "k" value share "sms", which ties the number field to the checkbox.
            setRawFormFields(JSONArray("""[
                {"displayOrder": 1, "displayType": 0, "name": "name", "formField": {"type": "name", "label": "Name", "required": true, "minLength": 2, "maxLength": 20}},
                {"displayOrder": 2, "displayType": 0, "name": "mobile", "formField": {"type": "phone", "label": "Mobile", "required": true, "minLength": 10, "maxLength": 10}},
                {"displayOrder": 3, "displayType": 0, "name": "pin", "formField": {"type": "digits", "label": "PIN", "required": true, "minLength": 4, "maxLength": 4}},
                {"displayOrder": 4, "displayType": 0, "name": "email", "formField": {"type": "email", "label": "Email", "required": true}},
                {"displayOrder": 5, "displayType": 0, "name": "visitDate", "formField": {"type": "date", "label": "Visit", "required": true, "minValue": "PT0S", "maxValue": "P1M"}},
                {"displayOrder": 6, "displayType": 0, "name": "guests", "formField": {"type": "number", "label": "Guests", "required": false, "minValue": "1", "maxValue": "3"}},
                {"displayOrder": 7, "displayType": 0, "name": "service", "formField": {"type": "select", "label": "Service", "required": true, "typeInfo": "{\"o\": [\"Cut\", \"Colour\"]}"}},
                {"displayOrder": 8, "displayType": 0, "name": "texts", "formField": {"type": "checkbox", "label": "Text me", "required": true, "typeInfo": "{\"c\": [\"sms\"]}"}},
                {"displayOrder": 9, "displayType": 0, "name": "smsNumber", "formField": {"type": "text", "label": "Text to", "required": true, "typeInfo": "{\"k\": \"sms\"}"}}]"""))
        }
        // Loaded before launch because the form takes its colours from the branding.
        loadBranding()
        checkIn = launch<CheckIn>()
    }


    /**
     * first() throws if no field has that name, so a mistyped name fails loudly.
     */
    private fun field(name: String) = checkIn.formFields.first { it.getFormField().name == name }

    /**
     * The !! throws for fields without an edit box, such as select or checkbox, so this is used
     * only for text-like fields.
     */
    private fun text(name: String) = field(name).getEditText()!!

    /** Types [value] into the field and answers whether the field then holds, and whether it is valid. */
    private fun type(name: String, value: String): Pair<String, Boolean> {
        text(name).setText(value)
        // Reading the text back shows any filtering, for example "1-23" becoming "123".
        return text(name).text.toString() to field(name).isValid()
    }

    /**
     * The date is truncated to the start of the day, matching what the date field stores.
     */
    private fun daysFromToday(days: Int): Date =
        DatePickerEditText.dateHelper.truncateToDay(Calendar.getInstance().apply { add(Calendar.DATE, days) }.time)

    private fun fillValid() {
        type("name", "Ana")
        type("mobile", "5125550101")
        type("pin", "1234")
        type("email", "ana@example.com")
        (text("visitDate") as DatePickerEditText).setDate(Date())
        // Position 1 is picked because selectNeedsAChoice shows the initial selection is invalid.
        field("service").getInputView()!!.let { (it as Spinner).setSelection(1) }
        (field("texts").getInputView() as CheckBox).performClick()
        type("smsNumber", "512 555 0101")
        // Lets the looper run for about half a second with an always-false condition, so work
        // posted by these inputs finishes first.
        AppDriver.runUntil(500) { false }
    }

    @Test
    fun nameKeepsLettersDigitsDotsApostrophesAndSpacesWithinItsLength() {
        // '#' and '!' are dropped; the remaining 10 characters fall within the 2 to 20 limit.
        assertEquals("O'Neil Jr." to true, type("name", "O'Neil# Jr.!"))
        // A single character is below minLength 2.
        assertEquals("A" to false, type("name", "A"))
        assertEquals("" to false, type("name", ""))
    }

    @Test
    fun phoneIsFormattedAndNeedsItsTenDigits() {
        assertEquals("(512) 555-0101" to true, type("mobile", "5125550101"))
        // Eight digits are formatted as far as they go, but ten are required.
        assertEquals("(512) 555-01" to false, type("mobile", "51255501"))
    }

    @Test
    fun digitsDropEverythingElseAndNeedTheirLength() {
        // The dash is dropped, leaving 3 digits where 4 are needed.
        assertEquals("123" to false, type("pin", "1-23"))
        assertEquals("1234" to true, type("pin", "1234"))
    }

    @Test
    fun emailNeedsAUserAndADottedDomain() {
        assertFalse(type("email", "ana@example").second)
        assertFalse(type("email", "example.com").second)
        assertTrue(type("email", "ana@example.com").second)
    }

    @Test
    fun dateMustLieWithinItsRange() {
        val date = text("visitDate") as DatePickerEditText
        // A date long before today falls below the PT0S minimum.
        date.setText("Jan 1, 2000")
        assertFalse(field("visitDate").isValid())
        date.setDate(daysFromToday(60))
        // A date 60 days ahead is clamped to one month from the start of today, the P1M maximum.
        assertEquals(daysFromToday(0).let { Calendar.getInstance().apply { time = it; add(Calendar.MONTH, 1) }.time }, date.getDate())
        assertTrue(field("visitDate").isValid())
    }

    @Test
    fun guestsStepperStaysInRangeAndItsGuestsNamesMustBeFilledIn() {
        fillValid()
        val guests = field("guests").getContainer()
        val value = guests.findViewById<TextView>(R.id.stepperValue)
        val plus = guests.findViewById<View>(R.id.stepperPlus)
        // The stepper's circle takes the branding's colour
        val circle = (plus.background.current as LayerDrawable).getDrawable(0) as GradientDrawable
        // Layer 0 of the plus button's background is the circle, tinted with the branding's
        // primary colour.
        assertEquals(checkIn.branding.statusBranding!!.primaryOrCheckIn, circle.color!!.defaultColor)
        // and is washed out only while the stepper is disabled
        fun washAlpha() = (plus.background.current as LayerDrawable).let { it.getDrawable(it.numberOfLayers - 1).current.alpha }
        // The top layer is a wash: transparent (alpha 0) while enabled and opaque (255) while
        // disabled.
        assertEquals(0, washAlpha())
        field("guests").setEnabledState(false)
        assertEquals(255, washAlpha())
        field("guests").setEnabledState(true)
        // Four taps cannot go past maxValue 3, and four taps on minus stop at minValue 1.
        repeat(4) { plus.performClick() }
        assertEquals("3", value.text.toString())
        repeat(4) { guests.findViewById<View>(R.id.stepperMinus).performClick() }
        assertEquals("1", value.text.toString())
        // Going to 2 guests adds the second guest's name fields to the end of the form.
        plus.performClick()
        assertEquals(listOf("name2", "lastName2"), checkIn.formFields.takeLast(2).map { it.getFormField().name })

        // The new guest's empty names are marked and keep the check-in from going on
        assertTrue(submit(checkIn).isEnabled)
        tapSubmit(checkIn)
        // Drawable instances differ, so backgrounds are compared through their constantState.
        val error = ContextCompat.getDrawable(checkIn, R.drawable.field_background_error)!!.constantState
        assertEquals(listOf(error, error), checkIn.formFields.takeLast(2).map { it.getEditText()!!.background.constantState })
        // Focus moves to the first invalid field.
        assertTrue(checkIn.formFields.takeLast(2)[0].getEditText()!!.hasFocus())
        // No activity was started, so the check-in did not go on.
        assertNull(shadowOf(checkIn).nextStartedActivity)

        checkIn.formFields.takeLast(2).forEach { it.getEditText()!!.setText("Ben") }
        tapSubmit(checkIn)
        assertEquals(SelectEmployee::class.java.name, next(checkIn)!!.component!!.className)
    }

    @Test
    fun selectNeedsAChoice() {
        val spinner = field("service").getInputView() as Spinner
        // The initial selection counts as no choice.
        assertFalse(field("service").isValid())
        spinner.setSelection(2)
        assertTrue(field("service").isValid())
    }

    @Test
    fun checkboxMustBeCheckedAndEnablesItsFields() {
        assertFalse(field("texts").isValid())
        assertFalse(text("smsNumber").isEnabled)
        // While its checkbox is off, the required sms number is disabled and still counts as
        // valid.
        assertTrue(field("smsNumber").isValid())
        (field("texts").getInputView() as CheckBox).performClick()
        assertTrue(field("texts").isValid())
        assertTrue(text("smsNumber").isEnabled)
        // Once enabled, the empty number becomes invalid.
        assertFalse(field("smsNumber").isValid())
    }
}
