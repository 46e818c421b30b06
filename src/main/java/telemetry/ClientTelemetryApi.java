/*
 * Client-side entry point for sending TelemetryData to the platform telemetry service through the
 * GoogleApi framework. The static Api descriptor ties a client key to TelemetryClientFactory, and
 * log queues a remote call that ClientTelemetryCallback carries out once TelemetryServiceClient is
 * connected.
 */
package telemetry;

import com.google.android.gms.tasks.Task;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class ClientTelemetryApi
extends GoogleApi<TelemetryLoggingOptions>
implements TelemetryLoggingClient {
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    private static final Api API;
    public static final int apiVersion;

    public ClientTelemetryApi(Context context, TelemetryLoggingOptions telemetryOptions) {
        super(context, API, telemetryOptions, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task log(TelemetryData telemetryData) {
        // Declares TelemetryFeatures.CALL_FEATURES as required for this call and turns off
        // automatic resolution of missing features; ClientTelemetryCallback completes the returned
        // Task.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.CALL_FEATURES);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new ClientTelemetryCallback(telemetryData));
        return this.doRead(builder.build());
    }

    static {
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new TelemetryClientFactory();
        // CLIENT_BUILDER and CLIENT_KEY are assigned first because the Api constructor takes them.
        API = new Api("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
        apiVersion = 0;
    }
}
