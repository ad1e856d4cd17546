/*
 * Remote call that removes a listener registration by key: the lookups for features and
 * auto-resolve read the registration's register call, while execute removes the registration, runs
 * its unregister function and clears the listener wrapper, or completes the task with false when
 * nothing was registered.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public final class ListenerUnregisterCall extends TaskRemoteCall<Boolean> {

    public final ListenerWrapper.Key<?> clientKey;

    public ListenerUnregisterCall(ListenerWrapper.Key<?> clientKey, TaskSource<Boolean> source) {
        super(4, source);
        this.clientKey = clientKey;
    }

    @Override
    public final Feature[] getFeatures(ApiManager.ClientConnection<?> apiClient) {
        ListenerRegistration registration = apiClient.registrations.get(clientKey);
        if (registration == null) {
            // No registration for the key means no features are required.
            return null;
        }
        return registration.registerCall.features;
    }

    @Override
    public final void setCompletion(ResultTracker completion, boolean hasFallback) {

    }

    @Override
    public final boolean isAutoResolvable(ApiManager.ClientConnection<?> apiClient) {
        ListenerRegistration registration = apiClient.registrations.get(clientKey);
        if (registration == null) {
            return false;
        }
        return registration.registerCall.autoResolve;
    }

    @Override
    public final void execute(ApiManager.ClientConnection<?> apiClient) {
        Boolean removed;
        // Removing before unregistering means a repeated call for the same key finds nothing and
        // completes with false.
        ListenerRegistration registration = apiClient.registrations.remove(clientKey);
        if (registration != null) {
            UnregisterMethod unregisterer = registration.unregisterCall;
            final ApiInfo.Client client = apiClient.client;
            final TaskSource<Boolean> source = taskSource;
            ((BuilderUnregisterMethod) unregisterer).builder.unregisterFunction.accept(client, source);
            ListenerWrapper<?> listenerHolder = registration.registerCall.holder;
            // Clearing the listener and key leaves the wrapper holding neither after the
            // unregister call.
            listenerHolder.listener = null;
            listenerHolder.key = null;
            return;
        }
        removed = Boolean.FALSE;
        TaskImpl<Boolean> taskCompletionSource = taskSource.task;
        // Under the lock only the first completion stores a result; a task already complete
        // returns here without flushing listeners again.
        synchronized (taskCompletionSource.lock) {
            if (!taskCompletionSource.complete) {
                taskCompletionSource.complete = true;
                taskCompletionSource.result = removed;
            } else {
                return;
            }
        }
        // Flushing happens outside the lock, so queued listeners run without holding it.
        taskCompletionSource.listenerQueue.flush(taskCompletionSource);
    }
}
