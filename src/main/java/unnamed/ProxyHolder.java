/*
 * Wraps a RemoteObjectDelegate so that equality and hashing are answered by the remote side. Any
 * RemoteException is rethrown as an unchecked RemoteCallException. The constructor rejects null,
 * so delegate is never null.
 */
package unnamed;

import android.os.RemoteException;

import java.util.Objects;

public final class ProxyHolder {

    public final RemoteObjectDelegate delegate;

    public ProxyHolder(RemoteObjectDelegate delegate) {
        Objects.requireNonNull(delegate, "null reference");
        this.delegate = delegate;
    }

    public final boolean equals(Object object) {
        // Null and objects of other types give false without a remote call.
        if (!(object instanceof ProxyHolder)) {
            return false;
        } else {
            try {
                return this.delegate.remoteEquals(((ProxyHolder) object).delegate);
            } catch (RemoteException e) {
                throw new RemoteCallException(e);
            }
        }
    }

    public final int hashCode() {
        try {
            return this.delegate.remoteHashCode();
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }
}
