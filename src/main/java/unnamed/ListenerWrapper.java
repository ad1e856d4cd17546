package unnamed;

/**
 * Wraps a ConnectionCallbacks so it can be registered as a listener.
 */
public final class ListenerWrapper implements CallbackRegistry.Listener {

    public final ConnectionCallbacks callbacks;

    public ListenerWrapper(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

}
