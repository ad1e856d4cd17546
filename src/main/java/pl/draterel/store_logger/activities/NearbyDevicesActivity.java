/*
 * Scans for BLE advertisements that carry the logger's data service and lists each tag found once,
 * keyed by device id; a row action saves the tag as a device and registers it. Scanning starts in
 * onResume once location is on; each start posts its own stop after 10 s and then posts
 * NearbyDevicesRefresher 1 s later on the same handler. onPause clears every pending post on that
 * handler before stopping the scan, so no timed step runs while the screen is paused. The devices
 * list is shared by the scan callback and the adapter.
 */
package pl.draterel.store_logger.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.adapters.NearbyDevicesAdapter;
import pl.draterel.store_logger.manager.GattAttributes;
import pl.draterel.store_logger.model.LBDevice;
import unnamed.BleServer;
import unnamed.DeviceConfig;
import unnamed.LocationSettingsCallback;
import unnamed.MessageDialogFragment;
import unnamed.NearbyDevicesRefresher;
import unnamed.StoreDatabase;

/**
 * Lists the LB-518 tags advertising nearby and adds a chosen one to "my devices". Scanning runs in
 * 10 s windows, restarted 1 s after each window while the screen is shown.
 */
public class NearbyDevicesActivity extends AppCompatActivity implements NearbyDevicesAdapter.DeviceListener {
    /**
     * The adapter holds this same list, so changes here appear after notifyDataSetChanged.
     */
    public ArrayList<LBDevice> devices = new ArrayList<>();
    public NearbyDevicesAdapter adapter;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper, so the timed stop and restart run on the UI thread with the view
     * updates.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tells whether scanCallback is registered with the scanner, so stopScan runs only after a
     * matching startScan.
     */
    public boolean scanning;
    public View progressBar;
    public View emptyText;

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }
            byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString(GattAttributes.DATA_SERVICE));
            // Only service data under DATA_SERVICE is used, and payloads under 12 bytes are
            // dropped before BleServer parses them.
            if (serviceData == null || serviceData.length < 12) {
                return;
            }
            addScannedDevice(BleServer.buildScanResult(serviceData, result.getDevice(), result.getRssi()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_devices);
        setTitle(R.string.ble_nearby_title);
        progressBar = findViewById(R.id.nearby_progress);
        emptyText = findViewById(R.id.nearby_empty);
        adapter = new NearbyDevicesAdapter(devices, this);
        ListView listView = findViewById(R.id.nearby_list);
        listView.setAdapter(adapter);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // There is no BluetoothManager without Bluetooth support; bluetoothAdapter then stays null
        // and setScanning does nothing.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // BLE scans return nothing while location is off, so the user is sent to its settings.
        if (locationManager != null
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new MessageDialogFragment(new LocationSettingsCallback(this),
                    getString(R.string.ble_nearby_location_off),
                    getString(R.string.ble_cancel),
                    getString(R.string.ble_nearby_location_settings)).show(getFragmentManager(), "location");
            // No scan is started here; scanning begins only on a later onResume with location on.
            return;
        }
        setScanning(true);
    }

    @Override
    protected void onPause() {
        // Removes the pending 10 s stop and any pending refresher before stopping, so nothing
        // starts a new window while paused.
        handler.removeCallbacksAndMessages(null);
        setScanning(false);
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    public void setScanning(boolean enable) {
        // With Bluetooth off or absent, neither start nor stop runs and the progress bar is left
        // as it was.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (enable) {
            ArrayList<ScanFilter> filters = new ArrayList<>();
            // The filter names the service UUID with no data pattern, so any payload under it
            // passes; the length check in onScanResult does the rest.
            filters.add(new ScanFilter.Builder().setServiceData(ParcelUuid.fromString(GattAttributes.DATA_SERVICE), null).build());
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
            // Both timed steps go through handler, the one onPause clears.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanning(false);
                    handler.postDelayed(new NearbyDevicesRefresher(NearbyDevicesActivity.this), 1000);
                }
            }, 10000);
        } else if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift between
        // windows.
        progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A tag already listed only gets its signal strength updated.
     */
    public void addScannedDevice(DeviceConfig config) {
        for (LBDevice device : devices) {
            // Matching on deviceId keeps one row per tag; repeated advertisements only refresh
            // rssi.
            if (device.deviceId == config.deviceId) {
                device.rssi = config.rssi;
                adapter.notifyDataSetChanged();
                return;
            }
        }
        LBDevice device = new LBDevice();
        device.deviceId = config.deviceId;
        device.name = config.name;
        device.macAddresss = config.address;
        device.rssi = config.rssi;
        device.deviceType = config.deviceType;
        device.typeName = "LB-518";
        devices.add(device);
        // Hidden at the first device found and not shown again while the screen lives.
        emptyText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * "Add to my devices": a device row is saved (once per id) and the tag is registered, so the
     * service takes its advertisements from now on.
     */
    @Override
    public void onDeviceAction(LBDevice device) {
        StoreDatabase db = new StoreDatabase(this);
        // A device already stored under this id is neither saved again nor registered again.
        if (db.findDevice(device.deviceId) == null) {
            DeviceConfig config = new DeviceConfig();
            config.deviceId = device.deviceId;
            config.name = device.name;
            config.address = device.macAddresss;
            config.deviceType = device.deviceType;
            config.typeName = device.typeName;
            db.saveDeviceConfig(config);
            BleServer.registerDevice(getApplicationContext(), device.deviceId);
        }
        db.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRemoveAction(LBDevice device) {
    }
}
