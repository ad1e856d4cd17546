/*
 * Callback that submits the stored client to the remote service's interface, then completes the
 * task source's task with a null result.
 */
package unnamed;

import com.google.android.gms.common.internal.zaaa;

public final class RemoteCallbackAdapter implements ResultCallback {
    public final zaaa connectionClient;

    public RemoteCallbackAdapter(zaaa connectionClient) {
        this.connectionClient = connectionClient;
    }

    @Override
    public final void accept(Object remoteService, Object taskSource) {
        zaaa connectionClient = this.connectionClient;
        ServiceClient serviceClient = (RemoteService) remoteService;
        TaskSource taskSource2 = (TaskSource) taskSource;
        ((ServiceInterface) serviceClient.getService()).submit(connectionClient);
        // Reached only if submit returns normally, so a throwing submit leaves the task without a
        // result here.
        taskSource2.task.setResult(null);
    }
}
