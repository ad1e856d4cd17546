/*
 * Remote interface that wraps a Bitmap in an object wrapper; each call may throw RemoteException.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorSource extends IInterface {
    IObjectWrapper createFromBitmap(Bitmap bitmap) throws RemoteException;
}
