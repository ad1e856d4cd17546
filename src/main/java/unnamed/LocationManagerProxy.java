/*
 * Binder client for the location manager interface named in the constructor. Each method takes a
 * parcel from obtainData, writes its arguments and calls transact with a fixed code (12, 75 or
 * 59), which must match the service side.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.location.zzbc;
import com.google.android.gms.internal.location.zzl;

public final class LocationManagerProxy extends LocationBinderProxy implements LocationManagerService {

    public LocationManagerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final void setMockMode(boolean mockMode) {
        Parcel data = obtainData();
        int i = LocationParcelUtils.marker;
        // The boolean is sent as an int: 1 for true, 0 for false.
        data.writeInt(mockMode ? 1 : 0);
        transact(12, data);
    }

    @Override
    public final void setConfig(zzl config) {
        Parcel data = obtainData();
        int i = LocationParcelUtils.marker;
        // A leading 1 marks a present parcelable ahead of its body; a null config throws at
        // writeToParcel.
        data.writeInt(1);
        config.writeToParcel(data, 0);
        transact(75, data);
    }

    @Override
    public final void sendRequest(zzbc request) {
        Parcel data = obtainData();
        int i = LocationParcelUtils.marker;
        data.writeInt(1);
        request.writeToParcel(data, 0);
        transact(59, data);
    }
}
