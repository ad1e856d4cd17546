/*
 * Client-side binder proxy bound to the ILocationListener descriptor, declaring no methods of its
 * own.
 */
package unnamed;

import android.os.IBinder;

public final class LocationListenerProxy extends LocationBinderProxy implements LocationListenerInterface
{
    public LocationListenerProxy(IBinder iBinder)
    {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }
}
