/*
 * Plain mutable holder pairing a Bluetooth device with an address and a name.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public class BleDeviceInfo {
    public BluetoothDevice device;
    public String address;
    public String name;
}
