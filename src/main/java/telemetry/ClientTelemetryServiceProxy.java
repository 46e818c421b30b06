/*
 * Sends telemetry records to the Google Play services client telemetry service over a Binder. log
 * writes the interface token, a presence flag and the record into a Parcel, then hands it to the
 * remote IBinder given to the constructor, which asBinder also returns.
 */
package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Binder proxy of the Google Play services IClientTelemetryService.
 */
public final class ClientTelemetryServiceProxy implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    static final int TRANSACTION_LOG = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder remote;

    ClientTelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** Sends the telemetry record to the service, one way (no reply). */
    public void log(TelemetryData telemetryData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The 0 or 1 flag ahead of the record tells the receiving side whether a TelemetryData
            // follows, so null can be sent.
            if (telemetryData == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                telemetryData.writeToParcel(data, 0);
            }
            // FLAG_ONEWAY makes transact return without waiting, which is why no reply Parcel is
            // passed.
            remote.transact(TRANSACTION_LOG, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
