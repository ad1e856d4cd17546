/*
 * Forwards a state change to the owner's handler as message code 1, with the boolean boxed as the
 * message object, so handling runs on that handler's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public final class BooleanNotifier implements StateMonitor.StateListener {
    public final StatusOwner owner;

    public BooleanNotifier(StatusOwner status) {
        this.owner = status;
    }

    @Override
    public final void onStateChanged(boolean success) {
        StatusOwner status = this.owner;
        Handler uiHandler = status.handler;
        Message msg = uiHandler.obtainMessage(1, success);
        uiHandler.sendMessage(msg);
    }
}
