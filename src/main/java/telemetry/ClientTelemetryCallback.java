/*
 * Remote call used by ClientTelemetryApi.log. Once connected, it forwards the stored TelemetryData
 * to the service proxy and then completes the task with a null result.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

public final class ClientTelemetryCallback
implements RemoteCall {
    public final TelemetryData telemetryData;

    public ClientTelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object object, Object object2) throws RemoteException {
        TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient)object;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource)object2;
        ((ClientTelemetryServiceProxy)telemetryServiceClient.getService()).log(this.telemetryData);
        // Reached only when log returns without throwing a RemoteException.
        taskCompletionSource.setResult(null);
    }
}
