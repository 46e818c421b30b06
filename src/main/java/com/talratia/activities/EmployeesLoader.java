package com.talratia.activities;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;

import async.ResponseCallback;

import app.branding.Store;

import com.talratia.services.ServerClient;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONArray;

/**
 * Get employees
 */
public final class EmployeesLoader extends BaseActivity.PollingTask {
    final AbstractCheckInActivity owner;

    /**
     * PollingTask is an inner class of BaseActivity, so the owner has to be bound with
     * owner.super().
     */
    EmployeesLoader(AbstractCheckInActivity owner) {
        owner.super();
        this.owner = owner;
    }

    /**
     * A delay of -1 is replaced by the time remaining until the loaded employees get stale.
     */
    @Override
    public long getNextDelay(long current) {
        Store store = owner.getSession();

        // -1 becomes the time left until the employees go stale. Example: with a 60000 ms timeout
        // and an update 15000 ms ago, the result is 45000. Data older than the timeout gives a
        // negative delay. With no employees, -1 is returned unchanged. The updated time must be on
        // the uptimeMillis clock.
        if (current == -1 && store != null && store.hasEmployees()) {
            current = Math.min(
                    AbstractCheckInActivity.getDefaultTimeout(),
                    AbstractCheckInActivity.getDefaultTimeout() - (SystemClock.uptimeMillis() - store.getEmployeesUpdatedAt()));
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
            apiService.getEmployees(store.getId(), callback);
        }
    }

    /**
     * Handle a result from a poll.
     *
     * @param employeesJson Parsed result
     * @param orgId     For storing
     * @param task      Runnable to post back
     */
    @Override
    public void onResultReceived(Object employeesJson, long orgId, Runnable task) {
        handleEmployees((JSONArray) employeesJson, orgId, task);
    }

    /**
     * Handle the new employees. Parse and store for next poll iteration.
     *
     * @param result   JSONArray with employees from server
     * @param orgId    ID of org. May have changed.
     * @param runnable to run
     */
    protected void handleEmployees(JSONArray result, long orgId, Runnable runnable) {
        // A null result is parsed as an empty array.
        owner.parseEmployees(result != null ? result : new JSONArray(), orgId, runnable);
    }
}
