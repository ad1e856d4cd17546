/*
 * Location listener binder subclass whose only added state is a wrapper around a
 * LocationUpdateListener.
 */
package unnamed;

public final class LocationListenerHolder extends LocationListenerBinder {
    public final ListenerWrapper<LocationUpdateListener> listenerHolder;

    public LocationListenerHolder(ListenerWrapper<LocationUpdateListener> listenerHolder) {
        this.listenerHolder = listenerHolder;
    }
}
