/*
 * Searches each raw BLE advertisement for the byte 0xFF followed by 0xCB, and hands the 17 bytes
 * after that pair, with the device and signal strength, to the BleServer listener.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.Objects;

public final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    public final BleServer listener;

    public BleScanCallback(BleServer listener) {
        this.listener = listener;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleServer listener = this.listener;
        Objects.requireNonNull(listener);

        // Every position is tested, not only the starts of records. Near the end, reading i + 1
        // throws and the catch logs it, so the loop goes on. Copying past the end fills the
        // missing bytes with zeros.
        for (int i = 0; i < scanRecord.length; i++) {
            try {
                if ((scanRecord[i] & 0xFF) == 0xFF) {
                    if ((scanRecord[i + 1] & 0xFF) == 0xCB) {
                        byte[] serviceData = Arrays.copyOfRange(scanRecord, i + 2, i + 2 + 17);
                        listener.onAdvertisementData(serviceData, device, rssi);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
