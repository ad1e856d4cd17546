/*
 * Plain holder of a feature id, client callbacks and two remote invokers; the constructor sets
 * nothing, so each field keeps its default until assigned.
 */
package unnamed;

public class ApiRequestHolder<A extends Object, L> {

    public int featureId;
    public ClientCallbacks<L> listenerHolder;
    public RemoteInvoker<A, TaskSource<Boolean>> callbackBoolean;
    public RemoteInvoker<A, TaskSource<Void>> callbackVoid;

    public ApiRequestHolder(HolderAccess builder) {
    }

}
