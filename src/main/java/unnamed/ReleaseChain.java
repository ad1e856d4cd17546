/*
 * Walks a singly linked chain, clearing each link's pending flag and then delivering that link's
 * listener to its notifier, in order from this link to the last.
 */
package unnamed;

/** A link in a chain of listener notifications. */
public final class ReleaseChain
{
    public final ListenerNotifier callbacks;
    public final PendingFlag state;
    public final LocationUpdateListener payload;
    public final ReleaseChain next;

    public ReleaseChain(ListenerNotifier callbacks, PendingFlag state,
           LocationUpdateListener payload, ReleaseChain next)
    {
        this.callbacks = callbacks;
        this.state = state;
        this.payload = payload;
        this.next = next;
    }

    public void dispatch()
    {
        // The flag is cleared before delivery, so it already reads false while deliverTo runs.
        state.pending = false;
        callbacks.deliverTo(payload);
        if (next != null)
        {
            // Recursion depth equals the number of links after this one.
            next.dispatch();
        }
    }
}
