/*
 * Date entry field that opens a DatePickerDialog whenever it gains focus and writes the chosen
 * date back as formatted text. A shared Calendar holds the pending selection. The focus listener
 * builds a dialog seeded from it, and the date-set callback copies the picked year, month and day
 * into it. The dismiss callback then commits it through setDate and drops focus, so the next focus
 * opens the picker again. setDate truncates to midnight, clamps to the optional min and max,
 * refreshes the text and notifies each registered DateChangeListener.
 */
package app.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import app.branding.ConfigUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An EditText that shows a DatePickerDialog when focused, and otherwise works like an
 * EditText.
 */
public final class DatePickerEditText extends AppCompatEditText {
    /**
     * Stateless helper, shared by all instances, that truncates dates to the start of their day.
     */
    public static final DateHelper dateHelper = new DateHelper(null);

    /**
     * Pending selection; it stays at midnight because every value written into it is truncated or
     * has only its day fields changed.
     */
    private final Calendar calendar;
    /**
     * Used both to render the text and to parse it back in getDate, so the two directions stay in
     * step.
     */
    private DateFormat dateFormat;
    /**
     * DateChangeListener entries, notified in the order they were added; duplicates are kept and
     * called once per entry.
     */
    private final List listeners;
    private final DialogInterface.OnDismissListener dismissListener;
    private Date maxDate;
    private Date minDate;
    private final DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerEditText(Context context, AttributeSet set) {
        super(context, set);

        Intrinsics.checkNotNullParameter(context, "context");

        setInputType(InputType.TYPE_CLASS_DATETIME);
        setOnFocusChangeListener((view, hasFocus) -> {
            onFocusChange(DatePickerEditText.this, view, hasFocus);
        });

        // Starts the picker at today's midnight moved back 30 years, so a new field opens on the
        // same month and day three decades earlier.
        this.calendar = Calendar.getInstance();

        calendar.setTime(dateHelper.truncateToDay(new Date()));
        calendar.add(Calendar.YEAR, -30);

        // French-language devices get "d MMM yyyy" with French month names; every other language
        // gets "MMM d, yyyy" in US English.
        this.dateFormat = (Intrinsics.areEqual(Locale.getDefault().getLanguage(),
                Locale.FRENCH.getLanguage())) ?
                new SimpleDateFormat("d MMM yyyy", Locale.FRANCE) :
                new SimpleDateFormat("MMM d, yyyy", Locale.US);

        this.listeners = new ArrayList(1);
        this.dismissListener = dialog -> {
            onDialogDismiss(DatePickerEditText.this, dialog);
        };
        this.dateSetListener = (datePicker, year, month, day) -> {
            onDateSet(DatePickerEditText.this, datePicker, year, month, day);
        };
    }

    private static final void onFocusChange(DatePickerEditText editText, View view, boolean hasFocus) {
        // A fresh dialog is built each time focus arrives; losing focus does nothing.
        if (editText.hasFocus()) {
            editText.showDialog();
        }
    }

    /**
     * Only the pending Calendar changes here; the text and listeners change later, when the dialog
     * is dismissed.
     */
    private static final void onDateSet(DatePickerEditText editText, DatePicker datePicker, int year, int month, int day) {
        editText.updateCalendar(year, month, day);
    }

    /**
     * Runs on every dismissal, whether a date was set or the dialog was cancelled, so cancelling
     * commits whatever the Calendar already holds. Clearing focus lets the next tap fire the focus
     * listener again.
     */
    private static final void onDialogDismiss(DatePickerEditText editText, DialogInterface dialog) {
        editText.setDate(editText.calendar.getTime());
        editText.clearFocus();
    }

    /**
     * Empty text yields null; otherwise the text is parsed with the same format that wrote it.
     */
    public final Date getDate() {
        CharSequence text = getText();
        if (text != null
                && text.length() == 0) {
            return null;
        }

        return ConfigUtils.parseDate(this.dateFormat, String.valueOf(getText()));
    }

    public final Date getMaxDate() {
        return this.maxDate;
    }

    public final Date getMinDate() {
        return this.minDate;
    }

    public final void addDateChangeListener(DateChangeListener dateChangeListener) {
        Intrinsics.checkNotNullParameter(dateChangeListener, "listener");

        this.listeners.add(dateChangeListener);
    }

    /**
     * Seeds the dialog from the pending Calendar, passing the zero-based Calendar.MONTH value that
     * DatePickerDialog expects.
     */
    protected final DatePickerDialog createDialog() {
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getContext(), this.dateSetListener,
                        this.calendar.get(Calendar.YEAR),
                        this.calendar.get(Calendar.MONTH),
                        this.calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDismissListener(this.dismissListener);
        setHoneycombExtras(datePickerDialog);
        return datePickerDialog;
    }

    protected final void showDialog() {
        createDialog().show();
    }

    /**
     * The month arrives zero-based, as DatePicker reports it; the time fields are left untouched
     * and so stay at midnight.
     */
    protected final void updateCalendar(int year, int month, int day) {
        this.calendar.set(Calendar.YEAR, year);
        this.calendar.set(Calendar.MONTH, month);
        this.calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    protected final void updateText() {
        setText(this.dateFormat.format(this.calendar.getTime()));
    }

    public final void setDate(Date newDate) {
        // Read before the text changes, so listeners receive the previous value.
        Date oldDate = getDate();

        // A null date clears the text but leaves the Calendar as it is, so the next dialog still
        // opens on the last date.
        if (newDate == null) {
            setText(null);
        } else {
            newDate = dateHelper.truncateToDay(newDate);

            Date date2 = this.minDate;
            Date date3 = this.maxDate;
            // The min check runs first, and the max is compared only when the date isn't before
            // the min. Example: with minDate on the 10th, a date on the 5th becomes the 10th.
            if (date2 != null
                    && date2.after(newDate)) {
                newDate = date2;
            } else if (date3 != null
                    && date3.before(newDate)) {
                newDate = date3;
            }

            this.calendar.setTime(newDate);
            updateText();
        }

        // Listeners get the clamped date, or null when the text was cleared, even when it equals
        // the old value.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            DateChangeListener dateChangeListener = (DateChangeListener) it.next();
            dateChangeListener.onDateChanged(this, oldDate, newDate);
        }
    }

    /**
     * Applies min and max as millisecond bounds, so the picker offers only the range that setDate
     * enforces.
     */
    public final void setHoneycombExtras(DatePickerDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        DatePicker datePicker = dialog.getDatePicker();
        Intrinsics.checkNotNullExpressionValue(datePicker, "getDatePicker(...)");

        Date date = this.minDate;
        Date date2 = this.maxDate;
        if (date != null) {
            datePicker.setMinDate(date.getTime());
        }
        if (date2 != null) {
            datePicker.setMaxDate(date2.getTime());
        }
    }

    /**
     * Stored at midnight; the current text isn't re-clamped until the next setDate.
     */
    public final void setMaxDate(Date date) {
        this.maxDate = dateHelper.truncateOrNull(date);
    }

    public final void setMinDate(Date date) {
        this.minDate = dateHelper.truncateOrNull(date);
    }

    public static final class DateHelper {

        public DateHelper(DefaultConstructorMarker marker) {
            this();
        }

        private DateHelper() {
        }

        public final Date truncateOrNull(Date date) {
            if (date == null) {
                return null;
            }
            return truncateToDay(date);
        }

        /**
         * Zeroes the time fields in the default time zone, so 15:42 on a day becomes 00:00 on that
         * same day; a null date is rejected by the parameter check.
         */
        public final Date truncateToDay(Date date) {
            Intrinsics.checkNotNullParameter(date, "date");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date date2 = calendar.getTime();
            Intrinsics.checkNotNullExpressionValue(date2, "getTime(...)");
            return date2;
        }
    }
}
