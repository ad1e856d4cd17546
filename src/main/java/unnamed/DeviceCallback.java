package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.ReportActivity;

/**
 * Connects the report screen to the chosen printer: opens the RFCOMM (serial port) socket, sets up
 * the printer streams and remembers the printer under prefs "printer". Then it posts the print
 * message (what 1, arg1 3); a failed connection posts what 6.
 */
public final class DeviceCallback implements BluetoothScanner.Listener, DevicePairingHandler {
    /**
     * The Bluetooth Serial Port Profile service class.
     */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final ReportActivity activity;

    public DeviceCallback(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDevicePaired(final BleDeviceInfo deviceInfo) {
        // The dialog cannot be cancelled, so the user cannot leave it while the socket connects.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage(activity.getString(R.string.label_please_wait));
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
        activity.notifyOnError = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An ongoing discovery scan slows or breaks RFCOMM connects, so it is cancelled
                // first.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) adapter.cancelDiscovery();

                // A connection left from an earlier print is dropped first.
                activity.closeConnection();
                activity.streams = null;

                try {
                    BluetoothSocket socket = deviceInfo.device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Kept on the activity before connect(), so closeConnection on the failure
                    // path sees this socket.
                    activity.bluetoothSocket = socket;
                    // connect() blocks until connected or throws IOException, which is why this
                    // runs on its own thread.
                    socket.connect();

                    activity.deviceName = deviceInfo.name;
                    activity.selectedAddress = deviceInfo.address;
                    activity.initPrinter(socket.getInputStream(), socket.getOutputStream());

                    // Saved only after a successful connect, so a printer that failed to connect
                    // is never remembered.
                    activity.getSharedPreferences("printer", Context.MODE_PRIVATE).edit()
                            .putString("name", deviceInfo.name)
                            .putString("address", deviceInfo.address)
                            .apply();

                    // UI work goes through the handler because this thread is not the main thread.
                    activity.messageHandler.obtainMessage(1, 3, 0).sendToTarget();
                } catch (IOException e) {
                    Log.w("PrinterDPP-250", "Connection failed: " + e.getMessage());
                    activity.closeConnection();
                    activity.messageHandler.sendEmptyMessage(6);
                }
            }
        }).start();
    }
}
