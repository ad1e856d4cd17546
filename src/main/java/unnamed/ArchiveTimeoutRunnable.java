package unnamed;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

/**
 * Posted by the service 60 s after an archive request. When the download has not finished by
 * then, the request fails with error 1, the archive state is cleared and the connection is closed.
 */
public final class ArchiveTimeoutRunnable implements Runnable {
    public final BleServer server;
    public final String address;

    public ArchiveTimeoutRunnable(BleServer server, String address) {
        this.server = server;
        this.address = address;
    }

    @Override
    public final void run() {
        // Error 1 is sent only while an archive or pending request is still recorded. The cleanup
        // below runs either way.
        if (!TextUtils.isEmpty(server.archiveAddress) || !TextUtils.isEmpty(server.pendingAddress)) {
            server.archiveError(1, address);
        }
        server.devicesArchiveEnded.put(address, true);
        server.archiveWaiting = false;
        server.pendingAddress = null;
        server.archiveAddress = null;
        BluetoothGatt gatt = server.gattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }
}
