package telemetry;

import android.content.Context;
import android.os.Looper;

import t0.ClientApi;

import u0.ConnectionCallbacks;
import u0.OnConnectionFailedListener;

import v0.ClientSettings;
import v0.TelemetryOptions;

final class TelemetryClientFactory
extends ClientApi.ClientBuilder {
    TelemetryClientFactory() {
    }

    @Override
    public final ClientApi.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Object object, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        TelemetryOptions telemetryOptions = (TelemetryOptions)object;
        return new TelemetryServiceClient(context, looper, clientSettings, telemetryOptions, connectionCallbacks, onConnectionFailedListener);
    }
}
