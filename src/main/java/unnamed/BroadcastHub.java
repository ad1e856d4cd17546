package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcast hub: events between StoreDataService and the screens go through
 * androidx LocalBroadcastManager, never leaving the process.
 */
public class BroadcastHub {
    /**
     * Every hub wraps the same process-wide manager, so receivers registered through one instance
     * get broadcasts sent through any other.
     */
    private final LocalBroadcastManager manager;

    private BroadcastHub(Context context) {
        this.manager = LocalBroadcastManager.getInstance(context);
    }

    /** LocalBroadcastManager keeps the one instance per process; this only wraps it. */
    public static BroadcastHub getInstance(Context context) {
        return new BroadcastHub(context);
    }

    /**
     * send and sendBroadcast are the same call; both return false when no registered receiver
     * matches the intent.
     */
    public boolean send(Intent intent) {
        return this.manager.sendBroadcast(intent);
    }

    public boolean sendBroadcast(Intent intent) {
        return this.manager.sendBroadcast(intent);
    }

    /**
     * The manager holds the receiver until unregisterReceiver is called.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.manager.unregisterReceiver(receiver);
    }
}
