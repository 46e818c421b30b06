/*
 * Lets the user turn a reminder alert for the current store on or off and pick a threshold of 5 to
 * 30 minutes, keeping that reminder on the server and as a map in the "Reminders" preference keyed
 * by store id. When a stored reminder exists, onCreate hides the controls, fetches it from the
 * server, and applySettingsResponse and showSettings copy its mask and threshold into the switch
 * and spinner before finishLoading shows the controls again. Later switch or spinner changes go
 * through loadSettings, which updates the stored reminder or creates one. Each create or update
 * reply is written back to the preference by saveReminder. The updating flag, set before the fetch
 * and cleared in finishLoading, makes both listeners ignore the changes the code makes itself.
 */
package com.talratia.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;

import async.ApiResponse;
import async.ResponseCallback;

import app.branding.StatusBranding;
import app.branding.Store;

import com.talratia.R;
import com.talratia.services.ServerClient;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemindersActivity extends BrandedActivity {
    public static final Companion Companion = new Companion(null);

    private ServerClient service;
    private ArrayAdapter spinnerAdapter;
    /**
     * Android ID of the device, read once in onCreate and sent with every create request.
     */
    private String deviceToken = "";
    private String bundleId = "";
    private SwitchCompat alertSwitch;
    private Spinner thresholdSpinner;
    private TextView summaryView;
    private ProgressBar progressBar;
    /**
     * True from the start of a fetch until finishLoading; both listeners return early while it is
     * set, so filling in the controls does not change the mask or send anything to the server.
     */
    private boolean updating;
    /**
     * Bit 0 is read as alert-on when a fetched reminder is shown; the switch adds or removes 1, so
     * the default 2 becomes 3 when switched on, and loadSettings only creates a new reminder once
     * the mask is above 2.
     */
    private int alertMask = 2;
    /**
     * Default 15 matches spinner index 2, the "15 min" entry.
     */
    private int alertThresholdMinutes = 15;
    private String[] thresholdLabels = new String[0];

    @Override
    public void goNext(View view) {
        openStoreInfo(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders);
        getActionButton().setVisibility(View.VISIBLE);
        TextView orgName = (TextView) findViewById(R.id.org_name);
        Store session = getSession();
        orgName.setText(session != null ? session.getName() : null);
        StatusBranding statusBranding = getBranding().statusBranding;
        Integer primaryOrCheckIn = statusBranding != null ? statusBranding.primaryOrCheckIn : null;
        // Falls back to blue when branding gives no primary color.
        if (primaryOrCheckIn == null) {
            primaryOrCheckIn = Color.BLUE;
        }
        orgName.setTextColor(primaryOrCheckIn.intValue());
        this.deviceToken = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        this.bundleId = getApplicationContext().getPackageName();
        this.service = getNciApp().createServerService();
        this.alertSwitch = (SwitchCompat) findViewById(R.id.threshold_toggle);
        this.thresholdSpinner = (Spinner) findViewById(R.id.threshold_spinner);
        this.summaryView = (TextView) findViewById(R.id.threshold_summary);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.thresholdLabels = new String[]{"5 min", "10 min", "15 min", "20 min", "25 min", "30 min"};
        this.spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, this.thresholdLabels);
        Spinner spinner = this.thresholdSpinner;
        // The spinner stays disabled until the alert is switched on, here or in showSettings.
        if (spinner != null) {
            spinner.setEnabled(false);
        }
        Spinner spinner2 = this.thresholdSpinner;
        if (spinner2 != null) {
            spinner2.setAdapter(this.spinnerAdapter);
        }
        SwitchCompat switchCompat = this.alertSwitch;
        if (switchCompat != null) {
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int i;
                    Spinner spinner;
                    // Skipped while a fetch is applied, so the setChecked call in showSettings
                    // neither alters the mask nor sends an update.
                    if (!RemindersActivity.this.updating) {
                        RemindersActivity remindersActivity = RemindersActivity.this;
                        i = remindersActivity.alertMask;
                        // On adds 1 and off removes 1; e.g. 2 becomes 3 and then 2 again.
                        remindersActivity.alertMask = i + (isChecked ? 1 : -1);
                        spinner = RemindersActivity.this.thresholdSpinner;
                        if (spinner != null) {
                            spinner.setEnabled(isChecked);
                        }
                        RemindersActivity.this.loadSettings();
                    }
                }
            });
        }
        AdapterView thresholdSpinner2 = this.thresholdSpinner;
        if (thresholdSpinner2 != null) {
            thresholdSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                    if (!RemindersActivity.this.isLoading()) {
                        // Index to minutes: 0 gives 5, 2 gives 15, 5 gives 30.
                        RemindersActivity.this.setThresholdMinutes((index + 1) * 5);
                        RemindersActivity.reloadSettings(RemindersActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        Map rObj = findReminder();
        // With no stored reminder for this store nothing is fetched; the screen starts at 15
        // minutes with the alert off.
        if (rObj == null) {
            Spinner spinner4 = this.thresholdSpinner;
            if (spinner4 != null) {
                // The false argument selects the entry without animation.
                spinner4.setSelection(2, false);
                return;
            }
            return;
        }
        // Set before the fetch so the listeners stay quiet; the controls are hidden behind the
        // progress bar until finishLoading.
        this.updating = true;
        ProgressBar progressBar2 = this.progressBar;
        if (progressBar2 != null) {
            progressBar2.setVisibility(View.VISIBLE);
        }
        SwitchCompat switchCompat2 = this.alertSwitch;
        if (switchCompat2 != null) {
            switchCompat2.setVisibility(View.GONE);
        }
        Spinner spinner3 = this.thresholdSpinner;
        if (spinner3 != null) {
            spinner3.setVisibility(View.GONE);
        }
        TextView textView = this.summaryView;
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        loadReminder(rObj);
    }

    /**
     * Sends the current mask and threshold, updating the stored reminder when one exists and
     * otherwise possibly creating one.
     */
    private final void loadSettings() {
        Map rObj = findReminder();
        if (rObj == null) {
            // No stored reminder yet: create one only once the alert has been switched on
            if (this.alertMask > 2) {
                createReminder();
            }
        } else {
            updateReminder(rObj);
        }
    }

    /**
     * Posts name, mask and threshold for the stored reminder's id; the reply replaces the local
     * copy through saveReminder.
     */
    private final void updateReminder(Map<String, Object> rObj) {
        JSONObject body = new JSONObject();
        String name = (String) rObj.get("name");
        try {
            body.put("namePlain", name);
            body.put("alertMask", this.alertMask);
            body.put("alertThresholdMinutes", this.alertThresholdMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reads the id through its string form, e.g. Integer 42 gives 42L; a missing id gives
        // "null" and parseLong throws NumberFormatException.
        long id = Long.parseLong(String.valueOf(rObj.get("id")));
        final RemindersActivity remindersActivity = this;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public final void onComplete(ApiResponse it) {
                // A null response is dropped and the stored copy stays as it was.
                if (it != null) {
                    remindersActivity.saveReminder(it);
                }
            }
        };
        ServerClient serverClient = this.service;
        serverClient.postAlertForCustomer(id, body, callback);
    }

    /**
     * Turns a server reply into the four-field map kept locally and stores it under the current
     * store's id, replacing any earlier entry for that store.
     */
    private final void saveReminder(ApiResponse response) {
        JSONObject body = (JSONObject) response.getData();
        if (body != null) {
            validateReminder(body);
            // A missing field throws JSONException, which is logged; since the preference is
            // written only after all reads, nothing is stored then.
            try {
                int reminderId = body.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id");
                Map rObj = new HashMap();
                rObj.put("id", Integer.valueOf(reminderId));
                rObj.put("name", body.getString("name"));
                rObj.put("alertMask", Integer.valueOf(body.getInt("alertMask")));
                rObj.put("alertThresholdMinutes", Integer.valueOf(body.getInt("alertThresholdMinutes")));
                // Stored reminders are keyed by the current store
                Map storedReminders = new HashMap(getNciApp().getMapPref("Reminders"));
                Store session = getSession();
                // The key is the store id as a string, or "0" without a session, the same key
                // findReminder reads.
                storedReminders.put(String.valueOf(session != null ? session.getId() : 0L), rObj);
                getNciApp().saveReminders(storedReminders);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the four fields the callers need and logs a stack trace at the first one missing; it
     * returns nothing, so callers go on either way.
     */
    private final void validateReminder(JSONObject response) {
        try {
            response.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id");
            response.getString("name");
            response.getInt("alertMask");
            response.getInt("alertThresholdMinutes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final void reloadSettings(RemindersActivity activity) {
        activity.loadSettings();
    }

    public final void setThresholdMinutes(int i) {
        this.alertThresholdMinutes = i;
    }

    /**
     * Builds a new reminder whose store field is the nested reference {objectId: {entityName:
     * "Store", idSnapshot: {id}}}, with id 0 when there is no session.
     */
    private final void createReminder() {
        JSONObject payload = new JSONObject();
        try {
            JSONObject idSnapshot = new JSONObject();
            Store session = getSession();
            idSnapshot.put("id", session != null ? session.getId() : 0L);
            JSONObject objectId = new JSONObject();
            objectId.put("entityName", "Store");
            objectId.put("idSnapshot", idSnapshot);
            JSONObject storeRef = new JSONObject();
            storeRef.put("objectId", objectId);
            // The name gets a suffix of 10 random characters from randomString.
            payload.put("namePlain", "Reminder " + randomString(10));
            // The Android ID and package name go into the device token and bundle id fields.
            payload.put("iosDeviceToken", this.deviceToken);
            payload.put("iosBundleId", this.bundleId);
            payload.put("alertMask", this.alertMask);
            payload.put("alertThresholdMinutes", this.alertThresholdMinutes);
            payload.put("store", storeRef);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RemindersActivity remindersActivity = this;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public final void onComplete(ApiResponse it) {
                if (it != null) {
                    remindersActivity.saveReminder(it);
                }
            }
        };
        ServerClient serverClient = this.service;
        // The reply goes through saveReminder, so the next change finds a stored reminder and
        // updates it instead of creating another.
        serverClient.postCustomerAlert(payload, callback);
    }

    /**
     * Fetches the stored reminder by id, sending only its name; the reply goes to
     * applySettingsResponse, which ends the loading state begun in onCreate.
     */
    private final void loadReminder(Map<String, Object> rObj) {
        JSONObject payload = new JSONObject();
        String name = (String) rObj.get("name");
        try {
            payload.put("namePlain", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long id = Long.parseLong(String.valueOf(rObj.get("id")));
        final RemindersActivity remindersActivity = this;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public final void onComplete(ApiResponse it) {
                if (it != null) {
                    remindersActivity.applySettingsResponse(it);
                }
            }
        };
        ServerClient serverClient = this.service;
        serverClient.sendCustomerAlert(id, payload, callback);
    }

    private final void applySettingsResponse(ApiResponse response) {
        JSONObject body = (JSONObject) response.getData();
        if (body != null) {
            validateReminder(body);
            try {
                // Fields are read one by one, so if the threshold is missing the mask has already
                // been taken from the reply.
                this.alertMask = body.getInt("alertMask");
                this.alertThresholdMinutes = body.getInt("alertThresholdMinutes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shown, and done loading, with what could be read
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                RemindersActivity.this.showSettings();
            }
        });
    }

    private final void showSettings() {
        // Spinner entries start at 5 minutes and step by 5
        Spinner thresholdSpinner2 = this.thresholdSpinner;
        if (thresholdSpinner2 != null) {
            // E.g. 15 minutes gives (15 / 5) - 1 = 2, the "15 min" entry.
            thresholdSpinner2.setSelection((this.alertThresholdMinutes / 5) - 1, false);
        }
        int alertMask2 = this.alertMask;
        // Only bit 0 is tested: mask 3 turns the switch on, mask 2 leaves it as it is.
        if ((alertMask2 & 1) != 0) {
            SwitchCompat switchCompat = this.alertSwitch;
            if (switchCompat != null) {
                switchCompat.setChecked(true);
            }
            SwitchCompat switchCompat2 = this.alertSwitch;
            if (switchCompat2 != null) {
                // Skips the toggle animation so the switch shows the loaded state at once.
                switchCompat2.jumpDrawablesToCurrentState();
            }
            Spinner spinner = this.thresholdSpinner;
            if (spinner != null) {
                spinner.setEnabled(true);
            }
        }
        // Posting rather than calling finishLoading directly keeps updating true until messages
        // already queued on this thread have run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                RemindersActivity.this.finishLoading();
            }
        }, 0L);
    }

    /**
     * Clears the flag so user changes are sent again and swaps the progress bar for the controls.
     */
    private final void finishLoading() {
        this.updating = false;
        ProgressBar progressBar2 = this.progressBar;
        if (progressBar2 != null) {
            // INVISIBLE keeps the progress bar's layout space, unlike the GONE used for the
            // controls.
            progressBar2.setVisibility(View.INVISIBLE);
        }
        SwitchCompat switchCompat = this.alertSwitch;
        if (switchCompat != null) {
            switchCompat.setVisibility(View.VISIBLE);
        }
        Spinner spinner = this.thresholdSpinner;
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        TextView textView = this.summaryView;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    public final boolean isLoading() {
        return this.updating;
    }

    private final void openStoreInfo(View v) {
        startActivity(new Intent(this, StoreInfo.class));
    }

    /**
     * Builds i characters, each chosen by scaling Math.random() to an index from 0 to length - 1
     * of the alphabet.
     */
    private final String randomString(int i) {
        StringBuilder sb = new StringBuilder(i);
        String alphabet = "abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int index = 0; index < i; index++) {
            sb.append(alphabet.charAt((int) (Math.random() * alphabet.length())));
        }
        return sb.toString();
    }

    /**
     * Finds this store's entry in the "Reminders" preference and parses its string form back into
     * a map; returns null when the store has none.
     */
    private final Map<String, Object> findReminder() {
        Map reminders = getNciApp().getMapPref("Reminders");
        Store session = getSession();
        Object reminder = reminders.get(String.valueOf(session != null ? session.getId() : 0L));
        return reminder == null ? null : getNciApp().parseMap(reminder.toString(), null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
