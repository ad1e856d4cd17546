package unnamed;

import android.os.Handler;

/**
 * Runs after a printer failure: tells the report screen's handler that printing has stopped
 * (what 5).
 */
public final class DelayedRunnable implements Runnable {
    public final Handler handler;

    public DelayedRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Message code 5 must match the report screen handler's printing-stopped case.
        handler.sendEmptyMessage(5);
    }
}
