package unnamed;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface BitmapDescriptorSource extends IInterface {
    /**
     * Binder call that throws RemoteException if the remote side fails.
     */
    BitmapHandle createFromBitmap(Bitmap bitmap) throws RemoteException;
}
