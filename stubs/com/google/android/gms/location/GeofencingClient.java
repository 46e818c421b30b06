// Stand-in for Google Play services geofencing (a device service of Google Play services, which these
// machines lack): it keeps the geofences added and the request ids removed, and answers with completed Tasks.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class GeofencingClient {
    private final List<Geofence> geofences = new ArrayList<>();
    private final List<String> removedRequestIds = new ArrayList<>();

    GeofencingClient() {
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            removeById(geofence.getRequestId());
            geofences.add(geofence);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            removeById(requestId);
            removedRequestIds.add(requestId);
        }
        return Tasks.forResult(null);
    }

    /** The geofences registered now (the real client has no getter for them). */
    public synchronized List<Geofence> getGeofences() {
        return Collections.unmodifiableList(new ArrayList<>(geofences));
    }

    /** Every request id passed to removeGeofences, in order (the real client has no getter for them). */
    public synchronized List<String> getRemovedRequestIds() {
        return Collections.unmodifiableList(new ArrayList<>(removedRequestIds));
    }

    private void removeById(String requestId) {
        Iterator<Geofence> it = geofences.iterator();
        while (it.hasNext()) {
            if (it.next().getRequestId().equals(requestId)) {
                it.remove();
            }
        }
    }
}
