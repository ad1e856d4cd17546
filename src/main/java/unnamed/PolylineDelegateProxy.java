/*
 * Binder client for the polyline delegate interface. remove sends code 1 and expects no reply.
 * equalsDelegate (15) and getHashValue (16) send a request, read one int from the reply and then
 * recycle the reply parcel.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PolylineDelegateProxy extends MapsBinderProxy implements PolylineDelegate {
    public PolylineDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public final boolean equalsDelegate(PolylineDelegate other) throws RemoteException {
        Parcel data = newParcel();
        // The other delegate goes across as a strong binder, so the remote side can compare it
        // with itself.
        MapsParcelUtils.writeStrongInterface(data, other);
        Parcel result = transactAndReadReply(15, data);
        // Any nonzero reply counts as true.
        boolean r = result.readInt() != 0;
        result.recycle();
        return r;
    }

    @Override
    public final void remove() throws RemoteException {
        transactNoReply(1, newParcel());
    }

    @Override
    public final int getHashValue() throws RemoteException {
        Parcel result = transactAndReadReply(16, newParcel());
        int r = result.readInt();
        result.recycle();
        return r;
    }
}
