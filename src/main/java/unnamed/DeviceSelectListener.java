package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Printer list events: cancel stops the scan, refresh scans again, and a picked printer is handed
 * to the scanner's callback when paired, otherwise pairing is started and the callback follows
 * from the bond broadcast.
 */
public final class DeviceSelectListener implements DeviceDialogListener {
    public final BluetoothScanner scanner;

    public DeviceSelectListener(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onCancel() {
        scanner.bluetoothAdapter.cancelDiscovery();
        scanner.unregister();
    }

    @Override
    public void onRefresh() {
        // A fresh list and bonded set, so a rescan shows no stale devices or pairing state.
        scanner.devices = new ArrayList<>();
        scanner.pairedDevices = scanner.bluetoothAdapter.getBondedDevices();
        scanner.bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onDeviceSelected(BleDeviceInfo deviceInfo) {
        BluetoothDevice device = deviceInfo.device;
        boolean bonded = false;
        for (BluetoothDevice paired : scanner.pairedDevices) {
            // Devices are matched by address string; compareTo returning 0 means the addresses are
            // identical.
            if (paired.getAddress().compareTo(device.getAddress()) == 0) {
                bonded = true;
                break;
            }
        }

        if (bonded) {
            // Scan receivers are removed before the handoff, so later discovery results do not
            // reach the printer step.
            scanner.unregister();
            ((DevicePairingHandler) scanner.deviceCallback).onDevicePaired(deviceInfo);
        } else {
            // Pairing finishes later; the receivers stay registered to catch the bond broadcast.
            device.createBond();
        }
    }
}
