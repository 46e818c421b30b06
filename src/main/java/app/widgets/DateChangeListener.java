package app.widgets;

import java.util.Date;

/**
 * A listener to receive notifications when the date of a {@link DatePickerEditText} has been
 * modified.
 */
public interface DateChangeListener {
    /**
     * Called when the date has been modified.
     *
     * @param source A reference to the source widget whose date has changed.
     * @param oldDate The date before the change.
     * @param newDate The date after the change.
     */
    void onDateChanged(DatePickerEditText source, Date oldDate, Date newDate);
}
