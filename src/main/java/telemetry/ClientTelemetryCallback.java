package telemetry;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

public final class ClientTelemetryCallback
implements RemoteCall {
    public final TelemetryData settings;

    public ClientTelemetryCallback(TelemetryData clientRequestOptions) {
        this.settings = clientRequestOptions;
    }

    @Override
    public final void accept(Object object, Object object2) throws RemoteException {
        TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient)object;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource)object2;
        ((ClientTelemetryServiceProxy)telemetryServiceClient.getService()).sendSettings(this.settings);
        taskCompletionSource.setResult(null);
    }
}
