package unnamed;

/**
 * Wraps a CallbackHolder so it can be registered as a listener.
 */
public final class ListenerWrapper implements CallbackRegistry.Listener {

    public final CallbackHolder callbacks;

    public ListenerWrapper(CallbackHolder callbacks) {
        this.callbacks = callbacks;
    }

}
