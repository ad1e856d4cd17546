package unnamed;

/**
 * Runs on the UI thread when the connectivity check ends, to show its last result.
 */
public final class UiUpdateTask implements Runnable {
    public final ConnectivityCheckThread thread;

    public UiUpdateTask(ConnectivityCheckThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        // Holds the check thread only to reach its activity, whose status is refreshed here.
        thread.activity.refreshStatus();
    }
}
