package pl.draterel.store_logger.common;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.DevicesDialogFragment;
import pl.draterel.store_logger.dialogs.DevicesDialogListener;
import pl.draterel.store_logger.model.Device;

/**
 * Obsługa skanowania i parowania drukarek Bluetooth
 */
public class BluetoothDeviceDialog {
    // Kontekst Android (aktywność)
    private AppCompatActivity appCompatActivity;
    // Listener - wywołuje onDeviceSelected, gdy wybrano urządzenie
    private BluetoothDeviceDialogListener listener;
    // Adapter Bluetooth (null, jeśli brak)
    public BluetoothAdapter bluetoothAdapter;
    // Urządzenia sparowane (Bonded)
    private Set<BluetoothDevice> devicesBonded;
    // Lista wykrytych urządzeń podczas skanowania
    private ArrayList<BluetoothDevice> devices;
    // Dialogi: postęp parowania (progressDialog), wybór urządzenia (devicesDialog)
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so that broadcast events can refresh the list or stop its spinner while it
     * is open.
     */
    private DevicesDialogFragment devicesDialog;
    // Flaga - czy odbiornik Bluetooth jest zarejestrowany
    private boolean isBTReciverRegister = false;
    // Flaga przekazywana do dialogu wyboru urządzenia
    private boolean showDefault;

    // Odbiornik BroadcastReceiver do obsługi zdarzeń Bluetooth (Discovery, Bonding)
    private final BroadcastReceiver bluetoothRevicer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Skanowanie rozpoczęte - brak akcji
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            }
            // Skanowanie zakończone
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Zatrzymaj odświeżanie w dialogu
                if (BluetoothDeviceDialog.this.devicesDialog != null)
                    BluetoothDeviceDialog.this.devicesDialog.stopRefreshing();
            }
            // Znaleziono nowe urządzenie
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Devices that are not printers are dropped at once and never reach the list.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Sprawdź, czy to drukarka
                if (!isPrinterClass(device))
                    return;

                // Dodaj do listy, jeśli nie już istnieje
                boolean deviceIsInMyList = false;
                if (devices == null)
                    devices = new ArrayList<>();

                for (BluetoothDevice item: devices) {
                    // Devices are matched by MAC address, so repeated ACTION_FOUND events for one
                    // device add it only once.
                    if (item.getAddress().compareTo(device.getAddress()) == 0) {
                        deviceIsInMyList = true;
                        break;
                    }
                }

                if (!deviceIsInMyList) {
                    devices.add(device);
                }

                if (BluetoothDeviceDialog.this.devicesDialog != null) {
                    ArrayList<Device> listDevices = getDevicesFromBluetoothDevices(devices);
                    BluetoothDeviceDialog.this.devicesDialog.refreshDevices(listDevices);
                }
            }
            // Zmiana stanu parowania (Bonding)
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Any exception during bond handling is swallowed, so a failure here gives no
                // callback and no error.
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device.getBondState() == BluetoothDevice.BOND_NONE) { // 10
                        BluetoothDeviceDialog.this.hideProgressPairing();
                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDING) { // 11
                        BluetoothDeviceDialog.this.showProgressPairing();
                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) { // 12
                        BluetoothDeviceDialog.this.hideProgressPairing();
                        // The bonded set is read again so that a later selection sees the newly
                        // paired device as bonded.
                        BluetoothDeviceDialog.this.devicesBonded = BluetoothDeviceDialog.this.bluetoothAdapter.getBondedDevices();

                        Device d = new Device();
                        d.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                        d.address = device.getAddress();
                        d.object = device;

                        // The receiver is unregistered before the listener runs, so later bond
                        // events no longer reach this dialog.
                        BluetoothDeviceDialog.this.close();
                        BluetoothDeviceDialog.this.listener.onDeviceSelected(d);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Konstruktor klasy
     * @param appCompatActivity - aktywność AppCompatActivity
     * @param listener - interfejs do obsługi wyboru urządzenia
     * @param showDefault - flaga przekazywana do dialogu wyboru urządzenia
     */
    public BluetoothDeviceDialog(AppCompatActivity appCompatActivity, BluetoothDeviceDialogListener listener, boolean showDefault) {
        this.appCompatActivity = appCompatActivity;
        this.listener = listener;
        this.showDefault = showDefault;

        // Registration starts at construction, before any scan, so every instance needs close().
        registerBluetoothReciver();
    }

    /**
     * Wyrejestrowuje odbiornik Bluetooth
     */
    public void close() {
        unregisterBluetoothReciver();
    }

    /**
     * Pokaż dialog postępu podczas parowania urządzenia
     */
    private void showProgressPairing() {
        // The null check stops repeated BONDING events from opening a second dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.appCompatActivity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(this.appCompatActivity.getString(R.string.pairing));
            progressDialog.show();
        }
    }

    /**
     * Ukryj dialog postępu po zakończeniu parowania
     */
    private void hideProgressPairing() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sprawdź, czy urządzenie BluetoothDevice to drukarka na podstawie klasy i nazwy (dpp-250, Printer)
     * @param btDevice - urządzenie do sprawdzenia
     * @return true, jeśli to drukarka, false w przeciwnym razie
     */
    private boolean isPrinterClass(BluetoothDevice btDevice) {
        // getBluetoothClass can return null; the name alone decides then.
        BluetoothClass bluetoothClass = btDevice.getBluetoothClass();

        int majorDeviceClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0;
        int deviceClass = bluetoothClass != null ? bluetoothClass.getDeviceClass() : 0;
        String name = btDevice.getName();

        // Jeśli nazwa zawiera "printer" lub "dpp-250", traktuj to jako drukarkę
        if (name != null && (name.toLowerCase().contains("printer") || name.toLowerCase().contains("dpp-250"))) {
            return true;
        }

        // 1536 - klasa główna IMAGING, 1664 - drukarka (IMAGING_PRINTER)
        if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING
        || deviceClass == 1664)  {
            return true;
        }

        return false;
    }

    /**
     * Rejestruje odbiornik Bluetooth dla zdarzeń: Discovery Started/Finished, Device Found, Bond State Changed
     */
    public void registerBluetoothReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        this.appCompatActivity.registerReceiver(bluetoothRevicer, filter);
        this.isBTReciverRegister = true;
    }

    /**
     * Wyrejestruje odbiornik Bluetooth (jeśli był zarejestrowany)
     */
    public void unregisterBluetoothReciver() {
        // The flag makes a second close() harmless, since unregistering twice would throw
        // IllegalArgumentException.
        if (this.isBTReciverRegister) {
            this.isBTReciverRegister = false;
            this.appCompatActivity.unregisterReceiver(bluetoothRevicer);
        }
    }

    /**
     * Tworzy parowanie (bond) z urządzeniem przez refleksję
     * @param btDevice - urządzenie do sparowania
     * @return zawsze false
     */
    public boolean createBond(BluetoothDevice btDevice) {
        Method m = null;
        try {
            // createBond is called by reflection; its result is ignored and the method always
            // returns false, so callers must wait for ACTION_BOND_STATE_CHANGED.
            m = btDevice.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Konwertuje listę BluetoothDevice na listę Device do wyświetlenia w dialogu
     * @param btlist - lista wykrytych urządzeń
     * @return lista Device
     */
    private ArrayList<Device> getDevicesFromBluetoothDevices(ArrayList<BluetoothDevice> btlist) {
        ArrayList<Device> list = new ArrayList<Device>();

        for (BluetoothDevice bd: btlist) {
            if (isPrinterClass(bd)) {
                Device d = new Device();
                d.name = TextUtils.isEmpty(bd.getName()) ? "" : bd.getName();
                d.address = bd.getAddress();
                d.object = bd;
                list.add(d);
            }
        }

        return list;
    }

    /**
     * Rozpoczyna skanowanie dostępnych drukarek Bluetooth (Discovery)
     */
    public void scanForBluetoothDevices() {
        // Without a Bluetooth adapter the method returns quietly and no dialog is shown.
        bluetoothAdapter = initBluetooth();
        if (bluetoothAdapter == null)
            return;

        bluetoothAdapter.startDiscovery();
        // The list is reset on every scan, so results from an earlier scan do not remain.
        this.devices = new ArrayList<>();

        this.devicesBonded = this.bluetoothAdapter.getBondedDevices();

        // Wczytaj zapisane urządzenie z SharedPreferences (domyślna drukarka)
        SharedPreferences prefbt = this.appCompatActivity.getSharedPreferences("printer", Context.MODE_PRIVATE);
        String btDeviceName = prefbt.getString("name", null);
        String btDeviceAddress = prefbt.getString("address", null);

        // Dodaj zapisane urządzenie do listy, jeśli jest sparowane
        int i = 0;
        // Only the saved printer is added before results arrive, and only if it is still bonded;
        // other bonded devices show up only if discovery finds them.
        for (BluetoothDevice bt : this.devicesBonded) {
            if (TextUtils.equals(btDeviceAddress, bt.getAddress())) {
                this.devices.add((BluetoothDevice)this.devicesBonded.toArray()[i]);
            }
            i++;
        }

        // Konwersja listy urządzeń BluetoothDevice na Device i pokaż dialog wyboru
        ArrayList<Device> devicesList = getDevicesFromBluetoothDevices(this.devices);
        this.devicesDialog = new DevicesDialogFragment(this.appCompatActivity.getString(R.string.select_device), devicesList, true, new DevicesDialogListener() {
            @Override
            public void onCancelClick() {
                BluetoothDeviceDialog.this.bluetoothAdapter.cancelDiscovery();
                BluetoothDeviceDialog.this.close();
            }

            @Override
            public void onScanClick() {
                // A rescan clears the found devices and reads the bonded set again before
                // discovery restarts.
                BluetoothDeviceDialog.this.devices = new ArrayList<>();
                BluetoothDeviceDialog.this.devicesBonded = BluetoothDeviceDialog.this.bluetoothAdapter.getBondedDevices();
                BluetoothDeviceDialog.this.bluetoothAdapter.startDiscovery();
            }

            @Override
            public void onSelectDeviceClick(Device device) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice)device.object;
                boolean isBond = false;

                // Sprawdź, czy urządzenie jest sparowane (Bonded)
                for (BluetoothDevice bt : BluetoothDeviceDialog.this.devicesBonded) {
                    if (bt.getAddress().compareTo(bluetoothDevice.getAddress()) == 0) {
                        isBond = true;
                        break;
                    }
                }

                // A bonded printer is handed over at once; an unbonded one is handed over later,
                // from the BOND_BONDED broadcast.
                if (isBond) { // Jeśli urządzenie jest sparowane, przekaż je do listenera
                    BluetoothDeviceDialog.this.close();
                    BluetoothDeviceDialog.this.listener.onDeviceSelected(device);
                }
                else { // W przeciwnym razie spróbuj je sparować
                    createBond(bluetoothDevice);
                }
            }
        }, this.showDefault);
        this.devicesDialog.show(this.appCompatActivity.getFragmentManager(), "DevicesDialog");
    }

    /**
     * Inicjalizuj adapter Bluetooth i włącz go, jeśli wyłączony
     * @return BluetoothAdapter lub null, jeśli urządzenie nie ma BT
     */
    private BluetoothAdapter initBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }

        // Włącz adapter, jeśli wyłączony
        if (!adapter.isEnabled()) {
            // enable() returns at once, so the adapter may still be off when startDiscovery is
            // called just after.
            adapter.enable();
        }
        return adapter;
    }

    /**
     * Interfejs do obsługi wyboru urządzenia przez dialog
     */
    public interface BluetoothDeviceDialogListener {
        void onDeviceSelected(Device device);
    }

}
