package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import s0.Feature;

import E0.TelemetryFeatures;

import u0.ConnectionCallbacks;
import u0.OnConnectionFailedListener;

import v0.ClientSettings;
import v0.ServiceClient;
import v0.TelemetryOptions;

public final class TelemetryServiceClient
extends ServiceClient {
    private final TelemetryOptions clientOptions;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions telemetryOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.clientOptions = telemetryOptions;
    }

    @Override
    protected final Bundle getExtras() {
        return this.clientOptions.toBundle();
    }

    @Override
    protected final String getServiceInterfaceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean requiresGooglePlayServices() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (iInterface instanceof ClientTelemetryServiceProxy) {
            return (ClientTelemetryServiceProxy)iInterface;
        }
        return new ClientTelemetryServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getRequiredFeatures() {
        return TelemetryFeatures.CLIENT_FEATURES;
    }
}
