package com.talratia.activities;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;

import async.ResponseCallback;

import app.branding.Store;

import com.talratia.services.ServerClient;
import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

/**
 * Get the store's status: its wait time and next appointment
 */
public final class StoreInfoLoader extends BaseActivity.PollingTask {
    final AbstractCheckInActivity owner;

    /**
     * When the last status arrived
     */
    private long updatedAt;

    StoreInfoLoader(AbstractCheckInActivity owner) {
        owner.super();
        this.owner = owner;
    }

    /**
     * A delay of -1 is replaced by the time remaining until the loaded status gets stale.
     */
    @Override
    public long getNextDelay(long current) {
        if (current == -1 && updatedAt != 0L) {
            current = Math.min(
                    AbstractCheckInActivity.getDefaultTimeout(),
                    AbstractCheckInActivity.getDefaultTimeout() - (SystemClock.uptimeMillis() - updatedAt));
        }
        return current;
    }

    /**
     * Do a poll.
     */
    @Override
    protected void doPoll(ResponseCallback callback) {
        Store store = owner.getSession();
        if (store != null && callback != null) {
            ServerClient apiService = AbstractCheckInActivity.getApiClient(owner);
            Intrinsics.checkNotNull(apiService);
            apiService.getStoreStatus(store.getId(), callback);
        }
    }

    /**
     * Handle a result from a poll.
     *
     * @param storeJson Parsed result
     * @param orgId     For storing
     * @param task      Runnable to post back
     */
    @Override
    public void onResultReceived(Object storeJson, long orgId, Runnable task) {
        updatedAt = SystemClock.uptimeMillis();
        handleStoreInfo((JSONObject) storeJson, orgId, task);
    }

    /**
     * Handle the store's status. Parse and store for next poll iteration.
     *
     * @param result   JSONObject with the store's "wait" and "appt"
     * @param orgId    ID of org. May have changed.
     * @param runnable Passed on to the parser
     */
    protected void handleStoreInfo(JSONObject result, long orgId, Runnable runnable) {
        owner.parseStoreInfo(result != null ? result : new JSONObject(), orgId, runnable);
    }
}
