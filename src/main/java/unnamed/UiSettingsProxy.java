/*
 * Binder proxy for the maps UI settings delegate descriptor; its single call writes a boolean as
 * an int into a request parcel and sends it with transaction code 18.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class UiSettingsProxy extends MapsBinderProxy implements UiSettingsInterface {
    public UiSettingsProxy(IBinder iBinder)
    {
        super(iBinder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void setSettingEnabled(boolean z) throws RemoteException {
        Parcel data = obtainRequest();
        int marker = MapsParcelUtils.state;
        // The boolean travels as 1 for true and 0 for false.
        data.writeInt(z ? 1 : 0);
        sendRequest(18, data);
    }
}
