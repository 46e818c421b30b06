/*
 * Lets the user pick an appointment time from a list built from raw strings in the launching
 * intent, on top of the shared selectable-list screen. The raw strings go into the saved state so
 * the list can be rebuilt after recreation. The first selected time is stored in the app object
 * before check-in continues. Each row also shows the requested employee, or the next-available
 * booking when none was requested.
 */
package com.talratia.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;

import util.SelectionSet;

import kotlin.text.StringsKt;

import app.branding.Booking;
import app.branding.DateValue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talratia.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class SelectAppointment extends SelectableListActivity {
    public static final Companion Companion = new Companion(null);

    private Booking requestedEmployee;
    private ArrayList rawAppointmentTimes;

    @Override
    protected void proceedCheckIn() {
        // The selection is stored before the superclass moves on.
        saveSelection(getSelectedItems());
        super.proceedCheckIn();
    }

    @Override
    public void onItemBound(View view, Object item) {
        bindAppointmentRow(view, (DateValue) item);
    }

    @Override
    protected void saveSelection(Set selection) {
        // Only the first element is kept; an empty selection sets the stored time to null.
        getNciApp().setAppointmentTime(selection.isEmpty() ? null : (Date) selection.iterator().next());
    }

    protected void bindAppointmentRow(View view, DateValue item) {
        // A null view gives no text view, so nothing is set.
        TextView employeeView = view != null ? (TextView) view.findViewById(R.id.detail_text) : null;
        if (employeeView != null) {
            // Every row shows the same string form of the booking.
            employeeView.setText(String.valueOf(this.requestedEmployee));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state takes priority over the intent extra, so a recreated screen uses the list
        // written in onSaveInstanceState.
        this.rawAppointmentTimes = savedInstanceState != null ? savedInstanceState.getStringArrayList("rawAppointmentTimes") : getIntent().getStringArrayListExtra("rawAppointmentTimes");
        this.requestedEmployee = getNciApp().getRequestedEmployee();
        // Falls back to the next-available booking when no employee was requested.
        if (this.requestedEmployee == null) {
            this.requestedEmployee = Booking.FACTORY.nextAvailable();
        }
        // Both fields are filled before the superclass onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the first selected time, or null when nothing is selected.
        showAppointmentTime(getSelectedItems().isEmpty() ? null : (DateValue) getSelectedItems().iterator().next());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("rawAppointmentTimes", this.rawAppointmentTimes);
    }

    @Override
    protected SelectableListActivity.ResourceIds createResourceIds() {
        return new AppointmentResourceIds();
    }

    @Override
    protected void initViews() {
        String branding = getBranding().getAppointmentSelectLabel();
        // A branding label replaces the default message, leaves the footer unset, and sets the
        // footer weight flag to true; otherwise default strings are used and the flag is false.
        if (branding != null) {
            setTextViewText(R.id.org_message, branding);
            setFooterWeight(true);
            return;
        }
        setTextViewText(R.id.org_message, getString(R.string.select_appointment_message));
        String string = getString(R.string.select_appointment_footer);
        // Newlines in the footer string become spaces, e.g. "a\nb" is shown as "a b".
        setTextViewText(R.id.footer, StringsKt.replace(string, "\n", " ", false));
        setFooterWeight(false);
    }

    @Override
    protected List loadItems() {
        // Parses the raw strings kept from onCreate into DateValue items.
        return DateValue.FACTORY.parseList(this.rawAppointmentTimes);
    }

    @Override
    protected Set loadSelectedItems() {
        // Starts empty and holds the stored appointment time, if any, as a DateValue built from
        // its millisecond value.
        SelectionSet result = new SelectionSet(1);
        Date appointmentTime = getNciApp().getAppointmentTime();
        if (appointmentTime != null) {
            result.add(new DateValue(appointmentTime.getTime()));
        }
        return result;
    }

    @Override
    protected String getLogTag() {
        return "SelectAppointment";
    }

    @Override
    protected String getStatusText() {
        String message = getBranding().getAppointmentSelectLabel();
        // An empty string when branding has no label.
        return message != null ? message : "";
    }

    @Override
    protected int getCompletedCount() {
        // Reports every step as completed on this screen.
        return getStepCount();
    }

    /**
     * Resource ids the superclass uses for this screen's layout, list, rows, row text and
     * checkbox.
     */
    private static final class AppointmentResourceIds implements SelectableListActivity.ResourceIds {
        @Override
        public int getLayoutResId() {
            return R.layout.select_appointment;
        }

        @Override
        public int getListViewResId() {
            return R.id.list;
        }

        @Override
        public int getItemLayoutResId() {
            return R.layout.activity_selectappointment;
        }

        @Override
        public int getTextViewResId() {
            return R.id.text1;
        }

        @Override
        public int getCheckBoxResId() {
            return R.id.checkbox;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
