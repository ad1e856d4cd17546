/*
 * Handles two message codes for the supervisor's connection table while holding that table's lock.
 * Code 0 drops an entry that has no clients; if it is bound, it first cancels its pending code-1
 * message and unbinds it. Code 1 logs a timeout for an entry in status 3 and reports it as
 * disconnected, building a placeholder component name from the key's package when the state has
 * none. Other codes return false so the caller can handle them.
 */
package unnamed;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Objects;

public final class SupervisorMessageHandler implements Handler.Callback {
    public final ServiceSupervisor supervisor;

    public SupervisorMessageHandler(ServiceSupervisor supervisor, SupervisorToken token) {
        this.supervisor = supervisor;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                synchronized (this.supervisor.connectionStates) {
                    BaseSupervisor.ConnectionKey key = (BaseSupervisor.ConnectionKey) message.obj;
                    ConnectionState state = this.supervisor.connectionStates.get(key);
                    // A missing entry, or one that still has clients, is left as it is.
                    if (state != null && state.clients.isEmpty()) {
                        if (state.bound) {
                            // Removes the pending code-1 message for this key so it cannot fire
                            // after unbinding.
                            state.supervisor.handler.removeMessages(1, state.key);
                            ServiceSupervisor owner = state.supervisor;
                            owner.connectionTracker.unbind(owner.context, state);
                            state.bound = false;
                            state.status = 2;
                        }
                        this.supervisor.connectionStates.remove(key);
                    }
                }
                return true;
            case 1:
                synchronized (this.supervisor.connectionStates) {
                    BaseSupervisor.ConnectionKey key = (BaseSupervisor.ConnectionKey) message.obj;
                    ConnectionState state = this.supervisor.connectionStates.get(key);
                    // A missing entry or any other status leaves this message with no effect.
                    if (state != null && state.status == 3) {
                        String valueOf = String.valueOf(key);
                        // 47 is the length of the literal prefix appended next, so the builder
                        // needs no regrowth.
                        StringBuilder stringBuilder = new StringBuilder(valueOf.length() + 47);
                        stringBuilder.append("Timeout waiting for ServiceConnection callback ");
                        stringBuilder.append(valueOf);
                        // The new Exception is only there to attach a stack trace to the log.
                        Log.e("GmsClientSupervisor", stringBuilder.toString(), new Exception());
                        ComponentName componentName = state.componentName;
                        if (componentName == null) {
                            Objects.requireNonNull(key);
                        }
                        if (componentName == null) {
                            String packageName = key.packageName;

                            Objects.requireNonNull(packageName, "null reference");
                            // Placeholder class name used when the state holds no component name.
                            componentName = new ComponentName(packageName, "unknown");
                        }
                        state.onServiceDisconnected(componentName);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
