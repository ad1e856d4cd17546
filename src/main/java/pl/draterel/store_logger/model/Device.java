/*
 * Holds a Bluetooth device object together with a name and address.
 */
package pl.draterel.store_logger.model;

import android.bluetooth.BluetoothDevice;

public class Device {
    public BluetoothDevice object;
    public String name;
    public String address;
}
