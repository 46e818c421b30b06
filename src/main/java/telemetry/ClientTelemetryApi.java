package telemetry;

import S0.Task;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import E0.TelemetryFeatures;

import t0.ClientApi;
import t0.GoogleApi;

import v0.ApiClient;
import v0.ClientRequestOptions;
import v0.TelemetryOptions;

public final class ClientTelemetryApi
extends GoogleApi
implements ApiClient {
    private static final ClientApi.ClientKey CLIENT_KEY;
    private static final ClientApi.ClientBuilder CLIENT_BUILDER;
    private static final ClientApi API;
    public static final int apiVersion;

    public ClientTelemetryApi(Context context, TelemetryOptions telemetryOptions) {
        super(context, API, telemetryOptions, GoogleApi.Settings.c);
    }

    @Override
    public final Task sendRequest(ClientRequestOptions clientRequestOptions) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.CALL_FEATURES);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new ClientTelemetryCallback(clientRequestOptions));
        return this.e(builder.build());
    }

    static {
        CLIENT_KEY = new ClientApi.ClientKey();
        CLIENT_BUILDER = new TelemetryClientFactory();
        API = new ClientApi("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
        apiVersion = 0;
    }
}
