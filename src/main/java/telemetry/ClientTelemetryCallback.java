package telemetry;

import S0.TaskCompletionSource;

import u0.RemoteCallback;

import v0.ClientRequestOptions;

public final class ClientTelemetryCallback
implements RemoteCallback {
    public final ClientRequestOptions settings;

    public ClientTelemetryCallback(ClientRequestOptions clientRequestOptions) {
        this.settings = clientRequestOptions;
    }

    @Override
    public final void accept(Object object, Object object2) {
        TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient)object;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource)object2;
        int apiVersion = ClientTelemetryApi.apiVersion;
        ((ClientTelemetryServiceProxy)telemetryServiceClient.getService()).sendSettings(this.settings);
        taskCompletionSource.c(null);
    }
}
