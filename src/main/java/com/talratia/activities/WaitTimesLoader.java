package com.talratia.activities;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;

import async.ResponseCallback;

import app.branding.Store;

import com.talratia.services.ServerClient;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Get estimated wait times
 */
public final class WaitTimesLoader extends BaseActivity.PollingTask {
    final AbstractCheckInActivity owner;

    /**
     * PollingTask is an inner class of BaseActivity, so the owner has to be bound with
     * owner.super().
     */
    WaitTimesLoader(AbstractCheckInActivity owner) {
        owner.super();
        this.owner = owner;
    }

    /**
     * A delay of -1 is replaced by the time remaining until the loaded wait times get stale.
     */
    @Override
    public long getNextDelay(long current) {
        Store store = owner.getSession();

        // -1 becomes the time left until the wait times go stale, but only once every employee has
        // a wait time. Example: with a 60000 ms timeout and an update 15000 ms ago, the result is
        // 45000. Older data gives a negative delay. The updated time must be on the uptimeMillis
        // clock.
        if (current == -1 && store != null && store.hasAllEmployeeWaitTimes()) {
            current = Math.min(
                    AbstractCheckInActivity.getDefaultTimeout(),
                    AbstractCheckInActivity.getDefaultTimeout() - (SystemClock.uptimeMillis() - store.getEmployeeWaitTimesUpdatedAt()));
        }
        return current;
    }

    /**
     * Do a poll.
     */
    @Override
    protected void doPoll(ResponseCallback callback) {
        Store store = owner.getSession();
        // No request is made without a store or a callback.
        if (store != null && callback != null) {
            ServerClient apiService = AbstractCheckInActivity.getApiClient(owner);
            Intrinsics.checkNotNull(apiService);
            apiService.getEmployeeWaitTimes(store.getId(), callback);
        }
    }

    /**
     * Handle a result from a poll.
     *
     * @param timesJson Parsed result
     * @param orgId     For storing
     * @param task      Runnable to post back
     */
    @Override
    public void onResultReceived(Object timesJson, long orgId, Runnable task) {
        handleWaitTimes((JSONObject) timesJson, orgId, task);
    }

    /**
     * Handle the employee wait times.
     *
     * @param result   JSONObject with wait times from server
     * @param orgId    ID of org
     * @param runnable Passed on to the parser
     */
    protected void handleWaitTimes(JSONObject result, long orgId, Runnable runnable) {
        // A null result is parsed as an empty object.
        owner.parseWaitTimes(
                result != null ? result : new JSONObject(), orgId, runnable);
    }
}
