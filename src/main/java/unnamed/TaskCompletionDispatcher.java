/*
 * When a task completes, passes a CompletionRunnable holding this dispatcher and the task to the
 * executor, unless the listener has been cleared.
 */
package unnamed;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public final class TaskCompletionDispatcher<TResult> implements TaskCompletionHandler<TResult> {

    public final Object lock = new Object();

    public final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    public OnCompleteCallback<TResult> listener;

    public TaskCompletionDispatcher(Executor executor, OnCompleteCallback<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(PendingTask<TResult> tResultDxTask) {
        // The listener is read under the lock, but the executor call happens after the lock is
        // released, so the runnable is not queued while the lock is held.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompletionRunnable(this, tResultDxTask));
    }
}
