// Stand-in for Google Play services location (a device service of Google Play services, which these machines
// lack): hands out the geofencing client. Geofences live in the device service, so every call for one
// application returns the same client, which keeps them.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class LocationServices {
    private static final Map<Context, GeofencingClient> clients = new WeakHashMap<>();

    private LocationServices() {
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context application = context.getApplicationContext();
        GeofencingClient client = clients.get(application);
        if (client == null) {
            client = new GeofencingClient();
            clients.put(application, client);
        }
        return client;
    }
}
