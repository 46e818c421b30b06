/*
 * Builds and runs a guest check-in form whose rows are generated at runtime from a store's
 * FormField list into a TableLayout. onCreate asks FormRowBuilder to lay each field out as a
 * full-width or half-width cell, and wraps every input in a FormFieldWrapper, which reads, writes,
 * validates and enables that input by looking up views inside its own cell. The wrappers are kept
 * in formFields, and validation, value collection, saved state and label translation all walk that
 * list, while checkboxes enable or disable the fields their options name. A guests stepper adds or
 * removes generated guest-name rows while the form is live. On submit the collected values are
 * saved on the guest, and control moves to employee or service selection, to appointment loading
 * or to store info, depending on the store.
 */
package com.talratia.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talratia.R
import app.widgets.DatePickerEditText
import app.widgets.PhoneEditText
import app.branding.ConfigUtils
import app.branding.FormField
import app.branding.HtmlTemplate
import app.branding.LocalizedStrings
import app.branding.Product
import model.Proximity
import app.branding.Store
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

class CheckIn : AbstractCheckInActivity() {
    /**
     * Helpers for the text fields built in buildField. hasInvalidChars is true when any character
     * lies outside letters, digits, period, apostrophe and space, so "O'Neil Jr." passes and
     * "Ana-María" fails. stripDisallowed removes those characters, turning "Ana-María" into
     * "AnaMara". The watcher factories pick the watcher attached for each input type, and
     * buildField uses newEmailWatcher both for EMAIL and for any other plain text type.
     */
    companion object FieldValidators {
        internal fun hasInvalidChars(s: String): Boolean = !Regex("[A-Za-z0-9.' ]*").matches(s)
        internal fun stripDisallowed(s: String) = s.replace("[^A-Za-z0-9.' ]".toRegex(), "")
        internal fun newNameWatcher(field: CheckIn.FormFieldWrapper): TextWatcher {
            return FormattingWatcher(field)
        }

        internal fun newEmailWatcher(field: CheckIn.FormFieldWrapper): TextWatcher {
            return NotifyOnTextChange(field)
        }

        internal fun newDigitsWatcher(field: CheckIn.FormFieldWrapper): TextWatcher {
            return DigitsOnlyWatcher(field)
        }
    }

    /**
     * Gives empty beforeTextChanged and onTextChanged, so a subclass only has to implement
     * afterTextChanged, which stays abstract.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Lays FormFields out into the table: each TableRow holds one full-width cell or two equal
     * half cells. It also grows and shrinks the generated guest-name rows and writes the resulting
     * wrappers into the activity's formFields.
     */
    class FormRowBuilder {
        /**
         * Map a field's DisplayType to its normal or error background. JOIN_LEFT and JOIN_RIGHT
         * get the joined-edge drawables, and every other type, and null, gets the plain one.
         * validateCheckIn swaps a field between the matching entries of the two sets.
         */
        companion object DisplayTypeBackgrounds {
            fun getFieldBackground(b: FormField.DisplayType?): Int {
                return when (b) {
                    FormField.DisplayType.JOIN_LEFT -> R.drawable.field_background_join_left
                    FormField.DisplayType.JOIN_RIGHT -> R.drawable.field_background_join_right
                    else -> R.drawable.field_background
                }
            }

            fun getErrorBackground(b: FormField.DisplayType?): Int {
                return when (b) {
                    FormField.DisplayType.JOIN_LEFT -> R.drawable.field_background_join_left_error
                    FormField.DisplayType.JOIN_RIGHT -> R.drawable.field_background_join_right_error
                    else -> R.drawable.field_background_error
                }
            }
        }

        /**
         * Screen density, read once so dp() can convert. With density 2.0, dp(8) gives 16 pixels;
         * fractions are truncated, so dp(5) at 1.5 gives 7.
         */
        private val density: Float
        /**
         * A row holding exactly one half cell, left open for a second half field; null when the
         * next field must start a new row.
         */
        private var currentRow: TableRow? = null
        private val container: TableLayout
        /**
         * Number of extra guests (the guest count minus one) whose name rows currently exist.
         * onStepper uses the difference between this and the new count to add or remove rows.
         */
        private var guestIndex = 0
        /**
         * Last view id handed to a generated guest name field. buildFields seeds it with its own
         * last id, so guest fields added later get ids above every id it used.
         */
        private var guestCounter = 0
        private val activity: CheckIn

        /**
         * Clears the table first, so every builder starts from an empty form.
         */
        constructor(container: TableLayout, context: CheckIn) {
            this.container = container
            this.container.removeAllViews()
            density = container.context.getResources().getDisplayMetrics().density
            activity = context
        }

        fun dp(pixels: Int): Int {
            return (pixels.toFloat() * density).toInt()
        }

        /**
         * Creates one field's cell and input and returns its wrapper, or null for a LABEL, which
         * gets a full-width row of its own and no wrapper. The cell comes from getRow, so the
         * field's DisplayType decides whether it joins the pending half row. NUMBER, CHECKBOX and
         * SELECT inputs take R.id.stepperValue, while date, phone and text inputs take the given
         * id; this is how FormFieldWrapper later finds them inside the cell.
         */
        fun buildField(
            field: FormField,
            store: Store,
            id: Int
        ): CheckIn.FormFieldWrapper? {
            val t = field.type
            val label = HtmlTemplate.FACTORY.parse(field.getHint() ?: field.getLabel())?.toSpanned(null)
            // A label text of the form "Guest <n>" closes any pending half row and clears it, so
            // that field always starts a fresh row.
            if (label !== null && Regex("^Guest \\d+$").matches(label.toString())) {
                closeRow()
                currentRow = null
            }
            val color = container.context.getResources().getColor(R.color.form_text)
            if (t == FormField.InputType.LABEL) {
                val hintView = TextView(container.getContext())
                hintView.setMovementMethod(LinkMovementMethod.getInstance())
                hintView.setId(R.id.labelView)
                // Width 1 with weight 1.0 makes the cells of a row share its width equally
                // whatever their content; buildLayout uses the same params.
                hintView.setLayoutParams(TableRow.LayoutParams(1, TableRow.LayoutParams.WRAP_CONTENT, 1.0f))
                hintView.setText(label)
                hintView.setPadding(dp(20), dp(5), dp(20), dp(5))
                hintView.setMaxLines(Int.MAX_VALUE)
                hintView.setTextColor(color)
                val row = TableRow(container.getContext())
                row.addView(hintView)
                container.addView(row)
                // The label row is already added at this point. Closing afterwards pads whatever
                // half row was pending before it, and clearing currentRow keeps the next field
                // from joining that older row.
                closeRow()
                currentRow = null
                return null
            }
            val parent = getRow(field.displayType)
            parent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            val w = CheckIn.FormFieldWrapper(field, parent, id)
            // A FULL field with no label text gets no label view, so getLabelView returns null for
            // it and applyInfoMap skips it.
            if (field.displayType == FormField.DisplayType.FULL && (label == null || label.length == 0)) {
            } else {
                val labelText = TextView(parent.getContext(), null, R.style.FormLabel)
                labelText.setId(R.id.labelView)
                labelText.setMovementMethod(LinkMovementMethod.getInstance())
                labelText.setTextColor(color)
                labelText.setText(label)
                labelText.setPadding(0, dp(5), 0, dp(5))
                labelText.setSingleLine()
                labelText.setEllipsize(TextUtils.TruncateAt.END)
                parent.addView(labelText)
            }
            // Min and max come from resolveDate relative to today truncated to the day, so a
            // "PT0S" minimum allows today but no earlier date.
            if (t == FormField.InputType.DATE) {
                val dateText = DatePickerEditText(parent.getContext(), null)
                dateText.setId(id)
                val now = DatePickerEditText.dateHelper.truncateToDay(Date())
                dateText.setMinDate(resolveDate(field.getMinValue(), now))
                dateText.setMaxDate(resolveDate(field.getMaxValue(), now))
                dateText.addDateChangeListener(DateRangeListener(w))
                parent.addView(dateText)
            } else if (t == FormField.InputType.NUMBER) {
                val counterLayout = RelativeLayout(parent.getContext())
                // Both stepper buttons share this listener; onStepper tells them apart by view id.
                val c = View.OnClickListener { v -> onStepper(w, v, store) }
                var fill: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                fill.addRule(RelativeLayout.CENTER_VERTICAL)
                fill.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                val valueText = TextView(counterLayout.getContext())
                valueText.setId(R.id.stepperValue)
                valueText.setTextColor(color)
                valueText.setLayoutParams(fill)
                valueText.setPadding(dp(8), 0, 0, 0)
                counterLayout.addView(valueText)
                createStepperButton(counterLayout, R.id.stepperPlus, c)
                createStepperButton(counterLayout, R.id.stepperMinus, c)
                parent.addView(counterLayout)
                // Starts the counter at zero, which setValue raises to the field's minimum when
                // one is set; a minimum of "1" shows 1.
                w.setValue(0)
            } else if (t == FormField.InputType.CHECKBOX) {
                val checkbox = CheckBox(parent.getContext())
                checkbox.setText(field.getLabel())
                checkbox.setTextColor(color)
                checkbox.setId(R.id.stepperValue)
                if (field.isSmall()) {
                    checkbox.textSize = 12.0f
                }
                parent.addView(checkbox)
            } else if (t == FormField.InputType.SELECT) {
                val select = Spinner(parent.getContext())
                val options = field.getSelectOptions()
                // The adapter lists getSelectOptions in order, so the positions used by setValue's
                // indexOf match the spinner's items.
                val adapter = ArrayAdapter(parent.getContext(), android.R.layout.simple_spinner_item, options)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                select.setAdapter(adapter)
                select.setId(R.id.stepperValue)
                select.setBackgroundResource(getFieldBackground(field.displayType))
                val padding = dp(8)
                val vPad = dp(10)
                select.setPadding(padding, vPad, padding, vPad)
                select.onItemSelectedListener = SpinnerSelectionListener(w)
                select.setFocusableInTouchMode(true)
                // Open the drop-down as soon as the spinner receives focus while attached
                select.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    if (hasFocus && select.windowToken != null) {
                        select.performClick()
                    }
                }
                parent.addView(select)
            } else if (t == FormField.InputType.PHONE) {
                val phoneText = PhoneEditText(parent.getContext(), null)
                phoneText.setId(id)
                // Only a maximum length of exactly 7 adds an input filter, and that filter allows
                // 8 characters. Any other maximum leaves the phone view unfiltered and is checked
                // only by isValid.
                if (field.getMaxLength() != null) {
                    val maxLength = field.getMaxLength()
                    if (maxLength != null && maxLength == 7) {
                        addLengthFilter(phoneText, 8)
                    }
                }
                // A minimum length of 7 or less lets the phone view accept a 7-digit number. An
                // empty phone counts as valid to the view only when the field is optional.
                if (field.getMinLength() != null && 7 >= field.getMinLength()!!) {
                    phoneText.setSevenDigitValidity(true)
                }
                phoneText.setEmptyValidity(!field.isRequired())
                // Validity changes of the phone view reach whatever change listener the wrapper
                // holds.
                phoneText.setValidityChangeListener { w.notifyChanged() }
                parent.addView(phoneText)
            } else {
                val et = EditText(parent.getContext())
                et.setId(id)
                // Appends a LengthFilter of the field's maximum length to the EditText.
                if (field.getMaxLength() != null) {
                    addLengthFilter(et, field.getMaxLength()!!)
                }
                if (t == FormField.InputType.NAME) {
                    et.addTextChangedListener(FieldValidators.newNameWatcher(w))
                    et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                } else if (t == FormField.InputType.DIGITS) {
                    et.addTextChangedListener(FieldValidators.newDigitsWatcher(w))
                    et.setInputType(InputType.TYPE_CLASS_NUMBER)
                } else if (t == FormField.InputType.EMAIL) {
                    et.addTextChangedListener(FieldValidators.newEmailWatcher(w))
                    et.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                } else {
                    et.addTextChangedListener(FieldValidators.newEmailWatcher(w))
                    et.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                }
                parent.addView(et)
            }
            // Applies only when an EditText is found under the given id. Steppers, checkboxes and
            // spinners are skipped; the spinner got its background above.
            val formEt = w.getEditText()
            if (formEt != null) {
                // With saving disabled, the view does not restore its own text on recreation;
                // values come back only through the "formValues" map written in
                // onSaveInstanceState.
                formEt.setSaveEnabled(false)
                formEt.setHint(field.getPlaceholder())
                formEt.setBackgroundResource(getFieldBackground(field.displayType))
                val padding = dp(8)
                val vPad = dp(10)
                formEt.setPadding(padding, vPad, padding, vPad)
            }
            return w
        }

        /**
         * Plus is pinned to the right edge and minus sits to its left with a 10dp gap. Both are
         * 30dp square and vertically centred beside the value text on the left.
         */
        fun buildButtonParams(id: Int): RelativeLayout.LayoutParams {
            val fill: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(dp(30), dp(30))
            fill.addRule(RelativeLayout.CENTER_VERTICAL)
            fill.addRule(RelativeLayout.ALIGN_BASELINE, R.id.stepperValue)
            if (id == R.id.stepperPlus) {
                fill.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else {
                fill.addRule(RelativeLayout.LEFT_OF, R.id.stepperPlus)
                fill.rightMargin = dp(10)
            }
            return fill
        }

        fun createStepperButton(parent: RelativeLayout, id: Int, c: View.OnClickListener?): Button {
            val btn = Button(parent.getContext(), null, R.style.FormLabel)
            btn.setId(id)
            btn.setLayoutParams(buildButtonParams(id))
            btn.setGravity(Gravity.CENTER)
            btn.setBackgroundResource(if (id == R.id.stepperPlus) R.drawable.stepper_plus else R.drawable.stepper_minus)
            btn.setOnClickListener(c)
            parent.addView(btn)
            return btn
        }

        /**
         * The wrapper has already changed the count here. Only a field named "guests", on a store
         * with products, resizes the guest rows. Example: going from 3 to 4 guests with guestIndex
         * 2 gives rem 3 and one new pair, numbered 4. Going from 3 to 2 gives rem 1 and a delta of
         * -1, which removes rows.
         */
        fun onStepper(wrapper: CheckIn.FormFieldWrapper, button: View, store: Store) {
            wrapper.onStepperClick(button)
            if (wrapper.getFormField().getName() == "guests" && store.hasProducts()) {
                val newGuestCount = wrapper.getValue() as Int
                val rem = newGuestCount - 1
                buildGuestFields(rem, rem - guestIndex, store, true)
            }
        }

        // Accepts "PT0S" (today), "P<n>M" (n months from today) or a plain date string
        fun resolveDate(s: String?, today: Date): Date? {
            // Examples: "P3M" parses the 3 between P and M and adds three months to today, and
            // "P-1M" goes one month back. "P1D", "PxM" and null all give null. Any string not
            // starting with P goes to ConfigUtils.parseDate.
            if (s == null) {
                return null
            } else if (s.startsWith("P")) {
                if (s == "PT0S") {
                    return today
                } else if (s.endsWith("M")) {
                    try {
                        val months = Integer.parseInt(s.substring(1, s.length - 1))
                        val cal = Calendar.getInstance()
                        cal.setTime(today)
                        cal.add(Calendar.MONTH, months)
                        return cal.getTime()
                    } catch (ex: NumberFormatException) {
                        return null
                    }
                } else {
                    return null
                }
            } else {
                return ConfigUtils.parseDate(s)
            }
        }

        /**
         * Picks the cell for the next field. A non-FULL field joins currentRow when one is pending
         * and then clears it, so two HALF fields share a row. Otherwise a new padded row is added.
         * A field that is neither FULL nor BREAK_HALF leaves that row pending for a partner, a
         * FULL field takes the whole row, and a BREAK_HALF field gets an empty second cell so it
         * stays half width on its own.
         */
        fun getRow(displayType: FormField.DisplayType): LinearLayout {
            var row: TableRow? = currentRow
            val useLastRow = row != null && displayType != FormField.DisplayType.FULL
            val hasBreak = row == null && displayType != FormField.DisplayType.FULL && displayType != FormField.DisplayType.BREAK_HALF
            if (useLastRow) {
                if (row == null) {
                    row = TableRow(container.context)
                }
            } else {
                row = TableRow(container.context)
                row.setPadding(dp(15), dp(5), dp(15), dp(5))
                container.addView(row)
            }
            // The old pending row is padded before currentRow is replaced, since closeRow works on
            // currentRow; doing it after the assignment would pad the wrong row.
            if (!useLastRow && currentRow != null) {
                closeRow()
            }
            currentRow = if (hasBreak) row else null
            val parent = buildLayout(row, displayType)
            if (!useLastRow && displayType == FormField.DisplayType.BREAK_HALF) {
                buildLayout(row, FormField.DisplayType.BREAK_HALF)
            }
            return parent
        }

        /**
         * Adds one vertical cell to the row. JOIN_RIGHT drops the right padding and JOIN_LEFT the
         * left, so joined fields meet without a gap; other types keep 5dp on both sides.
         */
        fun buildLayout(currentRow: TableRow, displayType: FormField.DisplayType): LinearLayout {
            val parent = LinearLayout(currentRow.context)
            parent.setLayoutParams(TableRow.LayoutParams(1, TableRow.LayoutParams.WRAP_CONTENT, 1.0f))
            parent.orientation = LinearLayout.VERTICAL
            var left = dp(5)
            var right = dp(5)
            if (displayType == FormField.DisplayType.JOIN_RIGHT) {
                right = 0
            } else if (displayType == FormField.DisplayType.JOIN_LEFT) {
                left = 0
            }
            parent.setPadding(left, 0, right, 0)
            currentRow.addView(parent)
            return parent
        }

        /**
         * Pads a row left with one half field with an empty cell, so that field stays half width.
         * currentRow itself is not cleared, so callers do that.
         */
        fun closeRow() {
            val row = currentRow
            if (row != null) {
                buildLayout(row, FormField.DisplayType.BREAK_HALF)
            }
        }

        /**
         * Sets guestIndex to guests. When nguests is positive, it creates nguests pairs of first
         * and last name fields numbered from guests - nguests + 2 upward; guests 2 and nguests 2
         * give Guest 2 and Guest 3, named name2, lastName2, name3 and lastName3. The fields are
         * always returned, but only with addFormFields are they also built into the table and
         * appended to formFields. Zero only updates guestIndex.
         */
        fun buildGuestFields(
            guests: Int,
            nguests: Int,
            store: Store,
            addFormFields: Boolean
        ): List<FormField> {
            guestIndex = guests
            val guestList = ArrayList<FormField>()
            if (nguests == 0) {
            } else if (nguests <= 0) {
                // One guest fewer: drop the last row and its first and last name fields
                container.removeViewAt(container.childCount - 1)
                // Removes the last two wrappers, which the loop below appends as a first and last
                // name pair.
                activity.formFields.removeAt(activity.formFields.size - 1)
                activity.formFields.removeAt(activity.formFields.size - 1)
            } else {
                for (i in 0..nguests - 1) {
                    val index = (guests - nguests + i + 2).toString()
                    val firstName = FormField(
                        FormField.DisplayType.HALF,
                        "Guest " + index,
                        35,
                        null,
                        1,
                        null,
                        "name" + index,
                        "First name",
                        true,
                        FormField.InputType.NAME,
                        "{\"fr\":{\"l\":\"Invité $index\",\"h\":\"Prénom\"}}"
                    )
                    val secondName = FormField(
                        FormField.DisplayType.HALF,
                        "",
                        35,
                        null,
                        1,
                        null,
                        "lastName" + index,
                        "Last name",
                        true,
                        FormField.InputType.NAME,
                        "{\"fr\":{\"h\":\"Nom de famille\"}}"
                    )
                    guestList.add(firstName)
                    guestList.add(secondName)
                    if (addFormFields) {
                        // Ids continue from guestCounter, which buildFields seeded above its own
                        // ids.
                        val v1 = ++guestCounter
                        val f1 = buildField(firstName, store, v1)
                        if (f1 != null) {
                            activity.formFields.add(f1)
                        }
                        val v2 = ++guestCounter
                        val f2 = buildField(secondName, store, v2)
                        if (f2 != null) {
                            activity.formFields.add(f2)
                        }
                    }
                }
            }
            return guestList
        }

        fun setGuestCounter(guestCounter: Int) {
            this.guestCounter = guestCounter
        }

        /**
         * Copies the existing filters into an array one longer and puts the LengthFilter last, so
         * the earlier filters still apply.
         */
        fun addLengthFilter(text: EditText, maxLength: Int) {
            val existingFilters = text.getFilters()
            val filters = arrayOfNulls<InputFilter>(existingFilters.size + 1)
            System.arraycopy(existingFilters, 0, filters, 0, existingFilters.size)
            filters[existingFilters.size] = InputFilter.LengthFilter(maxLength)
            text.setFilters(filters)
        }
    }

    /**
     * Binds a FormField to its cell view and reaches the input by searching only that cell, since
     * R.id.stepperValue and R.id.labelView repeat in every cell and a search from a wider root
     * could hit another cell's view. The cell's enabled flag switches the whole field: while it is
     * disabled, readValue gives null, isValid gives true and setValue does nothing.
     */
    class FormFieldWrapper(private val formField: FormField, private val view: View, private val viewId: Int) {
        /**
         * Run by notifyChanged after stepper clicks, phone validity changes and checkbox toggles;
         * buildFields sets it to refresh the views.
         */
        private var onChange: Runnable? = null
        /**
         * Checkboxes and spinners are found by R.id.stepperValue, and other types through
         * getEditText. For NUMBER this gives null, because its value view is a plain TextView
         * under another id.
         */
        fun getInputView(): View? {
            val t = getFormField().type
            if (t == FormField.InputType.CHECKBOX) {
                return getContainer().findViewById<View>(R.id.stepperValue) as CheckBox
            } else if (t == FormField.InputType.SELECT) {
                return getContainer().findViewById<View>(R.id.stepperValue) as Spinner
            }
            return getEditText()
        }

        fun getEditText(): EditText? {
            val v = getContainer().findViewById<View>(viewId)
            if (v is EditText) {
                return v
            }
            return null
        }

        fun getFormField(): FormField {
            return formField
        }

        /**
         * Dates leave as strings via ConfigUtils.formatDate, so the result can be stored and put
         * into JSON; setValue parses such strings back.
         */
        fun getValue(): Any? {
            val v = readValue()
            if (v != null && getFormField().type == FormField.InputType.DATE) {
                return ConfigUtils.formatDate(v as Date)
            }
            return v
        }

        fun getLabelView(): TextView? {
            val v = getContainer().findViewById<View>(R.id.labelView)
            if (v is TextView) {
                return v
            }
            return null
        }

        /**
         * The result type depends on InputType: a Date for DATE, an Int (or null when empty) for
         * NUMBER, a Boolean for CHECKBOX, the selected option for SELECT, and the text otherwise.
         */
        fun readValue(): Any? {
            if (!isViewEnabled()) {
                return null
            }
            val t = getFormField().type
            if (t == FormField.InputType.DATE) {
                return (getEditText() as DatePickerEditText).getDate()
            } else if (t == FormField.InputType.NUMBER) {
                val v = getContainer().findViewById<TextView>(R.id.stepperValue).text.toString()
                return if (v.length == 0) null else Integer.valueOf(v)
            } else if (t == FormField.InputType.CHECKBOX) {
                return getContainer().findViewById<CheckBox>(R.id.stepperValue).isChecked
            } else if (t == FormField.InputType.SELECT) {
                return getContainer().findViewById<Spinner>(R.id.stepperValue).selectedItem
            } else {
                val et = getEditText()
                return et?.text.toString()
            }
        }

        fun getContainer(): View = view
        /**
         * A disabled field always passes. An empty value (null or an empty string) passes only
         * when the field is optional; otherwise the rule for its type applies.
         */
        fun isValid(): Boolean {
            if (!isViewEnabled()) {
                return true
            }
            val v = readValue()
            if (v == null || v.toString().length == 0) {
                return !getFormField().isRequired()
            } else {
                val t = getFormField().type
                if (t == FormField.InputType.DATE) {
                    val b = v as Date
                    val dateView = getEditText() as DatePickerEditText
                    val min = dateView.getMinDate()
                    val max = dateView.getMaxDate()
                    // Bounds are inclusive, so a date equal to the minimum or the maximum passes.
                    return (min === null || !min.after(b)) && (max === null || !max.before(b))
                } else if (t == FormField.InputType.NUMBER) {
                    val n = v as Int
                    // Min and max are stored as strings and parsed here; with minValue "1" and
                    // maxValue "9", both 0 and 10 fail.
                    if (getFormField().getMinValue() != null && (Integer.parseInt(getFormField().getMinValue()) > n)) {
                        return false
                    }
                    if (getFormField().getMaxValue() != null && (Integer.parseInt(getFormField().getMaxValue()) < n)) {
                        return false
                    }
                    return true
                } else if (t == FormField.InputType.CHECKBOX) {
                    return !(getFormField().isRequired() && v != true)
                } else if (t == FormField.InputType.SELECT) {
                    return !(getFormField().isRequired() && (v !is String || v.length == 0))
                } else {
                    if (t == FormField.InputType.EMAIL) {
                        val s = v.toString()
                        if (!Regex("^[^@]+@[^@.]+(\\.[^@.]+)+$").matches(s)) {
                            return false
                        }
                    }
                    var len = v.toString().length
                    // For PHONE the length is that of getDigits() from the phone view, which must
                    // be 7 or 10. The min and max checks below then use that length instead of the
                    // text length.
                    if (t == FormField.InputType.PHONE) {
                        len = (getEditText() as PhoneEditText).getDigits().length
                        if ((len != 7) && (len != 10)) {
                            return false
                        }
                    }
                    if (getFormField().getMinLength() != null && getFormField().getMinLength()!! > len) {
                        return false
                    } else if (getFormField().getMaxLength() != null && getFormField().getMaxLength()!! < len) {
                        return false
                    }
                    return true
                }
            }
        }

        fun isViewEnabled(): Boolean {
            return getContainer().isEnabled()
        }

        fun notifyChanged() {
            onChange?.run()
        }

        /**
         * A missing or non-numeric value counts as 0. The step is -1 for the minus button and +1
         * for any other view. setValue clamps the result, so with minValue "1", pressing minus at
         * 1 stays at 1.
         */
        fun onStepperClick(button: View) {
            val value = readValue()
            val v = value as? Int
            val newCount = (if (v != null) v else 0) + (if (button.id == R.id.stepperMinus) -1 else 1)
            setValue(newCount)
            notifyChanged()
        }

        /**
         * Null is ignored, and so is any value while the field is disabled.
         */
        fun setValue(newValue: Any?) {
            if (newValue == null || !isViewEnabled()) {
                return
            }
            var v = newValue
            val t = getFormField().type
            if (t == FormField.InputType.CHECKBOX) {
                // Any string other than "true", in any letter case, unchecks the box.
                getContainer().findViewById<CheckBox>(R.id.stepperValue).isChecked = newValue.toString().toBoolean()
            } else if (t == FormField.InputType.DATE) {
                (getEditText() as DatePickerEditText).setDate(ConfigUtils.parseDate(newValue.toString()))
                return
            } else if (t == FormField.InputType.NUMBER) {
                // Clamps to the field's range; with maxValue "5", 7 becomes 5.
                var n = newValue as Int
                var min: Int? = null
                if (getFormField().getMinValue() != null) {
                    min = Integer.valueOf(getFormField().getMinValue())
                }
                var max: Int? = null
                if (getFormField().getMaxValue() != null) {
                    max = Integer.valueOf(getFormField().getMaxValue())
                }
                if (min != null && min > n) {
                    n = min
                } else if (max != null && max < n) {
                    n = max
                }
                (getContainer().findViewById<View>(R.id.stepperValue) as TextView).text = n.toString()
                return
            } else if (t == FormField.InputType.SELECT) {
                val spinner = getContainer().findViewById<View>(R.id.stepperValue) as Spinner
                // A value that is not among the options leaves the selection unchanged.
                val index = getFormField().getSelectOptions().indexOf(v)
                if (index != -1) {
                    spinner.setSelection(index)
                }
            } else {
                val et = getEditText()
                et?.setText(v.toString())
            }
        }

        fun setChangeListener(onChange: Runnable?) {
            this.onChange = onChange
        }

        /**
         * Enables or disables the cell and its inputs. For text-like fields the placeholder hint
         * is also removed while disabled and restored when enabled.
         */
        fun setEnabledState(enabled: Boolean) {
            getContainer().setEnabled(enabled)
            val t = getFormField().type
            if (t == FormField.InputType.NUMBER) {
                getContainer().findViewById<View>(R.id.stepperPlus).setEnabled(enabled)
                getContainer().findViewById<View>(R.id.stepperMinus).setEnabled(enabled)
            } else if (t == FormField.InputType.CHECKBOX) {
                getContainer().findViewById<View>(R.id.stepperValue).setEnabled(enabled)
            } else if (t == FormField.InputType.SELECT) {
                getContainer().findViewById<View>(R.id.stepperValue).setEnabled(enabled)
            } else {
                val et = getEditText()
                if (et != null) {
                    et.setEnabled(enabled)
                }
                if (enabled) {
                    val et = getEditText()
                    if (et != null) {
                        et.setHint(getFormField().getPlaceholder())
                    }
                } else {
                    val et = getEditText()
                    if (et != null) {
                        et.setHint(null)
                    }
                }
            }
        }
    }

    /**
     * Matches by view identity, so only the wrapper owning that exact CheckBox is returned; null
     * if none does.
     */
    private fun findWrapperForCheckBox(fields: List<CheckIn.FormFieldWrapper>, box: CheckBox): CheckIn.FormFieldWrapper? {
        for (w in fields) {
            if (w.getFormField().type == FormField.InputType.CHECKBOX && w.getContainer().findViewById<View>(R.id.stepperValue) === box) {
                return w
            }
        }
        return null
    }

    /**
     * Wrappers for the built fields. Validation, value collection, translation and the guest
     * stepper all work on this list, and the stepper appends and removes its entries.
     */
    internal var formFields: MutableList<FormFieldWrapper> = ArrayList<FormFieldWrapper>()
    private val formTable: TableLayout
        /**
         * Looked up on each access, so it needs setContentView to have run.
         */
        private get() = findViewById<View>(R.id.formTable) as TableLayout

    /**
     * Products of the current session, or an empty list when there is no session or it has no
     * products.
     */
    private val services: List<Product>
        private get() {
            val s = session
            val products = s?.getProducts()
            return (products ?: ArrayList<Product>()) as List<Product>
        }

    /**
     * Shows the no-online-check-in message, opens StoreInfo and finishes this screen.
     */
    private fun navigateToStoreInfo() {
        showToastOnUiThread(getString(R.string.msg_no_online_checkin))
        startActivity(Intent(getApplicationContext(), StoreInfo::class.java))
        finish()
    }

    /**
     * Hides the detail view when there is no status text, and returns quietly when that view is
     * missing.
     */
    override fun updateSubtitle() {
        super.updateSubtitle()
        if (getStatusText().length == 0) {
            val detailView = getDetailView() ?: return
            detailView.setVisibility(View.GONE)
        }
    }

    /**
     * Saves the collected values on nciApp's guest before any branch, so every path that leaves
     * this screen carries them. A published store goes to SelectEmployee if it has employees, and
     * to store info otherwise. For any other store the default requested employee is set and the
     * service count decides. Several services open SelectService. Exactly one is selected directly
     * and then either loads appointment times with -1L, when the session has a date, or continues
     * in the base class. None goes to store info.
     */
    override fun proceedCheckIn() {
        val formVals = collectFormValues()
        nciApp.guest.extras = formVals
        nciApp.saveGuest()
        val store = session
        if (store !== null && store.isPublished()) {
            if (store.hasEmployees()) {
                startActivityForResult(Intent(this, SelectEmployee::class.java), 1)
                refreshViews()
            } else {
                navigateToStoreInfo()
            }
        } else {
            nciApp.requestedEmployee = Proximity.defaultValue()
            if (services.size > 1) {
                startActivityForResult(Intent(this, SelectService::class.java), 1)
                refreshViews()
            } else if (services.size == 1) {
                nciApp.setSelectedProducts(setOf(services[0]))
                val s = session
                if (s !== null && s.hasDate) {
                    loadAppointmentTimes(-1L, listOf(services[0].id))
                } else {
                    super.proceedCheckIn()
                }
            } else {
                navigateToStoreInfo()
            }
        }
    }

    /**
     * Replaces each label's text with its translation from infoMap, and colours NUMBER steppers
     * with the branding's primaryOrCheckIn, or blue when statusBranding is absent. Fields without
     * a label view are skipped entirely, steppers included.
     */
    protected fun applyInfoMap(infoMap: LocalizedStrings) {
        for (w in formFields) {
            val labelView = w.getLabelView()
            val originalText: String
            if (labelView === null) {
                continue
            } else
                originalText = labelView?.getText().toString()
            val translatedText = infoMap.translate(originalText)
            labelView.setText(translatedText)
            if (w.getFormField().type == FormField.InputType.NUMBER) {
                val numberLayout = w.getContainer()
                tintDrawables(numberLayout.findViewById<View>(R.id.stepperMinus).getBackground(), numberLayout.findViewById<View>(
                        R.id.stepperPlus).getBackground(), infoMap.statusBranding?.primaryOrCheckIn ?: Color.BLUE)
            }
        }
    }

    /**
     * An absent personalInfoLabel yields an empty string, which updateSubtitle treats as no
     * status.
     */
    override fun getStatusText(): String {
        return branding.personalInfoLabel ?: return ""
    }

    /**
     * Colours both drawables in step, so drawableB must have the same structure as drawableA. A
     * StateListDrawable is walked per state: setState makes current the child for that state. The
     * empty state gets color, and focused and pressed get a darker color whose HSV value is scaled
     * by 0.8 (1.0 becomes 0.8). The saved state is restored at the end. A LayerDrawable recurses
     * into its first layer, a GradientDrawable takes the color, and other types are left
     * unchanged.
     */
    protected fun tintDrawables(drawableA: Drawable, drawableB: Drawable, color: Int) {
        if (drawableA is StateListDrawable) {
            val contrast = FloatArray(3)
            Color.colorToHSV(color, contrast)
            contrast[2] = contrast[2] * 0.8f
            val contrastColor = Color.HSVToColor(contrast)
            val saveState = drawableA.getState()
            drawableA.setState(IntArray(0))
            drawableB.setState(IntArray(0))
            tintDrawables(drawableA.current, drawableB.current, color)
            drawableA.setState(intArrayOf(android.R.attr.state_focused))
            drawableB.setState(intArrayOf(android.R.attr.state_focused))
            tintDrawables(drawableA.current, drawableB.current, contrastColor)
            drawableA.setState(intArrayOf(android.R.attr.state_pressed))
            drawableB.setState(intArrayOf(android.R.attr.state_pressed))
            tintDrawables(drawableA.current, drawableB.current, contrastColor)
            drawableA.setState(saveState)
            drawableB.setState(saveState)
        } else if (drawableA is LayerDrawable) {
            tintDrawables(drawableA.getDrawable(0), (drawableB as LayerDrawable).getDrawable(0), color)
        } else if (drawableA is GradientDrawable) {
            drawableA.setColor(color)
            val g = drawableB as? GradientDrawable
            g?.setColor(color)
        }
    }

    /**
     * Only a locked store can pass; without a session, or when the store is unlocked, this returns
     * false. Every wrapper is checked, not just those up to the first failure. Invalid ones get
     * the error background when setError is set, and only the first of them takes focus, because
     * valid is still true at that point. Valid wrappers get the normal background back, so a
     * corrected field loses its error look on the next call.
     */
    override fun validateCheckIn(setError: Boolean): Boolean {
        val store = session
        if (store !== null && store.isLocked()) {
            var valid = true
            for (w in formFields) {
                if (!w.isValid()) {
                    if (setError && w.getInputView() !== null) {
                        w.getInputView()?.setBackgroundDrawable(ContextCompat.getDrawable(this, FormRowBuilder.getErrorBackground(w.getFormField().displayType)))
                        if (valid) {
                            w.getInputView()?.requestFocus()
                        }
                    }
                    valid = false
                } else {
                    w.getInputView()?.setBackgroundDrawable(ContextCompat.getDrawable(this, FormRowBuilder.getFieldBackground(w.getFormField().displayType)))
                }
            }
            return valid
        }
        return false
    }

    /**
     * Keyed by FormField name, so when two fields share a name the later value is kept. Null
     * values are left out, which drops disabled fields and empty steppers.
     */
    protected fun collectFormValues(): Map<String, Any>? {
        val formValues = HashMap<String, Any>(formFields.size)
        for (w in formFields) {
            val value = w.getValue()
            if (value !== null) {
                formValues.put(w.getFormField().name, value)
            }
        }
        return formValues
    }

    /**
     * Enables the fields in the checkbox's group when it is checked and disables them otherwise,
     * then notifies so the views refresh.
     */
    protected fun onCheckBoxToggled(checkbox: CheckBox, checked: Boolean) {
        val wrapper = findWrapperForCheckBox(formFields, checkbox)
        if (wrapper != null) {
            setGroupEnabled(formFields, wrapper, checked)
            wrapper.notifyChanged()
        }
    }

    /**
     * Builds the wrapper for each field of the form. Values come from savedValues when it has
     * entries, and otherwise from the guest's extras saved by proceedCheckIn. When a "guests"
     * value is stored and the store has products, the matching guest name fields are recreated
     * first. A stored 3 gives guestValue 2 and adds the name and lastName fields for Guest 2 and
     * Guest 3 to the list, to be built in the loop below like any other field.
     */
    protected fun buildFields(fields: List<FormField>, savedValues: Map<String, Any?>): MutableList<FormFieldWrapper> {
        val formFieldList = ArrayList<FormField>(fields)
        val formFieldMap = if (!savedValues.isEmpty()) savedValues else nciApp.guest.extras as Map<String, Any?>
        val wrappers = ArrayList<FormFieldWrapper>(formFieldList.size)
        var previous: EditText? = null
        val builder = FormRowBuilder(formTable, this)
        val store = session
        if (store !== null && store.hasProducts()) {
            val guestField = formFieldList.firstOrNull { f ->
                f.name == "guests"
            }
            if (guestField != null) {
                val guestValue = (formFieldMap[guestField.name]).let { result ->
                    if (result != null) {
                        result.toString().toInt() - 1
                    } else {
                        null
                    }
                }
                if (guestValue != null) {
                    formFieldList.addAll(builder.buildGuestFields(guestValue, guestValue, store, false))
                }
            }
        }
        // Fields controlled by a checkbox are kept out of the focus chain
        val contactFields = ArrayList<Any?>()
        // Collects every option value of every field. A field whose extraInfo is among them does
        // not become the focus target of the field before it.
        for (f in formFieldList) {
            contactFields.addAll(f.getOptions())
        }
        val formRefreshListener = Runnable { refreshViews() }
        // Ids start at 101 because the counter is incremented before each use. After buildField
        // returns, nextId[0] is the id of that field's input, which is what setNextFocusDownId
        // below points to.
        val nextId = intArrayOf(100)
        for (f in formFieldList) {
            if (store === null) {
                continue
            }
            val w = builder.buildField(f, store, ++nextId[0]) ?: continue
            // Saved values are applied only when isNotCustomerCount() is true for the field. A
            // missing key gives null, which setValue ignores, so the default stays.
            if (f.isNotCustomerCount()) {
                w.setValue(formFieldMap[f.name])
            }
            wrappers.add(w)
            w.setChangeListener(formRefreshListener)
            val next = w.getEditText()
            if (next !== null) {
                val isContactField = contactFields.contains(f.getExtraInfo())
                // The previous text field's next-focus moves here unless this field belongs to a
                // checkbox group. previous is still advanced, so the chain continues from this
                // field.
                if (previous != null && !isContactField) {
                    previous.setNextFocusDownId(nextId[0])
                }
                previous = next
            }
        }
        // Seeds guest ids above the last id used here, then pads a trailing half row so its field
        // keeps half width.
        builder.setGuestCounter(nextId[0])
        builder.closeRow()
        val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onCheckBoxToggled(buttonView as CheckBox, isChecked)
        }
        // Every checkbox group starts disabled. The listener is attached only after the values
        // above were set, so restoring a checkbox does not run onCheckBoxToggled.
        for (w in wrappers) {
            if (w.getFormField().type == FormField.InputType.CHECKBOX) {
                setGroupEnabled(wrappers, w, false)
                val checkBox = w.getContainer().findViewById<View>(R.id.stepperValue) as CheckBox
                checkBox.setOnCheckedChangeListener(listener)
            }
        }
        return wrappers
    }

    /**
     * Applies enabled to every other wrapper whose extraInfo appears in the parent's options; a
     * null parent, or one with no options, does nothing.
     */
    private fun setGroupEnabled(wrappers: List<FormFieldWrapper>, parent: FormFieldWrapper?, enabled: Boolean) {
        val options = parent?.getFormField()?.getOptions()
        if (options !== null && !options.isEmpty()) {
            for (w in wrappers) {
                if (w !== parent) {
                    val value = w.getFormField().getExtraInfo()
                    if (options.contains(value)) {
                        w.setEnabledState(enabled)
                    }
                }
            }
        }
    }

    /**
     * Warns when the store closes within the next 30 minutes. Minutes are whole minutes from
     * integer division: closing in 45 seconds gives 0, shown as "1 minute", and 10 minutes shows
     * "10 minutes". A past closing time, or no close time for today, gives a negative number and
     * skips the dialog. The positive button goes to the base check-in through superCheckMeIn;
     * Cancel only prints.
     */
    override fun checkMeIn(v: View) {
        dismissKeyboard(v)
        val store = session
        val closeTime = store?.getHoursForCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))?.getCloseTime()
        val minutes = if (closeTime == null) -1 else ((closeTime.time - System.currentTimeMillis()) / 60000L).toInt()
        if (store !== null && minutes >= 0 && minutes <= 30) {
            val timeString = if (minutes <= 1) Math.max(1, minutes).toString() + " minute" else minutes.toString() + " minutes"
            val builder = AlertDialog.Builder(this)
            builder.setTitle(ConfigUtils.capitalize(branding.category) + " " + getString(R.string.closing_soon_title))
            builder.setMessage("This " + branding.category + " closes in " + timeString + ", at " + store.getCity() + ". Please arrive prior to closing time.")
            builder.setNegativeButton(getString(R.string.cancel)) { dialog, id -> println("cancel") }
            builder.setPositiveButton(getString(R.string.check_in_anyway)) { dialog, id ->
                superCheckMeIn(v)
            }
            builder.show()
        } else {
            super.checkMeIn(v)
        }
    }

    override fun dismissKeyboard(v: View) {
        super.dismissKeyboard(v)
    }

    /**
     * Restores the form values saved under "formValues" by onSaveInstanceState, falling back to an
     * empty map. The store's fields are looked up by the branding category, and an empty list is
     * used when there is no store. formFields is assigned before refreshViews runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.checkin)
        getConfirmButton().visibility = View.VISIBLE
        var formValues = nciApp.getMapExtra(savedInstanceState, "formValues", emptyMap<String?, Any?>())
        if (formValues === null) {
            formValues = emptyMap<String?, Any?>()
        }
        val store = session
        var formFieldList: List<FormField>? = null
        if (null != store) {
            val formKey = branding.category
            formFieldList = store.getFormFields(formKey ?: "") as List<FormField>
        }
        if (formFieldList === null) {
            formFieldList = ArrayList<FormField>()
        }
        formFields = buildFields(formFieldList, formValues as Map<String, Any?>)
        refreshViews()
        val focusView = findViewById<View>(R.id.mainScrollView)
        focusView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        // When the scroll view itself takes focus, the keyboard is dismissed using the first
        // wrapper that has a text input; nothing happens if none has one.
        focusView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                var e: EditText? = null
                val iter = formFields.iterator()
                while (e == null && iter.hasNext()) {
                    e = iter.next().getEditText()
                }
                if (e !== null) {
                    dismissKeyboard(e)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Labels are translated with the branding strings on every resume.
        applyInfoMap(branding)
        // Only the first text field is considered; it gets focus when still empty
        for (w in formFields) {
            val et = w.getEditText() ?: continue
            if (et.getText().toString().length == 0) {
                et.requestFocus()
            }
            break
        }
    }

    /**
     * Stored as a JSON string of collectFormValues. Dates are already formatted strings there, and
     * disabled or empty fields are absent, so those are not restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val json = JSONObject(collectFormValues()).toString()
        outState.putString("formValues", json)
        super.onSaveInstanceState(outState)
    }

    override fun getCompletedCount(): Int {
        return 1
    }

    override fun getLogTag(): String {
        return "CheckIn"
    }

    /**
     * Every refresh also re-evaluates the subtitle.
     */
    override fun refreshViews() {
        super.refreshViews()
        updateSubtitle()
    }

    /**
     * The action button ends up enabled whatever the base class decided.
     */
    override fun updateSubmitEnabled() {
        super.updateSubmitEnabled()
        actionButton.setEnabled(true)
    }

    /**
     * Runs the base check-in directly, skipping this class's closing-time check; used by the
     * dialog's positive button.
     */
    private fun superCheckMeIn(v: View) {
        super.checkMeIn(v)
    }
}
