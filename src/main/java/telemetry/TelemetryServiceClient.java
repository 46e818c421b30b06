/*
 * Tells the GMS client framework how to bind to the telemetry service: the start action, the
 * binder interface descriptor, the minimum service version, the required features and the extra
 * request arguments taken from the logging options. createServiceInterface turns the bound IBinder
 * into the ClientTelemetryServiceProxy that ClientTelemetryCallback calls.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class TelemetryServiceClient
extends GmsClient {
    private final TelemetryLoggingOptions clientOptions;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions telemetryOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.clientOptions = telemetryOptions;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The logging options travel with the service request as its extra arguments.
        return this.clientOptions.zaa();
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor passed to queryLocalInterface in createServiceInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface. If queryLocalInterface returns an in-process
        // implementation that is already a proxy, it is reused; otherwise the binder is wrapped in
        // a new proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (iInterface instanceof ClientTelemetryServiceProxy) {
            return iInterface;
        }
        return new ClientTelemetryServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.CLIENT_FEATURES;
    }
}
