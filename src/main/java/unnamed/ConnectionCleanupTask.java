/*
 * When run, removes the record for the callbacks' binder from the service's connection map and
 * unregisters that record as the binder's death recipient.
 */
package unnamed;

import android.os.IBinder;

import androidx.media.MediaBrowserServiceCompat;

public class ConnectionCleanupTask implements Runnable
{
  public final MediaBrowserServiceCompat.ServiceBinderImpl connection;
  public final MediaBrowserServiceCompat.ServiceCallbacks callbacks;

  public ConnectionCleanupTask(MediaBrowserServiceCompat.ServiceBinderImpl connection, MediaBrowserServiceCompat.ServiceCallbacks callbacks) {
    this.connection = connection;
    this.callbacks = callbacks;
  }

  public void run() {
    IBinder binder = this.callbacks.asBinder();

    MediaBrowserServiceCompat.ConnectionRecord record = this.connection.this$0.mConnections.remove(binder);
    // Without a removed record there is no recipient to pass to unlinkToDeath, so that step is
    // skipped.
    if (record != null) {
      binder.unlinkToDeath(record, 0);
    }
  }
}
