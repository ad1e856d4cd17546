/*
 * Finds nearby printers by Bluetooth discovery and carries the picked one through pairing. The
 * constructor registers one receiver for discovery, found-device and bond-state broadcasts. Each
 * found device that passes isCandidate is kept once per address in devices. While activeDialog is
 * set, the whole list is rebuilt by createDeviceInfoList and pushed to it. A bond reaching
 * BOND_BONDED refreshes pairedDevices, unregisters the receiver and hands the device to
 * deviceCallback. bluetoothAdapter is read here but never assigned in this class, so it must be
 * set before a bond completes.
 */
package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Set;

import pl.draterel.store_logger.R;

/**
 * Scans devices be means of Bluetooth and stores list of device available.
 */
public class BluetoothScanner {

    /**
     * Must also implement DevicePairingHandler, because it is cast to that type when a device is
     * paired.
     */
    public Listener deviceCallback;
    public AppCompatActivity activity;
    public boolean showDefault;
    /**
     * The list dialog now shown; while it is null, found devices are only collected, not
     * displayed.
     */
    public DeviceDialog activeDialog;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Devices found in the current scan, unique by address; null until the first candidate arrives
     * or a refresh replaces it.
     */
    public ArrayList<BluetoothDevice> devices;
    /**
     * Non-cancelable pairing dialog; it is non-null only while a bond is in progress.
     */
    public ProgressDialog progressDialog;
    public Set<BluetoothDevice> pairedDevices;
    /**
     * Guards unregister, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public boolean registered = false;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (activeDialog != null) {
                    // Discovery has ended, so the dialog's spinner is hidden; the list keeps what
                    // was found.
                    activeDialog.progressBar.setVisibility(View.GONE);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (!isCandidate(device)) {
                    return;
                }
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                boolean exists = false;
                // Discovery may report one device more than once; a linear search by address keeps
                // only its first entry.
                for (BluetoothDevice btd : devices) {
                    if (btd.getAddress().compareTo(device.getAddress()) == 0) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    devices.add(device);
                }
                if (activeDialog != null) {
                    ArrayList<BleDeviceInfo> deviceInfos = createDeviceInfoList(devices);
                    activeDialog.updateItems(deviceInfos);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                try {
                    BluetoothDevice extraDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // BOND_NONE means no bond was made, so any pairing dialog is closed.
                    if (extraDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    if (extraDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        // The null check keeps repeated BONDING broadcasts from stacking dialogs.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(activity.getString(R.string.pairing));
                            progressDialog.show();
                        }
                    }

                    // The device is not matched against the one picked, so any bond completed
                    // while the receiver is registered is passed on.
                    if (extraDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        pairedDevices = bluetoothAdapter.getBondedDevices();

                        BleDeviceInfo deviceInfo = new BleDeviceInfo();
                        deviceInfo.name = TextUtils.isEmpty(extraDevice.getName()) ? "" : extraDevice.getName();
                        deviceInfo.address = extraDevice.getAddress();
                        deviceInfo.device = extraDevice;
                        // Unregistered before the callback, so later bond broadcasts no longer
                        // reach this scanner.
                        unregister();
                        ((DevicePairingHandler) deviceCallback).onDevicePaired(deviceInfo);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    public void unregister() {
        if (registered) {
            registered = false;
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Registers the receiver at once, so each path that ends a scan has to reach unregister to
     * release it.
     */
    public BluetoothScanner(AppCompatActivity activity, Listener callback,
                                   boolean showDefault) {
        this.activity = activity;
        this.deviceCallback = callback;
        this.showDefault = showDefault;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(receiver, filter);
        registered = true;
    }

    /**
     * Makes an array list of BleDeviceInfo
     * @param devices new list of devices to go through
     * @return list of filters devices
     */
    public final ArrayList<BleDeviceInfo> createDeviceInfoList(ArrayList<BluetoothDevice> devices) {
        // Rows keep the order of devices, an empty name becomes "", and non-candidates are skipped
        // again, so a list filled elsewhere is filtered too.
        ArrayList<BleDeviceInfo> deviceInfos = new ArrayList<>();
        for (BluetoothDevice btd : devices) {
            if (!isCandidate(btd)) {
                continue;
            }
            BleDeviceInfo deviceInfo = new BleDeviceInfo();
            deviceInfo.name = TextUtils.isEmpty(btd.getName()) ? "" : btd.getName();
            deviceInfo.address = btd.getAddress();
            deviceInfo.device = btd;
            deviceInfos.add(deviceInfo);
        }
        return deviceInfos;
    }

    public final boolean isCandidate(BluetoothDevice device) {
        // A missing class counts as 0 for both values and matches neither class test, so such a
        // device qualifies only by its name.
        BluetoothClass cls = device.getBluetoothClass();
        int majorClass = cls != null ? cls.getMajorDeviceClass() : 0;
        int deviceClass = cls != null ? cls.getDeviceClass() : 0;
        String name = device.getName();
        // The name test ignores case: "DPP-250 BT" lowers to "dpp-250 bt" and passes whatever its
        // class.
        if (name != null && (name.toLowerCase().contains("printer") ||
                name.toLowerCase().contains("dpp-250"))) {
            return true;
        } else {
            // 1664 (0x0680) is the imaging class with the printer bit set
            return majorClass == BluetoothClass.Device.Major.IMAGING ||
                    deviceClass == 1664;
        }
    }

    public interface Listener {
    }
}
