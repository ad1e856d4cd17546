/*
 * Binder interface whose single call returns the current VisibleRegion and may throw
 * RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.VisibleRegion;

public interface VisibleRegionProvider extends IInterface {
    VisibleRegion getVisibleRegion() throws RemoteException;
}
