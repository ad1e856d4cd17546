/*
 * Binder base that registers itself as the local interface for a given descriptor and routes
 * incoming transactions to dispatchTransaction after a first check that depends on whether the
 * code is a system or an application code.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
    public BinderStub(String descriptor) {
        // Attaching this object under the descriptor lets queryLocalInterface return it to callers
        // in the same process.
        attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions; one the base Binder does not
        // handle still falls through to dispatchTransaction.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Application codes must arrive with this stub's descriptor written first;
            // enforceInterface throws SecurityException on a mismatch.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(code, data, reply, flags);
    }

    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw new NullPointerException();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
