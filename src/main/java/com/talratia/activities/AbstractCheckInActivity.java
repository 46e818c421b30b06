package com.talratia.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import async.ApiResponse;
import async.HoursListener;
import async.ResponseCallback;

import app.branding.Booking;
import app.branding.ConfigUtils;
import app.branding.Product;
import app.branding.StatusBranding;
import app.branding.Store;

import app.widgets.LocationRationaleDialog;

import com.talratia.NCIApp;
import com.talratia.R;
import com.talratia.services.ServerClient;
import com.talratia.services.ServerException;
import com.mellania.android.shared.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Abstract class for the various Check-In activities */
public abstract class AbstractCheckInActivity extends BrandedActivity {
    public static final Companion Companion = new Companion(null);

    private static int MAX_ATTEMPTS = 3;

    private Button checkInButton;
    private TextView titleView;
    private TextView detailView;
    private TextView waitLabelView;
    private TextView waitTimeView;
    private ProgressDialog progressDialog;

    /**
     * The API client object
     */
    private ServerClient apiClient;

    private boolean permissionDialogShown;

    private final Runnable errorRunnable;
    private final BaseActivity.PollingTask productsLoader;
    private final BaseActivity.PollingTask employeesLoader;
    private final BaseActivity.PollingTask waitTimesLoader;
    private final BaseActivity.PollingTask storeInfoLoader;
    private final HoursListener refreshListener;
    private final ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * Every field is set during construction so that registerForActivityResult runs before the
     * activity reaches STARTED, which the AndroidX result API requires. Moving the launcher setup
     * into onCreate or later would throw when the activity is started.
     */
    public AbstractCheckInActivity() {
        // Used on every failed request. refreshViews re-evaluates the submit button that the
        // request disabled, so the user can try again.
        errorRunnable = () -> runRefreshViews(this);
        productsLoader = new ProductsLoader(this);
        employeesLoader = new EmployeesLoader(this);
        waitTimesLoader = new WaitTimesLoader(this);
        storeInfoLoader = new StoreInfoLoader(this);
        refreshListener = () -> refreshWaitTime(this);
        // Notification permission request; the check-in is submitted whatever the answer
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onNotificationPermissionResult(this, (Boolean) granted));
    }

    /**
     * Log tag used for warnings
     */
    protected abstract String getLogTag();

    /**
     * Status text shown in the subtitle under the location label.
     */
    protected abstract String getStatusText();

    /**
     * How many steps in the check-in process are complete
     */
    protected abstract int getCompletedCount();

    /**
     * Does this type of checkin have any dependencies
     *
     * @param onSubmit This value essentially says whether the complete check-in is being submitted. If false,
     *                 the only thing being checked is whether this type of check-in is already complete
     * @return True if it is valid.
     */
    protected abstract boolean validateCheckIn(boolean onSubmit);

    /**
     * Static accessor used by the polling loaders. It returns null until onCreate has created the
     * client.
     */
    public static final ServerClient getApiClient(AbstractCheckInActivity activity) {
        return activity.apiClient;
    }

    /**
     * Staleness window shared by all loaders when they compute their next delay.
     */
    public static final long getDefaultTimeout() {
        return BaseActivity.getDefaultDelay();
    }

    /**
     * A showing dialog is dismissed and the field is cleared. A dialog that is not showing is
     * cancelled instead, which runs its cancel listener, and it stays in the field.
     */
    private static final void dismissProgress(AbstractCheckInActivity activity) {
        Dialog dialog = activity.progressDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                activity.progressDialog = null;
                return;
            }
            dialog.cancel();
        }
    }

    private static final void onTimesReceived(AbstractCheckInActivity activity, ApiResponse result) {
        if (result != null) {
            activity.handleTimesResult(result);
        }
    }

    /**
     * Runs when the user cancels the progress dialog. The request is aborted, and refreshViews
     * re-enables the button that loadAppointmentTimes disabled.
     */
    private static final void cancelPostAndRefresh(HttpPost post, AbstractCheckInActivity activity, DialogInterface dialog) {
        post.abort();
        activity.refreshViews();
    }

    private static final void refreshWaitTime(AbstractCheckInActivity activity) {
        activity.updateWaitTime();
    }

    private static final void showAppointmentTimes(AbstractCheckInActivity activity, ArrayList times) {
        activity.openAppointmentSelection(times);
    }

    /**
     * A null org id from the response tag is passed on as 0.
     */
    private static final void completeCheckInFromCallback(AbstractCheckInActivity activity, Long orgId, long appId,
                                                          int waitTime, Date apptTime, String empName) {
        activity.completeCheckIn(orgId != null ? orgId.longValue() : 0L, appId, waitTime, apptTime, empName);
    }

    private static final void storeWaitTimesOnUi(AbstractCheckInActivity activity, LongSparseArray<Integer> times, long orgId) {
        activity.storeWaitTimes(times, orgId);
    }

    private static final void storeEmployeesOnUi(AbstractCheckInActivity activity, List employees, long orgId) {
        activity.storeEmployees(employees, orgId);
    }

    private static final void storeProductsOnUi(AbstractCheckInActivity activity, List products, long orgId) {
        activity.storeProducts(products, orgId);
    }

    private static final void storeStoreInfoOnUi(AbstractCheckInActivity activity, Store store, long orgId) {
        activity.storeStoreInfo(store, orgId);
    }

    /**
     * The grant result is ignored. The check-in is submitted whether or not notifications were
     * allowed.
     */
    private static final void submitAfterPermission(AbstractCheckInActivity activity, boolean granted) {
        activity.submitCheckIn();
    }

    private static final void handleCheckInResultOnUi(AbstractCheckInActivity activity, ApiResponse result) {
        if (result != null) {
            activity.handleCheckInResult(result);
        }
    }

    private static final void cancelPutAndRefresh(HttpPut put, AbstractCheckInActivity activity, DialogInterface dialog) {
        put.abort();
        activity.refreshViews();
    }

    public static void onNotificationPermissionResult(AbstractCheckInActivity activity, boolean granted) {
        submitAfterPermission(activity, granted);
    }

    /**
     * Clearing the flag on dismiss lets showNotificationRationale show the dialog again on the
     * next submit.
     */
    private static final void clearDismissFlag(AbstractCheckInActivity activity, DialogInterface dialog) {
        activity.permissionDialogShown = false;
    }

    private static final void runRefreshViews(AbstractCheckInActivity activity) {
        activity.refreshViews();
    }

    /**
     * Prepare the text for the submit button.
     *
     * @see getCompletedCount
     * @see getStepCount
     */
    protected final void updateConfirmButton() {
        // Picks the label from progress. With 1 of 3 steps done, the label is "continue". With 3
        // of 3 done, it is "finish all". With 1 of 1 done, it is the single-step text. A branding
        // string, when set, replaces each resource.
        int cCount = getCompletedCount();
        int sCount = getStepCount();

        String detailText = cCount < sCount
                ? stringOrResource(getBranding().getCheckinContinue(), R.string.btn_text_checkin)
                : sCount == 1
                ? stringOrResource(getBranding().getCheckin(), R.string.btn_text_checkin_one)
                : stringOrResource(getBranding().getCheckinFinish(), R.string.btn_text_checkin_all);

        Button button = checkInButton;
        if (button != null) {
            button.setText(getBranding().translate(detailText));
        }
    }

    /**
     * Submit or ask to use notifications
     *
     * @param granted True to submit right away, false to request the notification permission
     */
    public final void submitOrRequestPermission(boolean granted) {
        if (granted) {
            submitCheckIn();
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * Update the subtitle under the location label.
     * <p>
     * Default behavior is to use step count and status text
     *
     * @see getCompletedCount
     * @see getStepCount
     */
    protected void updateSubtitle() {
        int cCount = getCompletedCount();
        int sCount = getStepCount();

        // A finished single-step flow shows only the status. Otherwise msg_subtitle is formatted
        // with the completed and total counts, for example 1 and 3, and the status is appended
        // after " - ".
        String subtitle = cCount == sCount && cCount == 1
                ? getStatusText()
                : getString(R.string.msg_subtitle, cCount, sCount) + " - " + getStatusText();

        if (detailView != null)
            detailView.setText(subtitle);
    }

    protected final void hideProgress() {
        // Posted to the UI thread because the result handlers that call this can run from response
        // callbacks.
        runOnUiThread(() -> dismissProgress(this));
    }

    /**
     * Show the passed time.
     *
     * @param time Appointment time as a Date object.
     */
    protected final void showAppointmentTime(Date time) {
        Store store = getSession();
        // With no time, a store wait time of -2 shows "unavailable". Any other value, or no store
        // at all, shows "none".
        String info = time != null
                ? ConfigUtils.formatTime(time)
                : store != null && store.getWaitTime() == -2
                ? getString(R.string.wait_unavailable)
                : getString(R.string.wait_none);

        if (waitTimeView != null) {
            waitTimeView.setText(getBranding().translate(info));
        }
    }

    /**
     * Stage 5.
     *
     * @see showAppointmentTime
     * @see showWaitMinutes
     */
    protected void updateWaitTime() {
        Store store = getSession();
        if (store != null && store.getHasDate()) {
            showAppointmentTime(store.getDate());
        } else if (store != null) {
            showWaitMinutes(store.getWaitTime());
        }
    }

    /**
     * Show the passed wait time.
     *
     * @param minutes Total wait time. Accepts -1 for "none" or -2 for "unavailable"
     */
    protected final void showWaitMinutes(int minutes) {
        String info;
        // -2 means unavailable. Every other negative value, such as -1, shows "none".
        if (minutes == -2) {
            info = getString(R.string.wait_unavailable);
        } else if (minutes < 0) {
            info = getString(R.string.wait_none);
        } else {
            // For non-negative values, the text is the store's wait time text followed by the
            // minutes label. With no store or no text, the label follows an empty string.
            Store store = getSession();
            String waitText;
            if (store == null || (waitText = store.getWaitTimeText()) == null) {
                waitText = "";
            }
            info = waitText + " " + getString(R.string.wait_minutes);
        }

        Intrinsics.checkNotNull(info);
        if (waitTimeView != null) {
            waitTimeView.setText(getBranding().translate(info));
        }
    }

    /**
     * Update the view for a specific employee choice.
     *
     * @param employee Choice
     */
    protected final void updateForEmployee(Booking employee) {
        Intrinsics.checkNotNullParameter(employee, "employee");

        Store store = getSession();
        if (store != null && store.getHasDate()) {
            showAppointmentTime(store.getDate());
        } else if (store != null) {
            // Without an appointment date, the wait shown is the one for the chosen employee's id.
            showWaitMinutes(store.getEmployeeWaitTime(employee.getId()));
        }
    }

    /**
     * Clears the geofence state, then shows the notification rationale or submits the check-in.
     */
    protected void proceedCheckIn() {
        // The geofence state is cleared before any submit path. submitCheckIn is called here only
        // when no rationale dialog or permission request was started.
        getNciApp().clearGeofenceState();
        if (!showNotificationRationale()) {
            submitCheckIn();
        }
    }

    /**
     * Stage 2.  Tell the server to get us some times
     */
    protected final void loadAppointmentTimes(Long employeeId, List productIds) {
        Intrinsics.checkNotNullParameter(productIds, "productIds");
        // The dialog must exist before the request starts so that its cancel listener can abort
        // this specific POST.
        progressDialog = ProgressDialog.show(this, getString(R.string.title_dialog),
                getString(R.string.msg_loading_times));
        ResponseCallback callback = result -> onTimesReceived(this, result);
        ServerClient apiService = apiClient;
        // Throws if called before onCreate has created the client.
        Intrinsics.checkNotNull(apiService);

        Store store = getSession();
        // With no store, org id 0 is sent. A null employee id is also sent as 0.
        HttpPost job = apiService.getAvailableTimes(
                store != null ? store.getId() : 0L,
                employeeId != null ? employeeId : 0L,
                productIds,
                callback);
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(dlg -> cancelPostAndRefresh(job, this, dlg));
        }

        // The button stays disabled until a result or a cancel calls refreshViews.
        if (checkInButton != null) {
            checkInButton.setEnabled(false);
        }
    }

    protected final Button getConfirmButton() {
        return checkInButton;
    }

    protected final TextView getDetailView() {
        return detailView;
    }

    protected final boolean canCheckIn() {
        return validateCheckIn(false);
    }

    /**
     * Compute the number steps involved in checking in.
     * Employee selection gives 3 steps, more than one product 2, otherwise 1; appointments add one more.
     *
     * @return Number of steps, 1 when there is no store.
     */
    protected final int getStepCount() {
        // Example: a published store with appointments gives 3 + 1 = 4 steps. An unpublished store
        // with two products and no date gives 2 steps.
        Store store = getSession();

        if (store != null) {
            int cnt;
            if (store.isPublished()) {
                cnt = 3;
            } else if (store.getProducts().size() > 1) {
                cnt = 2;
            } else {
                cnt = 1;
            }

            return store.getHasDate() ? cnt + 1 : cnt;
        }

        return 1;
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        super.setButtonsEnabled(enabled);
        // The submit button ANDs this flag with canCheckIn, so it has to be recomputed whenever
        // the flag changes.
        updateSubmitEnabled();
    }

    /**
     * Handle the result of the times request.
     * Stage 2.
     *
     * @param result Response holding the list of times
     */
    protected final void handleTimesResult(ApiResponse result) {
        Intrinsics.checkNotNullParameter(result, "result");

        // The progress dialog is hidden first, on both the success and the error paths.
        hideProgress();

        if (result.isError()) {
            Throwable cause = result.getError();

            // Only ServerException messages reach the user. Any other error shows the generic
            // server message.
            BaseActivity.BaseActivityCompanion.logAsyncException(cause, result.getRequest(), result.getTag());

            // Show any service exception to the user
            showToastOnUiThread(cause instanceof ServerException ? cause.getMessage() : getString(R.string.err_msg_server));
            runOnUiThread(errorRunnable);
            return;
        }

        // A null body is treated as an empty list, which leads to the "no appointments" toast in
        // openAppointmentSelection.
        JSONArray resultArray = (JSONArray) result.getData();
        if (resultArray == null) {
            resultArray = new JSONArray();
        }

        ArrayList times = new ArrayList(resultArray.length());

        try {
            int len = resultArray.length();
            // If a single element cannot be read as a string, the whole list is dropped and the
            // error path runs.
            for (int i = 0; i < len; i++) {
                times.add(resultArray.getString(i));
            }
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }

            showToastOnUiThread(getString(R.string.err_msg_server));
            runOnUiThread(errorRunnable);
            return;
        }

        // Success ... now show them
        runOnUiThread(() -> showAppointmentTimes(this, times));
    }

    /**
     * Start the activity to show appointment times.
     *
     * @param times List of times
     */
    protected final void openAppointmentSelection(ArrayList times) {
        Intrinsics.checkNotNullParameter(times, "times");

        // An empty list never opens the selection screen. The toast and the refresh re-enable the
        // button instead.
        if (times.isEmpty()) {
            showToastOnUiThread(getString(R.string.err_msg_appointments));
            refreshViews();
            return;
        }

        Intent intent = new Intent(this, SelectAppointment.class);
        intent.putStringArrayListExtra("rawAppointmentTimes", times);

        // Request code 1 is the code onActivityResult watches. An OK result for it finishes this
        // activity as well.
        startActivityForResult(intent, 1);

        // Refresh as we return from appointments
        refreshViews();
    }

    /**
     * Stage 5. Complete the check-in by storing values etc.
     *
     * @param orgId    Id of the organization
     * @param appId    Id of the check-in
     * @param waitTime Estimated wait in minutes
     * @param apptTime Date of the new appointment
     * @param empName  Name of guest's requested employee
     */
    protected final void completeCheckIn(long orgId, long appId, int waitTime, Date apptTime, String empName) {
        // Set guest values here so they're available for geofencing
        getNciApp().getGuest().update(orgId, appId, waitTime, apptTime, empName);

        // Start geofencing if it's checked in to the same place
        Store store = getSession();
        // Geofencing only starts when the confirmed org matches the store being viewed. A response
        // for another org updates only the guest.
        if (store != null && store.getId() == orgId) {
            // Update geofence location to store's location
            getNciApp().setStoreLatLng(store.getLocation());

            NCIApp nciApp = getNciApp();
            ServerClient apiService = apiClient;
            Intrinsics.checkNotNull(apiService);
            nciApp.maybeStartGeofencing(apiService, getSession());
        }

        // Topics and the check-in time are recorded only when a non-empty messaging token exists.
        String firebaseInfo = NciFirebaseMessagingService.fcmToken;
        if (firebaseInfo != null && firebaseInfo.length() > 0) {
            // Capture the data we need to subscribe
            getNciApp().getGuest().setFirebaseTopics(firebaseInfo);
            getNciApp().getGuest().setCheckInTime(System.currentTimeMillis());
        }

        getNciApp().saveGuest();
        // The check-in counter is incremented once per completed check-in.
        getNciApp().setNumCheckIns(getNciApp().getSavedNumCheckIns() + 1);

        Intent i = new Intent(this, CheckInConfirmation.class);
        startActivityForResult(i, 1);
        // RESULT_OK goes back to this activity's caller, and this activity finishes so that the
        // confirmation screen takes its place.
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Handle the result of the check-in.
     * Stage 3.
     *
     * @param result Check-in result
     */
    protected final void handleCheckInResult(ApiResponse result) {
        Intrinsics.checkNotNullParameter(result, "result");

        hideProgress();

        if (result.isError()) {
            Throwable cause = result.getError();

            BaseActivity.BaseActivityCompanion.logAsyncException(cause, result.getRequest(), result.getTag());

            String errorMsg;
            if (cause instanceof ServerException) {
                errorMsg = cause.getMessage();
                if (errorMsg == null) {
                    errorMsg = "";
                }

                // The result of this "(4)" check is not used
                StringsKt.endsWith(errorMsg, "(4)", false);
            } else {
                errorMsg = getString(R.string.err_msg_server);
            }
            showToastOnUiThread(errorMsg);
            runOnUiThread(errorRunnable);
            return;
        }
        JSONObject json;
        // The org id comes from the response tag, not from the JSON body.
        Long orgId = (Long)result.getTag();

        long appId;
        int waitTime;
        Date apptTime;
        String empName;

        try {
            json = (JSONObject) result.getData();
            if (json == null) {
                return;
            }
            // getLong and getInt throw JSONException when their key is missing, which sends the
            // response down the error path. appointmentTime and requestedEmployee are read with
            // opt calls, so they may be absent.
            appId = ConfigUtils.getObjectAtPath(json, "objectId.idSnapshot").getLong("id");
            waitTime = json.getInt("estimatedWaitMinutes");
            apptTime = ConfigUtils.parseDate(json.optString("appointmentTime"));

            // Get the name of the requested employee
            JSONObject jsonBarber = json.optJSONObject("requestedEmployee");
            empName = jsonBarber != null ? Booking.FACTORY.fromJson(jsonBarber).getDisplayName() : null;
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }

            showToastOnUiThread(getString(R.string.err_msg_server));
            runOnUiThread(errorRunnable);
            return;
        }
        // Completion starts activities and finishes this one, so it runs on the UI thread.
        runOnUiThread(() -> completeCheckInFromCallback(this, orgId, appId, waitTime, apptTime, empName));
    }

    /**
     * Process the wait times from the result. Store in memory.
     * Stage 3.
     *
     * @param empWaitTimes Employee wait times
     * @param orgId       Idx of the organization
     */
    protected final void storeWaitTimes(LongSparseArray<Integer> empWaitTimes, long orgId) {
        Intrinsics.checkNotNullParameter(empWaitTimes, "empWaitTimes");

        // Only process if we're looking at the same location
        Store store = getSession();
        // Results for a store other than the one now shown are dropped. The loader is still
        // rescheduled and the views are still refreshed.
        if (store != null && orgId == store.getId()) {
            store.setEmployeeWaitTimes(empWaitTimes);
        }
        // A delay of -1 lets the loader compute the time left until this data goes stale.
        waitTimesLoader.scheduleIfIdle(-1L);
        refreshViews();
    }

    /**
     * Extract the wait times from the JSON object.
     * Stage 2.
     * <p>
     * Parsing errors are only logged.
     *
     * @param jsonWaitTimes JSON object keyed by user idx with int values
     * @param orgId         Idx of the organization
     * @param runnable      Not used here.
     */
    protected final void parseWaitTimes(JSONObject jsonWaitTimes, long orgId, Runnable runnable) {
        Intrinsics.checkNotNullParameter(jsonWaitTimes, "result");

        Exception exception = null;
        try {
            // Keys are parsed as long user ids. A non-numeric key or a non-int value drops the
            // whole batch.
            LongSparseArray<Integer> times = new LongSparseArray<>(jsonWaitTimes.length());

            Iterator<String> keys = jsonWaitTimes.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int v = jsonWaitTimes.getInt(k);

                Intrinsics.checkNotNull(k);
                times.put(Long.parseLong(k), v);
            }
            // Storing is posted to the UI thread so that the session is only changed there.
            runOnUiThread(() -> storeWaitTimesOnUi(this, times, orgId));
        } catch (JSONException | NumberFormatException ex) {
            exception = ex;
        }
        if (exception != null) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), exception);
            }
        }
    }

    /**
     * Called by the confirm checkin button when we're ready to submit the entire checkin.
     *
     * @param v is the button the user clicked
     */
    public void checkMeIn(View v) {
        Intrinsics.checkNotNullParameter(v, "v");

        dismissKeyboard(v);
        // validateCheckIn(true) runs the full submit checks. When it fails, nothing is sent.
        if (validateCheckIn(true)) {
            proceedCheckIn();
        }
    }

    /**
     * Process the employees from the result. Store in memory.
     * Stage 3.
     *
     * @param newEmployees Current employee list
     * @param orgId        Idx of the organization
     */
    protected final void storeEmployees(List newEmployees, long orgId) {
        Intrinsics.checkNotNullParameter(newEmployees, "newEmployees");

        /*
         * Only change values if it's the current org.
         */
        Store session = getSession();
        // Employees from a previous store are not written into the current session.
        if (session != null && orgId == session.getId()) {
            session.setEmployees(newEmployees);
        }
        // Re-start the loader
        employeesLoader.scheduleIfIdle(-1L);

        refreshViews();
    }

    /**
     * Extract the employees from the JSON array.
     * Stage 2.
     *
     * @param jsonEmployees JSON array of employees
     * @param orgId         Idx of the organization
     * @param runnable      Only called if there is an exception in processing.
     */
    protected final void parseEmployees(JSONArray jsonEmployees, long orgId, Runnable runnable) {
        Intrinsics.checkNotNullParameter(jsonEmployees, "result");

        try {
            int len = jsonEmployees.length();
            List newEmployees = new ArrayList(len);

            for (int i = 0; i < len; i++) {
                newEmployees.add(Booking.FACTORY.fromJson(jsonEmployees.getJSONObject(i)));
            }
            runOnUiThread(() -> storeEmployeesOnUi(this, newEmployees, orgId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }
            // The caller's runnable is posted only on a parse failure. On success, storeEmployees
            // reschedules the loader instead.
            runOnUiThread(runnable);
        }
    }

    /**
     * Process the products from the result. Store in memory.
     * Stage 3.
     *
     * @param newProducts Current product list
     * @param orgId       Idx of the organization
     */
    protected final void storeProducts(List newProducts, long orgId) {
        Intrinsics.checkNotNullParameter(newProducts, "newProducts");

        /*
         * Only change values if it's the current org.
         */
        Store session = getSession();
        // Products from a previous store are not written into the current session.
        if (session != null && orgId == session.getId()) {
            session.setProducts(newProducts);
        }
        // Re-start the loader
        productsLoader.scheduleIfIdle(-1L);

        refreshViews();
    }

    /**
     * Show the StoreInfo activity
     *
     * @param v Clicked view
     */
    @Override
    public void goNext(View v) {
        openStoreInfo(v);
    }

    /**
     * Extract the products from the JSON array.
     * Stage 2.
     *
     * @param jsonProducts JSON array of products
     * @param orgId        Idx of the organization
     * @param runnable     Only called if there is an exception in processing.
     */
    protected final void parseProducts(JSONArray jsonProducts, long orgId, Runnable runnable) {
        Intrinsics.checkNotNullParameter(jsonProducts, "result");

        try {
            int len = jsonProducts.length();
            List newProducts = new ArrayList(len);

            for (int i = 0; i < len; i++) {
                newProducts.add(Product.Companion.fromJson(jsonProducts.getJSONObject(i)));
            }

            runOnUiThread(() -> storeProductsOnUi(this, newProducts, orgId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), ex);
            }
            // The caller's runnable is posted only on a parse failure. On success, storeProducts
            // reschedules the loader instead.
            runOnUiThread(runnable);
        }
    }

    /**
     * Extract store values from the JSON object.
     * Stage 2.
     *
     * @param jsonStore JSON object with store info
     * @param orgId     Idx of the organization
     * @param runnable  Not used here.
     */
    protected final void parseStoreInfo(JSONObject jsonStore, long orgId, Runnable runnable) {
        Intrinsics.checkNotNullParameter(jsonStore, "result");

        Exception exception = null;
        try {
            // With no session there is nothing to copy, so the response is ignored.
            Store session = getSession();
            if (session == null) {
                return;
            }

            // Copy the current store and apply the new values
            Store newStore = new Store();
            newStore.update(session);
            newStore.setWaitTime(jsonStore.getInt("wait"));
            newStore.setDate(ConfigUtils.parseDate(jsonStore.optString("appt")));
            runOnUiThread(() -> storeStoreInfoOnUi(this, newStore, orgId));
        } catch (JSONException ex) {
            exception = ex;
        }

        if (exception != null) {
            if (Log.isLoggable(getLogTag(), Log.WARN)) {
                Log.w(getLogTag(), exception);
            }

            // The last wait time remains unchanged.
        }
    }

    /**
     * Process the store information from the parsed result. Store in memory.
     * Stage 3.
     *
     * @param storeInfo Updated store
     * @param orgId     Idx of the organization
     */
    protected final void storeStoreInfo(Store storeInfo, long orgId) {
        Intrinsics.checkNotNullParameter(storeInfo, "storeInfo");

        // Only process if we're looking at the same org that was updated
        Store session = getSession();
        // Store info for another org is ignored, but polling continues.
        if (session != null && orgId == session.getId()) {
            session.update(storeInfo);
        }
        storeInfoLoader.scheduleIfIdle(-1L);
    }

    /**
     * Stage 3. Submit the check-in
     */
    protected final void submitCheckIn() {
        // The progress dialog is created before the request so that its cancel listener can abort
        // this PUT.
        progressDialog = ProgressDialog.show(this, getString(R.string.title_checkin), getString(R.string.check_message));

        ResponseCallback callback = result -> handleCheckInResultOnUi(this, result);

        ServerClient apiService = apiClient;
        Intrinsics.checkNotNull(apiService);
        Store store = getSession();
        // With no store, org id 0 is sent. The request body records whether notifications can
        // currently be shown.
        HttpPut job = apiService.updateCheckIn(store != null ? store.getId() : 0L, getNciApp().buildRequestJson(NciFirebaseMessagingService.Companion.canShowNotifications(this)), callback);

        if (progressDialog != null) {
            progressDialog.setOnCancelListener(dlg -> cancelPutAndRefresh(job, this, dlg));
        }

        if (checkInButton != null) {
            checkInButton.setEnabled(false);
        }
    }

    /**
     * Called with Check-in completes
     *  @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request code 1 is propagated. Any other code or result keeps this
        // activity open.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Called when the activity is starting
     *
     * @param savedInstanceState Bundle object containing the activity's previous state, if it was frozen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, not in the constructor. Every path that uses apiClient calls checkNotNull
        // and throws if it is used earlier.
        apiClient = getNciApp().createServerService();
    }

    /**
     * Called when the activity looses focus.
     */
    @Override
    protected void onPause() {
        // The four loaders are stopped and the listener is removed here, mirroring onResume, so no
        // polling or wait time callback reaches a paused activity.
        productsLoader.cancel();
        employeesLoader.cancel();
        waitTimesLoader.cancel();
        storeInfoLoader.cancel();
        Store store = getSession();
        if (store != null) {
            store.removeWaitTimeListener(refreshListener);
        }

        super.onPause();
    }

    /**
     * On "Powered By <img/>" click
     *
     * @param v Powered by icon
     */
    @Override
    public void onPoweredByClick(View v) {
        startActivity(new Intent(this, LicensePreview.class));
    }

    /**
     * Called when the activity receives focus
     */
    @Override
    protected void onResume() {
        super.onResume();

        int validColor;
        // Blue is used when the branding has no status color.
        StatusBranding statusBranding = getBranding().statusBranding;
        Integer primaryColor;
        if (statusBranding != null && (primaryColor = statusBranding.primaryOrCheckIn) != null) {
            validColor = primaryColor;
        } else {
            validColor = Color.BLUE;
        }
        // Get the store from memory, most recent, updated version
        Store store = getSession();

        // Now update all the labels
        if (titleView != null) {
            titleView.setTextColor(validColor);
        }
        if (waitTimeView != null) {
            waitTimeView.setTextColor(validColor);
        }
        if (checkInButton != null) {
            checkInButton.setBackgroundTintList(ConfigUtils.colorStateList(validColor));
        }

        if (waitLabelView != null) {
            // The label switches to appointment time when the store takes dates. A colon is
            // appended before translation.
            String label = getString(store != null && store.getHasDate() ? R.string.appt_time : R.string.wait_time) + ":";

            waitLabelView.setText(getBranding().translate(label));
        }

        if (store != null) {
            // Added on every resume and removed in onPause, so the listener is registered at most
            // once while resumed.
            store.addWaitTimeListener(refreshListener);
        }

        // Called directly so that the current wait time appears immediately, without waiting for a
        // change.
        refreshListener.onChanged();
        productsLoader.scheduleIfIdle(-1);
        storeInfoLoader.scheduleIfIdle(-1);

        // Employee loaders only run when the store uses employee selection
        if (store != null && store.isPublished()) {
            employeesLoader.scheduleIfIdle(-1);

            /*
             * Don't get majical estimated wait times if we're using appointments
             */
            if (!store.getHasDate()) {
                waitTimesLoader.scheduleIfIdle(-1);
            }
        }

        // Name
        if (titleView != null)
            titleView.setText(store != null ? store.getName() : null);

        // Selected barbers and number of steps
        updateSubtitle();
    }

    /**
     * Returns true when a dialog or a system permission request was started, which means the
     * caller must not submit. Returns false when the caller should submit right away.
     */
    protected final boolean showNotificationRationale() {
        // A dialog that is already on screen is never stacked.
        if (permissionDialogShown) {
            return false;
        }
        // Below API 33, or when permission is already granted, no prompt is needed.
        if (!isNotificationPermissionMissing()) {
            return false;
        }
        NCIApp app = NCIApp.Companion.get();
            // After two prompts, and once the system no longer suggests a rationale, the dialog is
            // skipped and the system request is made directly.
            if (app.getNotificationPromptCount() >= 2
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS
                    )) {
                return requestNotificationPermission();
            }
        Dialog dialog = new LocationRationaleDialog(
                this,
                new NotificationsDisclosureFunction(this)
                );
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080×2400 screen gives a 1026×2280 dialog.
        int dialogWidth = (int) (metrics.widthPixels * 0.95);
        int dialogHeight = (int) (metrics.heightPixels * 0.95);
        dialog.setOnDismissListener(d -> clearDismissFlag(this, d));
        // The flag is set before show() so that a second submit cannot open another dialog. The
        // dismiss listener clears it.
        permissionDialogShown = true;
        dialog.show();
        Window window = dialog.getWindow();
        if (
                window != null
        ) {
            window.setLayout(dialogWidth, dialogHeight);
        }
        window = dialog.getWindow();
        if (
                window != null
        ) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // persist the count so we don't repeatedly prompt the
        // user if they decide to deny
        //
        app.setNotificationPromptCount(
                app.getNotificationPromptCount() + 1
        );

        // The prompt count above is raised once per dialog shown, and it drives the skip rule
        // after two prompts.
        return true;
    }

    /**
     * Caches commonly used widget IDs for fast access
     */
    @Override
    public void setContentView(int layoutResID) {
        // Views are looked up here, so they stay null until a subclass calls setContentView. Every
        // update null-checks them for that reason.
        super.setContentView(layoutResID);

        titleView = findViewById(R.id.txtTitle);
        detailView = findViewById(R.id.txtSubtitle);
        waitLabelView = findViewById(R.id.lblWaitTime);
        waitTimeView = findViewById(R.id.txtWaitTime);
        checkInButton = findViewById(R.id.show_preference_button);

        String title = getBranding().getNciTitle();
        if (title != null)
            setTitle(title);
    }

    /**
     * Update the enabled status of the relevant views. Calls updateSubmitEnabled, updateConfirmButton
     * <p>
     * Stage 4.
     */
    protected void refreshViews() {
        updateSubmitEnabled();
        updateConfirmButton();
    }

    /**
     * Just map canCheckIn to the submit button
     */
    protected void updateSubmitEnabled() {
        if (checkInButton != null) {
            // The button needs both the shared buttons-enabled flag and a valid check-in.
            checkInButton.setEnabled(isButtonsEnabled() && canCheckIn());
        }
    }

    private final boolean isNotificationPermissionMissing() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions it always counts as present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED;
    }

    private final String stringOrResource(
            String text,
            int resourceId
    ) {
        // A non-null branding text wins over the resource.
        if (text == null) {
            text = getString(resourceId);
            Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        }
        return text;
    }

    /**
     * Returns true only when the system request was launched. Its answer then arrives in
     * onNotificationPermissionResult, which submits.
     */
    private final boolean requestNotificationPermission() {
        if (isNotificationPermissionMissing()) {
            notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
            );
            return true;
        }
        return false;
    }

    /**
     * Open the StoreInfo activity
     */
    private final void openStoreInfo(View v) {
        Intent intent = new Intent(
                this,
                StoreInfo.class
        );
        startActivity(intent);
    }

    /**
     * Holds no members. The public constructor only forwards to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

}
