/*
 * Builds the connection client for ClientTelemetryApi's Api descriptor, passing the options given
 * to the GoogleApi constructor to a new TelemetryServiceClient.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class TelemetryClientFactory
extends Api.AbstractClientBuilder {
    TelemetryClientFactory() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object object, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // The options arrive untyped and are cast here; anything other than
        // TelemetryLoggingOptions throws ClassCastException.
        TelemetryLoggingOptions telemetryOptions = (TelemetryLoggingOptions)object;
        return new TelemetryServiceClient(context, looper, clientSettings, telemetryOptions, connectionCallbacks, onConnectionFailedListener);
    }
}
