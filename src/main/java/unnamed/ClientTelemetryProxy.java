/*
 * Client-side proxy for the client telemetry service: it writes one telemetry parcelable into a
 * data parcel, sends it as transaction 1 without waiting for a reply, and turns a RemoteException
 * into an undeclared throw.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zaaa;

public final class ClientTelemetryProxy extends CommonBinderProxy implements ClientTelemetryInterface
{
    public ClientTelemetryProxy(IBinder iBinder)
    {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void recordTelemetry(zaaa telemetryData) {
        try {
            Parcel data = obtainData();
            ParcelWriteUtils.writeParcelable(data, telemetryData);
            try {
                // Flag 1 is FLAG_ONEWAY, so transact returns without waiting, which is why no
                // reply parcel is passed.
                remote.transact(1, data, null, 1);
            } finally {
                // Recycling in finally returns the parcel even when transact throws.
                data.recycle();
            }
        } catch (RemoteException e) {
            // The interface method declares no checked exception, so rethrow it unchecked.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
