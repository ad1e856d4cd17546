/*
 * Scans for Bluetooth LE advertisements from data loggers, turns each accepted broadcast into an
 * LBData reading and posts it to the listener on the main thread. A reading is dropped if it is
 * too short, from an unmonitored or deleted device, over the device cap, or under the per-device
 * throttle. Some advertisements open a GATT connection instead: first sighting, a config sync more
 * than a day old, a pending alarm config, a pending password change or a requested archive
 * download. Each GATT session is a chain in which every read or write completion in
 * bluetoothGattCallback issues the next operation, and a missing characteristic disconnects. All
 * per-device state lives in maps keyed by MAC address and is shared by the scan callbacks, the
 * GATT callbacks and runnables on the main-looper handler, where a stop task limits how long each
 * connection may stay open.
 */
package pl.draterel.store_logger.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.IntRange;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.common.Utils;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;

/**
 * Needs API 18 for the GATT and LE scan calls. Building an instance turns Bluetooth on, starts
 * scanning and starts the heartbeat thread, so callbacks can arrive as soon as the constructor
 * returns.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEServer {
    public static final String SERVICE_UUID = "";
    /**
     * Seconds in a day; parseData reconnects once the seconds since the last completed config sync
     * exceed this.
     */
    public static final int TIME_CONFIG_CHECK = 24 * 60 * 60;
    /**
     * Cap checked by connectToDevice and parseData against listBluetoothGatt size; while it is 1,
     * disconnect handling and stop tasks clear the whole map instead of one entry.
     */
    public static int MAX_CONN = 1;

    /**
     * Holds the result of initialize() and controls the heartbeat loop; close() sets it false so
     * the thread exits after its current sleep.
     */
    private boolean working = false;
    /**
     * Set per archive request; when true, a finished download rewrites the route characteristic
     * instead of disconnecting.
     */
    private boolean clear;
    private StoreDataService context;
    /**
     * Maximum count of distinct device numbers decodeData accepts into the devices set.
     */
    private int maxDevices;
    private int trackId;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private UDPServer.ServerListener callback;
    private BLEChangePasswordListener callbackPassword;
    /**
     * Main-looper handler that carries every listener callback, the scan cycle timers and the
     * per-connection stop tasks; close() removes everything queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the 60 s archive watchdog, so archiveDataReceived can cancel that watchdog
     * without touching the scan cycle or stop tasks on the other handler.
     */
    private Handler handlerArchive = new Handler(Looper.getMainLooper());

    /**
     * One open GATT client per MAC. Its size limits new connections and its keys stop parseData
     * from reconnecting to a device already connected; entries are removed on disconnect or by the
     * stop task.
     */
    private ConcurrentHashMap<String, BluetoothGatt> listBluetoothGatt = new ConcurrentHashMap<>();
    /**
     * Set to true when the route read finishes a sync; parseData treats a device with no entry
     * here and none in devicesLocked as unsynchronized and connects to it.
     */
    private HashMap<String, Boolean> devicesConfigSet = new HashMap<>();
    /**
     * One-shot pass around the 20 s send throttle in parseData, set after a sync so the next
     * reading is forwarded at once; parseData removes it when used.
     */
    private HashMap<String, Boolean> devicesForceSend = new HashMap<>();
    /**
     * Last forwarded live reading per MAC; its presence is the precondition for an archive
     * request, and parseArchiveData copies its name, type and protocol version.
     */
    private HashMap<String, LBData> devicesLastData = new HashMap<>();
    /**
     * Minute-aligned seconds of the last accepted advertisement or connection attempt. A value of
     * 0 makes parseData connect. Error paths store 1, which does not trigger a connect but makes
     * checkDevicesStatus count the device as lost until a new reading overwrites it.
     */
    private HashMap<String, Integer> devicesTimestamps = new HashMap<>();
    /**
     * Seconds when the last reading for each MAC was forwarded; used by the 20 s throttle.
     */
    private HashMap<String, Integer> devicesSendTimestamps = new HashMap<>();
    /**
     * Seconds when the route read last completed for each MAC; parseData compares it with
     * TIME_CONFIG_CHECK.
     */
    private HashMap<String, Integer> devicesLastSyncConfigTimestamps = new HashMap<>();
    /**
     * Marks MACs whose password write was refused. A locked device is read but not written, so the
     * alarm read disconnects instead of writing the time; a later successful password write clears
     * the mark.
     */
    private HashMap<String, Boolean> devicesLocked = new HashMap<>();
    /**
     * Pending stop-task runnable per MAC, kept so removeStopTask can cancel exactly that runnable
     * on the handler.
     */
    private HashMap<String, Runnable> tasksStopGatt = new HashMap<>();
    /**
     * Alarm config currently being written to a connected device. Its presence at password-write
     * success selects the write chain instead of the read chain; it is removed after the time
     * write or on status 133 or 13.
     */
    private HashMap<String, AlarmConfig> btDevicesAlarmsConfiguration = new HashMap<>();
    /**
     * Alarm configs queued by changeAlarmsConfig, keyed by device number until an advertisement
     * from that number arrives and changeAlarms moves them to btDevicesAlarmsConfiguration by MAC.
     */
    private SparseArray<AlarmConfig> devicesAlarmsConfiguration = new SparseArray<>();
    /**
     * Set of accepted device numbers, each stored with value 1; decodeData uses it only for
     * membership and size against maxDevices.
     */
    public SparseIntArray devices = new SparseIntArray();

    /**
     * False while an archive download for the MAC is running; isArchiveDataEnded treats a missing
     * entry as ended.
     */
    private HashMap<String, Boolean> devicesArchiveEnded = new HashMap<>();

    /**
     * Together with activeArchiveAddress this marks an archive request that has not yet reached
     * the device; the password-write callback consumes both and reads the saved count.
     */
    private boolean getArchiveDataEnable = false;
    /**
     * readCountArchiveData keeps the record total the device reported for progress;
     * countArchiveData counts down as chunks arrive; idxArchived counts records received in steps
     * of 2 and is reset when a download starts.
     */
    private int readCountArchiveData = 0;
    private int countArchiveData = 0;
    private int idxArchived = 0;

    /**
     * Start time of the current download, used only to log how long it took.
     */
    private long timestampStartArchive;

    /**
     * Checksum-valid notification chunks of the current download, kept in arrival order until
     * parseArchiveData decodes them.
     */
    private ArrayList<byte[]> archivedBLEData = new ArrayList<>();

    /**
     * activeArchiveAddress is the requested device; addressArchiveDevice is set only once
     * notifications are being enabled and blocks a second download until cleared.
     */
    private String activeArchiveAddress;
    private String addressArchiveDevice;

    /**
     * Services from the most recent successful discovery; findCharacteristic reads this list
     * whichever connection asks, and a failed discovery leaves the previous list in place.
     */
    private List<BluetoothGattService> gattServices;

    /**
     * Pending password change. Status 0 means the stored password is being written for access;
     * status 1 means the new password has been written and its echo is awaited.
     */
    private PasswordStatus passwordStatus;

    /**
     * Scan callback for the pre-Lollipop API, which hands over the raw advertisement bytes instead
     * of parsed service data.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Tries every byte offset as a field start. When the pair at offset i and i + 1
                // equals 255 and 203, the 17 bytes after it go to decodeData. An index past the
                // end throws, and the catch lets the loop go on to the next offset.
                for (int i = 0; i < scanRecord.length; i++) {
                    try {
                        int group_id = scanRecord[i] & 0xff;
                        int length = scanRecord[i + 1] & 0xff;
                        if (group_id == 255 && length == 203) {
                            byte[] broadcastData =
                                Arrays.copyOfRange(scanRecord, i + 2, i + 2 + 17);
                            decodeData(broadcastData, device, rssi);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    /**
     * Set when an advertisement with service data arrives; the connect and disconnect logs print
     * milliseconds since then.
     */
    private long timeStart;
    private ScanCallback scanCallback;
    /**
     * Counts consecutive scan requests that found the adapter off; reset to 0 as soon as one finds
     * it on.
     */
    private int btError = 0;

    /**
     * Single callback shared by every connection; each method identifies the device by the GATT's
     * address and drives the next step of that device's session.
     */
    private final BluetoothGattCallback bluetoothGattCallback =
        new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(
                BluetoothGatt gatt, int status, int newState) {
                final String addressDevice = gatt.getDevice().getAddress();
                log(
                    addressDevice
                        + " Status "
                        + getStatus(status)
                        + " "
                        + getState(newState)
                        + " "
                        + (System.currentTimeMillis() - timeStart)
                        + "");
                // A non-zero status with state 0 is an error disconnect. It fails a running
                // archive for this device and, if the new password has already been sent, reports
                // the password change as failed.
                if (status != 0 && newState == 0) {
                    if (!TextUtils.isEmpty(addressArchiveDevice)
                        && TextUtils.equals(addressArchiveDevice, addressDevice)) {
                        if (callback != null) {
                            archiveDataError(2, addressDevice);
                        }
                    }

                    if (passwordStatus != null
                        && TextUtils.equals(
                        gatt.getDevice().getAddress(), passwordStatus.address)
                        && passwordStatus.status == 1) {
                        passwordStatus = null;
                        if (callbackPassword != null) {
                            callbackPassword.endChangePassword(1);
                        }
                    }
                }

                // Status 133 is the value getStatus logs as GATT_TIMEOUT. The pending config is
                // dropped, so the write chain starts over from changeAlarmsConfig data on a later
                // sighting, and the timestamp is set to 1.
                if (status == 133) {
                    btDevicesAlarmsConfiguration.remove(addressDevice);
                    devicesTimestamps.put(addressDevice, 1);
                    log("GATT connection error TIMEOUT");
                }

                // Status 13 is handled like 133; the log line marks it as a refused write, which
                // here is taken to mean a password problem.
                if (status == 13) {
                    btDevicesAlarmsConfiguration.remove(addressDevice);
                    devicesTimestamps.put(addressDevice, 1);
                    log("GATT WRITE error --> password ?");
                }

                // Service discovery must finish before findCharacteristic can return anything, so
                // the session chain continues in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                    log("Connected to GATT server.");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("Disconnected from GATT server.");

                    if (!TextUtils.isEmpty(addressArchiveDevice)
                        && TextUtils.equals(addressArchiveDevice, addressDevice)) {
                        archiveDataError(2, addressDevice);
                    }

                    // The map entry is removed before close() so parseData and connectToDevice see
                    // a free slot for the next connection; the stop task is cancelled because the
                    // connection it guards is already gone.
                    listBluetoothGatt.remove(addressDevice);
                    if (MAX_CONN == 1) {
                        listBluetoothGatt.clear();
                    }
                    removeStopTask(addressDevice);
                    gatt.close();
                }
            }

            // Writes the stored password whatever the discovery status; every later step starts
            // from the write callback for that password.
            @Override
            public void onServicesDiscovered(
                final BluetoothGatt gatt, final int status) {

                log("onServicesDiscovered received: " + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gattServices = gatt.getServices();
                    log("onServicesDiscovered count: " + gattServices.size());
                }

                // Uses the password saved for this MAC, falling back to readPassword's default, so
                // during a password change this writes the old one first.
                String password = readPassword(gatt.getDevice().getAddress());
                writePassword(gatt, password);
            }

            // Read completions form the read-only sync chain: broadcast interval, save interval,
            // power, name, alarms, then a time write; route read and saved-count read end a sync
            // or start an archive. Only the saved-count, alarm and route cases can set disconnect,
            // and a null value does nothing.
            @Override
            public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
                byte[] data = characteristic.getValue();
                String address = gatt.getDevice().getAddress();
                boolean disconnect = false;
                if (data != null) {
                    switch (characteristic.getUuid().toString()) {
                        case "27763b14-999c-4d6a-9fc4-c7272be10900":
                            // The power byte is only logged; reading it just moves the chain on to
                            // the name.
                            int power = data[0];
                            log(gatt.getDevice() + " READ GATT_POWER " + power);
                            readName(gatt);
                            break;
                        case "27763b40-999c-4d6a-9fc4-c7272be10900":
                            log(gatt.getDevice()
                                + " READ GATT_NAME "
                                + Utils.byteArrayToHexString(data, 0, data.length, true));
                            readAlarms(gatt);
                            break;
                        case "27763b12-999c-4d6a-9fc4-c7272be10900":
                            // Little-endian 16-bit value: bytes 0x2C, 0x01 give 44 + 256 = 300.
                            int interval = ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
                            log(gatt.getDevice()
                                + " READ GATT_BROADCAST_INTERVAL " + interval);
                            readSaveInterval(gatt);
                            break;
                        case "27763b16-999c-4d6a-9fc4-c7272be10900":
                            interval = ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
                            log(gatt.getDevice()
                                + " GATT_SAVE_INTERVAL WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true)
                                + " = "
                                + interval);
                            // Stores the save interval the device reports, so parseData and
                            // parseArchiveData derive step and samp from it.
                            setDeviceSaveInterval(context, address, interval);
                            readPower(gatt);
                            break;

                        case "27763b18-999c-4d6a-9fc4-c7272be10900":
                            // Little-endian record count for the archive, e.g. bytes 0x10, 0x00
                            // give 16; the copy in readCountArchiveData is the total used for
                            // progress.
                            countArchiveData =
                                (data[0] & 0xff) + ((data[1] & 0xff) << 8);
                            readCountArchiveData = countArchiveData;
                            log(gatt.getDevice()
                                + " READ GATT_SAVED_COUNT "
                                + countArchiveData);
                            // A positive count starts the notification-based transfer; zero
                            // reports error 4 and ends the connection.
                            if (countArchiveData > 0) {
                                getArchiveData(gatt);
                            } else {
                                archiveDataError(4, address);
                                disconnect = true;
                            }

                            break;

                        case "27763b19-999c-4d6a-9fc4-c7272be10900":
                            // Thresholds are signed bytes, so 0xFB reads as -5. They are saved as
                            // floats under the same keys getAlarm reads, so later readings use the
                            // device's own limits.
                            int lowthreshold = data[0];
                            int highThreshold = data[1];

                            SharedPreferences preferences =
                                context.getSharedPreferences("bleDevices", 0);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putFloat("alarm_tl_" + address, lowthreshold);
                            editor.putFloat("alarm_th_" + address, highThreshold);
                            editor.commit();
                            log(gatt.getDevice()
                                + " GATT_ALARM READ <"
                                + lowthreshold
                                + " "
                                + highThreshold
                                + ">");
                            // A readable, unlocked device gets timestamp 1, and the time write
                            // continues the chain; a locked device cannot be written, so the
                            // session ends here.
                            if (!devicesLocked.containsKey(address)) {
                                devicesTimestamps.put(address, 1);
                            }
                            if (devicesLocked.containsKey(address)) {
                                disconnect = true;
                            } else {
                                writeTime(gatt);
                            }

                            break;
                        case "27763b22-999c-4d6a-9fc4-c7272be10900":
                            // Reaching the route read completes a sync. The device is marked as
                            // configured, its next reading skips the throttle, and the sync time
                            // restarts the 24 h period.
                            byte route = (byte) data[0];
                            log(gatt.getDevice() + " READ GATT_ROUTE " + route);
                            devicesConfigSet.put(address, true);
                            devicesForceSend.put(address, true);
                            devicesLastSyncConfigTimestamps.put(
                                address, (int) (System.currentTimeMillis() / 1000));

                            // Value 1 ends the session; any other value writes the route, whose
                            // write callback goes back to reading the alarms.
                            if (route == 1) {
                                disconnect = true;
                            } else {
                                writeRoute(gatt, true);
                            }
                            break;
                    }
                }
                if (disconnect) {
                    disconnect(gatt.getDevice());
                }
            }

            // Notifications are enabled only by getArchiveData(gatt), so every changed value is
            // treated as an archive chunk.
            @Override
            public void onCharacteristicChanged(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                final byte[] data = characteristic.getValue();
                archiveDataReceived(gatt, data);
            }

            // Write completions drive the write chain. When a config is pending the order is
            // alarms, broadcast interval, name, power, save interval, time, then the route read;
            // without one the power write goes straight to the time write. Cases that end in break
            // fall through to the disconnect at the end, so only the password and route branches
            // return to skip it.
            @Override
            public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                byte[] data = characteristic.getValue();

                String address = gatt.getDevice().getAddress();
                if (data != null) {
                    switch (characteristic.getUuid().toString()) {
                        case "27763b20-999c-4d6a-9fc4-c7272be10900":
                            // Decodes the six time bytes back for the log: year is stored as an
                            // offset from 2000 and the month byte is 1-based, so month byte 1
                            // becomes Calendar month 0.
                            int year = 2000 + (int) data[0];
                            int month = (int) data[1] - 1;
                            int day = (int) data[2];
                            int hour = (int) data[3];
                            int minute = (int) data[4];
                            int second = (int) data[5];

                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, day, hour, minute, second);
                            SimpleDateFormat dateFormatMin =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            log(gatt.getDevice()
                                + " GATT_TIME WRITE "
                                + dateFormatMin.format(calendar.getTime()));
                            String addressDevice = gatt.getDevice().getAddress();

                            // The time write is the last write of the config chain, so the config
                            // is removed from both maps. indexOfValue on a SparseArray compares by
                            // reference, which finds the same object changeAlarms moved across.
                            AlarmConfig alarmConfig =
                                btDevicesAlarmsConfiguration.get(addressDevice);
                            int indexConfig =
                                devicesAlarmsConfiguration.indexOfValue(
                                    alarmConfig);

                            btDevicesAlarmsConfiguration.remove(addressDevice);
                            if (indexConfig > -1) {
                                devicesAlarmsConfiguration.removeAt(indexConfig);
                            }
                            // Reads the route next; that read marks the sync complete.
                            readRouteOn(gatt);
                            break;
                        case "27763b12-999c-4d6a-9fc4-c7272be10900":
                            log(gatt.getDevice()
                                + " GATT_BROADCAST_INTERVAL WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true));
                            addressDevice = gatt.getDevice().getAddress();
                            alarmConfig = btDevicesAlarmsConfiguration.get(addressDevice);

                            // With a pending config the name is written next; otherwise the power
                            // write follows directly.
                            if (alarmConfig != null) {
                                writeName(gatt, alarmConfig.name);
                            } else {
                                writePower(gatt);
                            }
                            break;
                        case "27763b16-999c-4d6a-9fc4-c7272be10900":
                            int interval = ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
                            log(gatt.getDevice()
                                + " GATT_SAVE_INTERVAL WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true)
                                + " = "
                                + interval);
                            setDeviceSaveInterval(context, address, interval);
                            writeTime(gatt);
                            break;
                        case "27763b13-999c-4d6a-9fc4-c7272be10900":
                            // A successful write of the password characteristic means the device
                            // accepted that password. Three cases follow: the first step of a
                            // password change, its completion, or a normal session.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // The old password opened the device, so the new password is
                                // written next; returning skips the disconnect at the end of the
                                // method.
                                if (passwordStatus != null
                                    && TextUtils.equals(
                                    address, passwordStatus.address)
                                    && passwordStatus.status == 0) {
                                    log(passwordStatus.address
                                        + " START WRITE PASSWORD");
                                    passwordStatus.status = 1;
                                    writePassword(gatt, passwordStatus.password);
                                    return;
                                } else if (passwordStatus != null
                                    && TextUtils.equals(
                                    address, passwordStatus.address)
                                    && passwordStatus.status == 1) {
                                    // The new password is saved before the echo is checked, and
                                    // setDevicePassword also forces a reconnect. Only the first
                                    // six echoed bytes are compared with the encoded password, and
                                    // the listener gets 0 on a match or 1 otherwise.
                                    setDevicePassword(
                                        passwordStatus.address, passwordStatus.password);
                                    if (Arrays.equals(
                                        Arrays.copyOf(data, 6),
                                        stringPasswordToByte(passwordStatus.password))) {
                                        if (callbackPassword != null) {
                                            callbackPassword.endChangePassword(0);
                                        }
                                        log("WRITE");
                                    } else {
                                        if (callbackPassword != null) {
                                            callbackPassword.endChangePassword(1);
                                        }
                                        log("WRITE ERROR");
                                    }
                                    passwordStatus = null;
                                }

                                // An archive request for this device takes priority: the request
                                // flags are cleared and the saved-count read starts the download.
                                if (getArchiveDataEnable
                                    && TextUtils.equals(
                                    activeArchiveAddress, address)) {
                                    getArchiveDataEnable = false;
                                    activeArchiveAddress = null;

                                    readSavedCount(gatt);
                                    return;
                                } else {
                                    Boolean isLocked = devicesLocked.get(address);
                                    // The device was locked but has now accepted the password, so
                                    // the last stored reading is re-sent at once with isLocked
                                    // false and the UI updates before the next advertisement.
                                    if (isLocked != null && isLocked) {
                                        final LBData lastData =
                                            devicesLastData.get(address);
                                        if (lastData != null) {
                                            lastData.isLocked = false;
                                            handler.postAtFrontOfQueue(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null) {
                                                            callback.onDataReceive(lastData);
                                                        }
                                                    }
                                                });
                                        }
                                    }
                                    devicesLocked.remove(address);

                                    alarmConfig =
                                        btDevicesAlarmsConfiguration.get(
                                            address);

                                    // Thresholds are cast to int before being written, so 19.5 is
                                    // sent as 19; a pending config starts the write chain,
                                    // otherwise the read chain starts.
                                    if (alarmConfig != null) {
                                        writeAlarms(
                                            gatt,
                                            (int)
                                                alarmConfig.alarmTemperatureLow[
                                                    0],
                                            (int)
                                                alarmConfig.alarmTemperatureHigh[
                                                    0]);
                                        return;
                                    }
                                    readBroadcastInterval(gatt);
                                    return;
                                }
                            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                                log("GATT_WRITE_NOT_PERMIT");
                                devicesLocked.put(address, true);
                                devicesTimestamps.put(address, 1);
                                if (!TextUtils.isEmpty(addressArchiveDevice)) {
                                    archiveDataError(3, address);

                                } else {
                                    readBroadcastInterval(gatt);
                                    return;
                                }
                            }
                            break;

                        case "27763b14-999c-4d6a-9fc4-c7272be10900":
                            log(gatt.getDevice()
                                + " GATT_POWER WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true));
                            alarmConfig =
                                btDevicesAlarmsConfiguration.get(address);

                            // The save interval is written only as part of a config; without one
                            // the chain skips to the time write.
                            if (alarmConfig != null) {
                                int saveInterval = alarmConfig.saveInterval;
                                writeSaveInterval(gatt, saveInterval);
                            } else {
                                writeTime(gatt);
                            }
                            break;

                        case "27763b40-999c-4d6a-9fc4-c7272be10900":
                            log(gatt.getDevice()
                                + " GATT_NAME WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true));
                            writePower(gatt);
                            break;

                        case "27763b19-999c-4d6a-9fc4-c7272be10900":
                            int lowthreshold = data[0];
                            int highThreshold = data[1];

                            log(gatt.getDevice()
                                + " GATT_ALARM WRITE <"
                                + lowthreshold
                                + " "
                                + highThreshold
                                + ">");
                            // The device timestamp is set to 1 after the new thresholds are
                            // accepted, and the broadcast interval write comes next.
                            devicesTimestamps.put(
                                gatt.getDevice().getAddress(), 1);
                            writeBroadcastInterval(gatt);
                            break;

                        case "27763b22-999c-4d6a-9fc4-c7272be10900":
                            log(gatt.getDevice()
                                + " GATT_ROUTE WRITE "
                                + Utils.byteArrayToHexString(data, 0, data.length, true));
                            // After a download with clear set, parseArchiveData's route write
                            // lands here. If the first byte is 0 the route is written once more
                            // and clear is reset; any other value breaks out and disconnects.
                            // Without clear, a route write goes back to reading the alarms.
                            if (clear) {
                                if (data[0] == 0) {
                                    writeRoute(gatt, true);
                                    clear = false;
                                    return;
                                }
                                break;
                            } else {
                                readAlarms(gatt);
                                return;
                            }
                    }
                }
                disconnect(gatt.getDevice());
            }
        };

    /**
     * Returns the saved password for the MAC, or "000000" when none has been stored.
     */
    private String readPassword(String addressDevice) {
        SharedPreferences preferences =
            context.getSharedPreferences("bleDevices", 0);
        return preferences.getString("password_" + addressDevice, "000000");
    }

    /**
     * Stores the collaborators, builds the Lollipop scan callback, turns Bluetooth on, looks up
     * the adapter and then starts the first scan cycle. initialize() must run before scanLeDevice,
     * which returns early while bluetoothAdapter is null.
     */
    public BLEServer(
        StoreDataService context,
        int maxDevices,
        int trackId,
        UDPServer.ServerListener callback,
        BLEChangePasswordListener callbackPassword) {

        this.context = context;
        this.maxDevices = maxDevices;
        this.trackId = trackId;
        this.callback = callback;
        this.callbackPassword = callbackPassword;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback =
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ScanRecord record = result.getScanRecord();
                            if (record != null) {
                                byte[] data =
                                    record.getServiceData(ParcelUuid.fromString(SERVICE_UUID));
                                if (data != null) {
                                    timeStart = System.currentTimeMillis();
                                    decodeData(data, result.getDevice(), result.getRssi());
                                }
                            }
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }
                };
        }

        // Bluetooth is switched on before the adapter lookup so the first scanLeDevice call is
        // likely to find it enabled; if it is still off, that call retries every 10 s.
        Utils.setBluetoothOnOff(context, true);
        working = initialize();

        scanLeDevice(true);
        // The heartbeat thread runs only while working is true and just logs scheduling gaps.
        TestThread heartBitThread = new TestThread();
        heartBitThread.setPriority(Thread.MAX_PRIORITY);
        heartBitThread.setName("BLEThread");
        heartBitThread.start();
    }

    private void log(String msg) {
        MMLogManager.writeLog("[BLEServer] " + msg);
    }

    /**
     * Wakes every 30 s and logs when more than 35 s passed since the previous wake, e.g. a 42 000
     * ms gap logs "TO LONG 42000". The first pass only records the time.
     */
    private class TestThread extends Thread {
        private long time = 0;

        @Override
        public void run() {
            super.run();
            while (working) {
                long lastTime = System.currentTimeMillis();
                if (lastTime - time > 35000 && time != 0) {
                    log("TO LONG " + (lastTime - time));
                }
                time = lastTime;
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches the BluetoothManager and refreshes the adapter; returns false when either is
     * unavailable, and the constructor stores that result in working.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager =
                (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * Closes every open GATT from a snapshot copy of the map, ignoring failures, then stops the
     * heartbeat, stops scanning and drops all queued work on the main handler, including stop
     * tasks and scan restarts. The archive watchdog on handlerArchive is left queued.
     */
    public void close() {
        log("BLE close");
            try {
                ArrayList<BluetoothGatt> temp = new ArrayList<>(listBluetoothGatt.values());
                for (BluetoothGatt a : temp) {
                    a.close();
                }
            } catch (Exception e) {

            }
        working = false;
        scanLeDevice(false);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One scan cycle: check permission and adapter, retry every 10 s while Bluetooth is off, start
     * scanning, and after 30 s stop and schedule the next cycle. Each enable call queues its own
     * 30 s stop, so calling it again while a cycle runs adds a second cycle.
     */
    public void scanLeDevice(final boolean enable) {

        if (!Utils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            log("scanLeDevice no permission ACCESS_COARSE_LOCATION");
            return;
        }

        if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter " + enable);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            log("scanLeDevice set enable BT " + enable + " " + btError);
            btError++;
            // After ten consecutive calls that find Bluetooth off, the listener is told the server
            // stopped and no further retry is scheduled.
            if (btError == 10) {
                callback.onServerStopped();
                return;
            }
            Utils.setBluetoothOnOff(context, true);
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(enable);
                    }
                },
                10000);
            return;
        }

        btError = 0;

        if (enable) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The filter list is empty, so every nearby advertisement is delivered and
                // filtering by service data happens in onScanResult.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanSettings setting =
                    new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
                bluetoothAdapter
                    .getBluetoothLeScanner()
                    .startScan(filters, setting, scanCallback);
                log("scanLeDevice " + enable);
            } else {
                if (!bluetoothAdapter.startLeScan(mLeScanCallback)) {
                    // Turn Bluetooth off; the delayed retry switches it back on
                    Utils.setBluetoothOnOff(context, false);
                    handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                scanLeDevice(enable);
                            }
                        },
                        10000);
                }
            }

            // Stops the scan after 30 s. If checkDevicesStatus has just turned Bluetooth off, the
            // next cycle waits 10 s and the disabled-adapter branch turns it back on; otherwise
            // scanning resumes after 1.1 s.
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false);
                        if (checkDevicesStatus()) {
                            handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scanLeDevice(enable);
                                    }
                                },
                                10 * 1000);
                        } else {
                            handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scanLeDevice(true);
                                    }
                                },
                                1100);
                        }
                    }
                },
                30 * 1000);
        } else {
            // Stopping uses the same API that started the scan, chosen by platform version.
            log("scanLeDevice " + enable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Builds an LBData-independent device description from a broadcast: bytes 1–2 are a big-endian
     * type code and bytes 4–7 a big-endian id. The id's hex digits are read back as decimal, so
     * bytes 00 01 23 45 give 0x12345, then "12345", then 12345; if the hex text contains a letter
     * the parse fails and the raw int is kept.
     */
    public static LBDevice getDevice(byte[] data, BluetoothDevice device, int rssi) {


        int shortSid = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
        int deviceId =
            (((data[4] & 0xff) << 24)
                + ((data[5] & 0xff) << 16)
                + ((data[6] & 0xff) << 8)
                + (data[7] & 0xff));
        try {
            deviceId = Integer.parseInt(Integer.toHexString(deviceId));
        } catch (Exception ignored) {
        }


        LBDevice lbDevice = new LBDevice();
        lbDevice.macAddresss = device.getAddress();
        lbDevice.deviceId = deviceId;
        lbDevice.rssi = rssi;
        lbDevice.name = device.getName() + "_" + deviceId;
        // Type code 0x3901 maps to device type 1 and every other code to 0.
        lbDevice.deviceType = shortSid == 0x3901 ? 1 : 0;
        lbDevice.typeName = "";
        return lbDevice;
    }

    /**
     * Turns a broadcast into a reading, or returns null when the frame is shorter than 12 bytes,
     * the device is not monitored, a 0x3901 or 0x3903 frame is shorter than 14 bytes, or the 20 s
     * throttle applies. The connection decision is made before the throttle, so an advertisement
     * that is not forwarded can still start a sync.
     */
    private LBData parseData(byte[] data, BluetoothDevice device, int rssi) {
        if (data == null || data.length < 12) {
            return null;
        }

        String addressDevice = device.getAddress();
        int deviceId =
            (((data[4] & 0xff) << 24)
                + ((data[5] & 0xff) << 16)
                + ((data[6] & 0xff) << 8)
                + (data[7] & 0xff));
        try {
            deviceId = Integer.parseInt(Integer.toHexString(deviceId));
        } catch (Exception ignored) {
        }

        // Only numbers registered with addDeviceToMonitoring are processed; the id is decoded the
        // same way as in getDevice.
        if (!isDeviceMonitoring(context, deviceId)) {
            return null;
        }

        int shortSid = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
        if ((shortSid == 0x3901 || shortSid == 0x3903) && data.length < 14) {
            return null;
        }
        int protocolVersion = (data[3] & 0xff);


        // With no recorded sync the sync time is taken as now, so diff is 0 and only the other
        // conditions can trigger a connection.
        long timestamp = System.currentTimeMillis();
        int lastTimestamp =
            devicesTimestamps.get(addressDevice) != null
                ? devicesTimestamps.get(addressDevice)
                : 0;
        int configSyncTimestamp =
            devicesLastSyncConfigTimestamps.get(addressDevice) != null
                ? devicesLastSyncConfigTimestamps.get(addressDevice)
                : 0;
        int diff;

        if (configSyncTimestamp == 0) {
            configSyncTimestamp = (int) (timestamp / 1000);
        }
        diff = (int) ((timestamp / 1000) - configSyncTimestamp);

        boolean isPasswordChangeInProgress =
            passwordStatus != null && TextUtils.equals(addressDevice, passwordStatus.address);
        // Floors the current time to a whole minute in seconds, e.g. 125 s becomes 120 s.
        int timestampAligned = (int) (60 * (timestamp / 1000 / 60));
        // Connects only while StoreLoggerApplication.countLive is positive and no connection to
        // this MAC is open. The reasons are a pending password change for it, a zero timestamp, a
        // sync older than a day, or no sync and no lock recorded.
        if (StoreLoggerApplication.countLive > 0
            && !listBluetoothGatt.containsKey(addressDevice)) {
            boolean unSynchronized =
                !devicesConfigSet.containsKey(addressDevice) &&
                    !devicesLocked.containsKey(addressDevice);
            if (isPasswordChangeInProgress
                || lastTimestamp == 0
                || diff > TIME_CONFIG_CHECK
                || unSynchronized) {
                // The timestamp is written before connecting, so the next advertisement no longer
                // sees 0 and does not start a second attempt.
                if (listBluetoothGatt.size() < MAX_CONN) {
                    devicesTimestamps.put(addressDevice, timestampAligned);
                    connectToDevice(device);
                    log("parseData try connect " + device.getName() + " " + addressDevice);
                }
            }
        }

        int timestampSendInt = 0;
        if (devicesSendTimestamps.get(addressDevice) != null) {
            timestampSendInt = devicesSendTimestamps.get(addressDevice);
        }

        // Readings for a MAC are forwarded at most once every 20 s unless a force-send flag is
        // set; e.g. one 12 s after the last send is skipped.
        if ((timestamp / 1000) - timestampSendInt < 20
            && !devicesForceSend.containsKey(addressDevice)) {
            log(
                "SKIP "
                    + ((timestamp / 1000) - timestampSendInt)
                    + " FORCE "
                    + devicesForceSend.containsKey(
                    addressDevice));
            return null;
        }

        // The force flag is one-shot and the send time is recorded only for readings that go
        // through.
        devicesForceSend.remove(addressDevice);
        devicesSendTimestamps.put(addressDevice, (int) (System.currentTimeMillis() / 1000));

        // Bit 6 of byte 10 is the sign and its low six bits plus byte 11 give hundredths of a
        // degree: 0x48, 0x34 give sign -1 and (8 << 8) + 52 = 2100, so -21.00.
        int sign = ((((data[10] >> 6) & 0b01) == 1) ? -1 : 1);

        float temperature = (sign * (((((data[10]) & 0x3f) << 8) + (data[11] & 0xff)) / 100.0f));

        float humidity = 0.0f;

        // Humidity uses the same 14-bit layout in bytes 12–13 scaled by 0.01, e.g. 0x11, 0x94 give
        // 4500, so 45.0; only types 0x3901 and 0x3903 carry it.
        if (shortSid == 0x3901 || shortSid == 0x3903) {
            humidity = ((((((data[12]) & 0x3f) << 8) + (data[13] & 0xff))) * 0.01f);
        }
        int batteryLevel = (data[8] & 0xff);

        // Refreshes the last-seen time that checkDevicesStatus uses to decide whether the device
        // is still heard.
        devicesTimestamps.put(addressDevice, timestampAligned);

        int deviceType = 0;
        if (shortSid == 0x3901 || shortSid == 0x3903) {
            deviceType = 1;
        }

        LBData lbData = new LBData();
        lbData.deviceName = "";
        lbData.protocolVersion = protocolVersion;
        lbData.macAddress = device.getAddress();
        lbData.number = deviceId;
        lbData.name = device.getName() + "_" + deviceId;
        lbData.deviceType = deviceType;
        lbData.moduleType = 1;
        lbData.saveInterval = getDeviceSaveInterval(context, addressDevice);
        lbData.step = lbData.saveInterval / 60;
        lbData.samp = lbData.saveInterval / 60;
        lbData.wakeUp = 60000;
        lbData.timestamp = (int) (timestampAligned);
        // Both values are cut to one decimal toward zero: 21.37 gives 21.3 and -21.37 gives -21.3.
        lbData.humidity = (int) (humidity * 10.0f) / 10.0f;
        lbData.currentValue[0] = (int) (temperature * 10.0f) / 10.0f;
        lbData.measurement = 1;
        lbData.temperatureEnable[0] = true;
        lbData.timestamps[0] = (int) (timestampAligned);
        lbData.inputT1[0] = lbData.currentValue[0];
        lbData.inputB1[0] = lbData.humidity;

        // Alarm limits come from preferences, filled either by changeAlarms or by an alarm read
        // from the device, with getAlarm's defaults otherwise.
        lbData.alarmTempLow[0] = getAlarm(addressDevice, 0);
        lbData.alarmTempHigh[0] = getAlarm(addressDevice, 1);
        lbData.isTimeWakeUp = true;
        lbData.rssi = rssi;

        // The previous reading's alarm flags provide hysteresis: a new temperature alarm needs a
        // value at least 0.1 past the limit, while an active one holds while the value is at the
        // limit. With a low limit of 19.0, 18.9 raises the alarm and 19.0 keeps it.
        LBData oldData = devicesLastData.get(addressDevice);
        boolean oldAlarmTLow = false;
        boolean oldAlarmTHigh = false;
        boolean oldAlarmHLow = false;
        boolean oldAlarmHHigh = false;
        if (oldData != null) {
            oldAlarmTLow = oldData.alarmTLow[0];
            oldAlarmTHigh = oldData.alarmTHigh[0];
            oldAlarmHLow = oldData.alarmHLow;
            oldAlarmHHigh = oldData.alarmHHigh;
        }
        if (lbData.currentValue[0] <= lbData.alarmTempLow[0] - (!oldAlarmTLow ? 0.1f : 0.0f)) {
            lbData.alarmTLow[0] = true;
        }

        if (lbData.currentValue[0] >= lbData.alarmTempHigh[0] + (!oldAlarmTHigh ? 0.1f : 0.0f)) {
            lbData.alarmTHigh[0] = true;
        }

        // Humidity alarms use a 0.9 margin with strict comparisons and are checked only for
        // humidity devices; with a high limit of 60, 61.0 raises it and 60.5 keeps it.
        if (deviceType != 0) {
            lbData.alarmHumLow = getAlarm(addressDevice, 2);
            lbData.alarmHumHigh = getAlarm(addressDevice, 3);
            if (lbData.humidity < lbData.alarmHumLow - (!oldAlarmHLow ? 0.9 : 0.0)) {
                lbData.alarmHLow = true;
            }

            if (lbData.humidity > lbData.alarmHumHigh + (!oldAlarmHHigh ? 0.9 : 0.0)) {
                lbData.alarmHHigh = true;
            }
        }

        lbData.batteryLevel = batteryLevel;
        // A battery byte below 10 raises the battery alarm; 10 and above clears it.
        if (lbData.batteryLevel < 10) {
            lbData.alarmBattery = true;
        } else {
            lbData.alarmBattery = false;
        }

        Boolean locked = devicesLocked.get(addressDevice);
        lbData.isLocked = locked != null ? locked : false;

        Boolean configSet = devicesConfigSet.get(addressDevice);
        lbData.bleConfigReadEnded = configSet != null ? configSet : false;

        return lbData;
    }

    /**
     * Looks up the deletion flag in the database; any exception is treated as not deleted so the
     * reading continues.
     */
    private boolean isDeviceDeleted(int deviceId) {
        try {
            DataDBHelper dataDBHelper = new DataDBHelper(context);
            boolean isDeviceDeleted = dataDBHelper.isDeviceDeleted(deviceId);
            dataDBHelper.close();
            return isDeviceDeleted;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the scan callback thread: parse, drop deleted devices, enforce the device cap, apply
     * any queued alarm config, connect for a pending archive, then store and post the reading.
     */
    private void decodeData(byte[] data, BluetoothDevice device, int rssi) {
        LBData lbData = parseData(data, device, rssi);
        String address = device.getAddress();
        if (lbData == null) {
            return;
        }

        // A deleted device is also removed from the devices set, freeing a slot under maxDevices.
        if (isDeviceDeleted(lbData.number)) {
            devices.delete(lbData.number);
            return;
        }

        // Once maxDevices numbers are known, readings from any new number are dropped; known
        // numbers always pass.
        if (devices.size() >= maxDevices && devices.get(lbData.number, -1) == -1) {
            return;
        }

        if (devices.size() < maxDevices && devices.get(lbData.number, -1) == -1) {
            devices.put(lbData.number, 1);
        }

        // When changeAlarms starts or is already running a config write for this device, the
        // reading is not forwarded, so the listener never sees it with the old limits.
        if (!lbData.isArchiveData && changeAlarms(lbData, device)) {
            return;
        }

        // The archive connection is opened from an advertisement, so a requested download starts
        // only after the device is heard again; connectToDevice ignores the call if a connection
        // exists.
        if (getArchiveDataEnable && TextUtils.equals(activeArchiveAddress, address)) {
            connectToDevice(device);
        }

        devicesLastData.put(device.getAddress(), lbData);
        // Posted to the front of the main queue; archiveEnded is read when the runnable runs, not
        // when the reading was parsed.
        handler.postAtFrontOfQueue(
            new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        lbData.archiveEnded = isArchiveDataEnded(address);
                        callback.onDataReceive(lbData);
                    }
                }
            });
    }

    /**
     * Queues a config by device number and sets the MAC's timestamp to 1; it is applied by
     * changeAlarms when the next broadcast from that number arrives.
     */
    public void changeAlarmsConfig(AlarmConfig alarmConfig) {
        devicesAlarmsConfiguration.put(alarmConfig.deviceId, alarmConfig);
        devicesTimestamps.put(alarmConfig.macAddress, 1);
    }

    /**
     * A MAC with no entry counts as ended, so only a download started by getArchiveData reports
     * false.
     */
    public boolean isArchiveDataEnded(String device) {
        Boolean result = devicesArchiveEnded.get(device);
        return result == null || result;
    }

    /**
     * Registers the number under "device_" and increments the stored count; adding the same number
     * twice increments it twice.
     */
    public static void addDeviceToMonitoring(Context context, int number) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        preferences.edit().putInt("device_" + number, number).commit();
        int count = preferences.getInt("count", 0);
        preferences.edit().putInt("count", count + 1).commit();
    }

    /**
     * Removes the number and its name entry and decrements the count whether or not the number was
     * registered.
     */
    public static void removeDeviceFromMonitoring(Context context, int number) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        preferences.edit().remove("device_" + number).commit();
        preferences.edit().remove("name_" + number).commit();
        int count = preferences.getInt("count", 0);
        preferences.edit().putInt("count", count - 1).commit();
    }

    /**
     * parseData calls this for every broadcast, so membership is exactly the presence of the
     * "device_" key.
     */
    public static boolean isDeviceMonitoring(Context context, int number) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        return preferences.contains("device_" + number);
    }

    /**
     * Relies on the stored count alone, not on the device keys.
     */
    public static boolean isAnyDeviceMonitoring(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        return preferences.getInt("count", 0) > 0;
    }

    /**
     * Seconds between saved samples for the MAC, 60 when the device has not reported one.
     */
    private int getDeviceSaveInterval(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        return preferences.getInt("save_interval_" + address, 60);
    }

    private void setDeviceSaveInterval(Context context, String address, int saveInterval) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("save_interval_" + address, saveInterval);
        editor.commit();
    }

    /**
     * Returns true when the reading must not be forwarded: either this MAC already has a config in
     * flight with an open connection, or a queued config was just applied and a connection
     * requested. Returns false when nothing is queued for the number.
     */
    private boolean changeAlarms(LBData lbData, BluetoothDevice device) {
        AlarmConfig alarmConfig = devicesAlarmsConfiguration.get(lbData.number);
        AlarmConfig alarmConfigOld = btDevicesAlarmsConfiguration.get(device.getAddress());
        if (alarmConfigOld != null && listBluetoothGatt.containsKey(device.getAddress())) {
            return true;
        }
        if (alarmConfig == null) {
            return false;
        }

        // When the configured name differs from the current one, the cached last timestamps for
        // keys number + 10 000 000 × i, i from 0 to 5, are cleared; number 12345 clears 12345,
        // 10012345 and so on up to 50012345.
        String name = LBData.getName(1, lbData.name);
        if (!TextUtils.equals(name, alarmConfig.name)) {
            for (int i = 0; i < 6; i++) {
                int key = lbData.number + 10000000 * i;
                DataDBHelper.lastTimestampBLE.delete(key);
            }
        }

        // The config moves from the number-keyed queue to the MAC-keyed map that the GATT
        // callbacks read; the sync timestamp is cleared until the route read sets it again.
        devicesLastSyncConfigTimestamps.remove(device.getAddress());
        btDevicesAlarmsConfiguration.put(device.getAddress(), alarmConfig);

        // Thresholds are saved under the keys getAlarm reads, so readings are judged against the
        // new limits before the device confirms them.
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("alarm_tl_" + device.getAddress(), alarmConfig.alarmTemperatureLow[0]);
        editor.putFloat("alarm_th_" + device.getAddress(), alarmConfig.alarmTemperatureHigh[0]);
        editor.putFloat("alarm_hl_" + device.getAddress(), alarmConfig.alarmHumidityLow);
        editor.putFloat("alarm_hh_" + device.getAddress(), alarmConfig.alarmHumidityHigh);
        editor.commit();

        DataDBHelper DBHelper = new DataDBHelper(context);

        // The reading is updated with the new limits before the device config is written to the
        // database with trackId.
        lbData.alarmTempLow[0] = alarmConfig.alarmTemperatureLow[0];
        lbData.alarmTempHigh[0] = alarmConfig.alarmTemperatureHigh[0];
        lbData.alarmHumLow = alarmConfig.alarmHumidityLow;
        lbData.alarmHumHigh = alarmConfig.alarmHumidityHigh;

        DBHelper.updateDeviceConfig(lbData, trackId);
        DBHelper.close();
        // After the config id is increased, the connection is opened; its password-write callback
        // finds the config and runs the write chain.
        context.increaseConfigId();
        connectToDevice(device);

        return true;
    }

    /**
     * Type selects low or high temperature or humidity with defaults of 19, 22, 40 and 60; any
     * other type returns 0.
     */
    private float getAlarm(String address, @IntRange(from = 0, to = 3) int type) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", 0);

        switch (type) {
            case 0:
                return preferences.getFloat("alarm_tl_" + address, 19.0f);
            case 1:
                return preferences.getFloat("alarm_th_" + address, 22.0f);
            case 2:
                return preferences.getFloat("alarm_hl_" + address, 40.0f);
            case 3:
                return preferences.getFloat("alarm_hh_" + address, 60.0f);
        }
        return 0;
    }

    /**
     * Searches only services whose UUID text matches SERVICE_UUID and returns the first
     * characteristic with the given UUID text, or null. Every read and write helper below
     * disconnects when this returns null, ending the session.
     */
    private BluetoothGattCharacteristic findCharacteristic(String szCurrentUUID) {
        if (gattServices == null) {
            return null;
        }
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().compareTo(SERVICE_UUID) != 0) {
                continue;
            }
            List<BluetoothGattCharacteristic> gattCharacteristics =
                gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString().compareTo(szCurrentUUID)
                    == 0) {
                    return gattCharacteristic;
                }
            }
        }
        return null;
    }

    /**
     * Each read helper issues one read; the value comes back in onCharacteristicRead, which picks
     * the next step.
     */
    private void readBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void writeBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            // Writes a zero-length value; the write callback for this characteristic then chooses
            // between the name and power writes.
            byte[] command = new byte[0];
            gattCharacteristic.setValue(command);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Writes the interval twice as little-endian 16-bit values, e.g. 300 becomes 2C 01 2C 01; its
     * write callback saves the value and writes the time.
     */
    private void writeSaveInterval(BluetoothGatt gatt, @IntRange(from = 10, to = 3600) int interval) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            byte[] command = new byte[4];
            command[0] = (byte) (interval & 0xff);
            command[1] = (byte) ((interval >> 8) & 0xff);
            command[2] = (byte) (interval & 0xff);
            command[3] = (byte) ((interval >> 8) & 0xff);
            gattCharacteristic.setValue(command);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readSaveInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readPower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void writePower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            // Writes the single byte 0x02; the write callback continues with the save interval
            // when a config is pending, else with the time.
            byte[] command = new byte[1];
            command[0] = 0x02;
            gattCharacteristic.setValue(command);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }


    /**
     * Encodes each character as its digit value into six bytes, zero-padded: "123456" gives
     * 1,2,3,4,5,6 and "12" gives 1,2,0,0,0,0. A password longer than six characters throws.
     */
    private byte[] stringPasswordToByte(String password) {
        byte[] passwordByte = new byte[6];
        int length = password.length();
        for (int i = 0; i < length; i++) {
            passwordByte[i] = (byte) (password.charAt(i) - '0');
        }
        return passwordByte;
    }

    /**
     * The write outcome arrives in onCharacteristicWrite, where success or
     * GATT_WRITE_NOT_PERMITTED decides the rest of the session.
     */
    private void writePassword(BluetoothGatt gatt, String password) {

        byte[] passwordByte = stringPasswordToByte(password);

        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gattCharacteristic.setValue(passwordByte);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readAlarms(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Each threshold is narrowed to one byte, so -5 becomes 0xFB and values outside -128..127
     * wrap.
     */
    private void writeAlarms(BluetoothGatt gatt, int lowThreshold, int highThreshold) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            byte[] data = new byte[2];
            data[0] = (byte) lowThreshold;
            data[1] = (byte) highThreshold;
            gattCharacteristic.setValue(data);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readName(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Sends the name as a length byte followed by the encoded bytes; if encoding fails, only a
     * zero length byte is sent.
     */
    private void writeName(BluetoothGatt gatt, String name) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {

            byte[] chars = new byte[0];
            try {
                chars = name.getBytes("");
            } catch (Exception e) {
            }
            byte[] command = new byte[chars.length + 1];
            command[0] = (byte) chars.length;
            int idx = 1;
            for (byte a : chars) {
                command[idx++] = a;
            }

            gattCharacteristic.setValue(command);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Sends the current UTC time as year minus 2000, 1-based month, day, hour, minute and second;
     * its write callback finishes the config and reads the route.
     */
    private void writeTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            byte[] time = new byte[6];
            time[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
            time[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
            time[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            time[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            time[4] = (byte) calendar.get(Calendar.MINUTE);
            time[5] = (byte) calendar.get(Calendar.SECOND);
            gattCharacteristic.setValue(time);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readRouteOn(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Writes a zero-length value; onCharacteristicWrite for the route decides whether to write
     * again, read alarms or disconnect.
     */
    private void writeRoute(BluetoothGatt gatt, boolean route) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            byte[] command = new byte[0];
            gattCharacteristic.setValue(command);
            gatt.writeCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    private void readSavedCount(BluetoothGatt gatt) {
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gatt.readCharacteristic(gattCharacteristic);
        } else {
            disconnect(gatt.getDevice());
        }
    }

    /**
     * Starts a download on a connected device. It returns if another download holds
     * addressArchiveDevice, and it cancels the 60 s stop task because archiveDataReceived sets its
     * own 15 s timers. Notifications are enabled through the characteristic's first descriptor;
     * with no descriptor the session falls back to reading the alarms.
     */
    private void getArchiveData(BluetoothGatt gatt) {
        log("getArchiveData");

        if (addressArchiveDevice != null) {
            log("getArchiveData device not null");
            return;
        }

        idxArchived = 0;
        addressArchiveDevice = gatt.getDevice().getAddress();
        removeStopTask(gatt.getDevice().getAddress());
        BluetoothGattCharacteristic gattCharacteristic =
            findCharacteristic("");
        if (gattCharacteristic != null) {
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            String UUID = null;
            if (gattCharacteristic.getDescriptors().size() > 0) {
                UUID = gattCharacteristic.getDescriptors().get(0).getUuid().toString();
            }
            if (UUID != null) {
                gatt.setCharacteristicNotification(gattCharacteristic, true);
                BluetoothGattDescriptor descriptor =
                    gattCharacteristic.getDescriptor(java.util.UUID.fromString(UUID));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                readAlarms(gatt);
            }
        }
    }

    /**
     * Opens at most MAX_CONN connections and never two to one MAC. autoConnect is false, and API
     * 23+ forces LE transport. The 60 s stop task is scheduled even if connectGatt returned null.
     */
    private void connectToDevice(BluetoothDevice device) {

        String address = device.getAddress();
        if (listBluetoothGatt.size() >= MAX_CONN) {
            log(address + " ERROR too many connections");
            return;
        }

        if (bluetoothAdapter == null) {
            log("connectToDevice bluetoothAdapter");
            return;
        }
        final BluetoothGatt bluetoothGatt = listBluetoothGatt.get(address);

        if (bluetoothGatt != null) {
            log(address + " connection exists");
            return;
        }

        log(
            "connectToDevice "
                + address
                + " "
                + device.getName()
                + " "
                + (System.currentTimeMillis() - timeStart)
                + "");

        BluetoothGatt gatt = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt =
                device.connectGatt(
                    context,
                    false,
                    bluetoothGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, bluetoothGattCallback);
        }

        if (gatt != null) {
            listBluetoothGatt.put(address, gatt);
        }
        addStopTask(address, 60);
    }

    /**
     * Only requests the disconnect; the map entry, stop task and close() are handled in
     * onConnectionStateChange once the stack reports the new state.
     */
    public void disconnect(BluetoothDevice device) {
        if (bluetoothAdapter == null) {
            log("BluetoothAdapter not initialized");
            return;
        }
        final BluetoothGatt bluetoothGatt = listBluetoothGatt.get(device.getAddress());

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            log("GATT close "
                + device.getAddress()
                + " "
                + (System.currentTimeMillis() - timeStart)
                + "");
        }
    }

    /**
     * A zero timestamp makes parseData connect on the next advertisement from this MAC.
     */
    private void forceConnection(String addressDevice) {
        devicesTimestamps.put(addressDevice, 0);
    }

    /**
     * Names connection states for logs; unknown values are printed as numbers.
     */
    private String getState(int newState) {
        switch (newState) {
            case 0:
                return "STATE_DISCONNECTED";
            case 1:
                return "STATE_CONNECTING";
            case 2:
                return "STATE_CONNECTED";
            case 3:
                return "STATE_DISCONNECTING";
            default:
                break;
        }
        return "" + newState;
    }

    /**
     * Names the status codes this file reacts to, for logs; others are printed as numbers.
     */
    private String getStatus(int newState) {
        switch (newState) {
            case 0:
                return "GATT_SUCCESS";
            case 5:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 133:
                return "GATT_TIMEOUT";
        }
        return "" + newState;
    }

    /**
     * Schedules a watchdog that ends the connection after timeInSec seconds. It removes the map
     * entry itself because the disconnect callback may never come, fails any running archive, and
     * reports a pending password change for this MAC as failed.
     */
    private void addStopTask(final String address, int timeInSec) {
        log("Add stop task " + address);
        Runnable closeTask =
            new Runnable() {
                @Override
                public void run() {
                    log("Stop task EXECUTE close gatt " + address);
                    BluetoothGatt bluetoothGatt = listBluetoothGatt.get(address);
                    listBluetoothGatt.remove(address);
                    if (MAX_CONN == 1) {
                        listBluetoothGatt.clear();
                    }
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                    }
                    tasksStopGatt.remove(address);
                    // Fires for any archive in progress, not only one on this MAC.
                    if (!TextUtils.isEmpty(addressArchiveDevice)) {
                        archiveDataError(2, address);
                    }
                    if (passwordStatus != null
                        && TextUtils.equals(address, passwordStatus.address)) {
                        passwordStatus = null;
                        if (callbackPassword != null) {
                            callbackPassword.endChangePassword(1);
                        }
                    }
                }
            };
        // Stored before posting so removeStopTask can find and cancel it.
        tasksStopGatt.put(address, closeTask);
        handler.postDelayed(closeTask, timeInSec * 1000);
    }

    /**
     * Cancels and forgets the watchdog for the MAC; nothing happens when none is pending.
     */
    private void removeStopTask(String address) {
        log("Remove stop task " + address);
        Runnable task = tasksStopGatt.get(address);
        if (task != null) {
            tasksStopGatt.remove(address);
            handler.removeCallbacks(task);
        }
    }

    /**
     * Counts devices last seen more than 120 s ago. If every known device is lost and that has
     * lasted over 120 s since lastTimeBt, Bluetooth is turned off and true is returned. With three
     * devices silent for 200 s and lastTimeBt 130 s ago, Bluetooth goes off; an empty map takes
     * the OK branch.
     */
    private boolean checkDevicesStatus() {
        int cntLost = 0;
        for (String address : devicesTimestamps.keySet()) {
            if (devicesTimestamps.get(address) + 120 < (System.currentTimeMillis() / 1000)) {
                cntLost++;
            }
        }

        if (lastTimeBt == 0) {
            lastTimeBt = System.currentTimeMillis();
        }

        if (devicesTimestamps.size() > 0 && cntLost == devicesTimestamps.size()) {
            int diffT = (int) ((System.currentTimeMillis() - lastTimeBt) / 1000);
            log("Device status something wrong " + diffT);
            if (diffT > 120) {
                log("Device status something wrong OFF BT");
                Utils.setBluetoothOnOff(context, false);
                lastTimeBt = System.currentTimeMillis();
                return true;
            }
        } else {
            log("Device status OK");
            lastTimeBt = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Time of the last healthy check or Bluetooth reset, in ms; 0 until the first check.
     */
    private long lastTimeBt = 0;

    /**
     * Arms an archive request; the connection opens when the device's next advertisement passes
     * decodeData. Fails with error 1 when no live reading exists for the MAC. A 60 s watchdog
     * reports error 1 if the request is still pending or running, then resets the flags and
     * disconnects.
     */
    public void getArchiveData(final String address, boolean clear) {
        log("getArchiveData " + address);
        this.clear = clear;
        getArchiveDataEnable = true;
        activeArchiveAddress = address;
        final LBData lastData = devicesLastData.get(address);
        if (lastData == null) {
            archiveDataError(1, address);
            getArchiveDataEnable = false;
            activeArchiveAddress = null;
            addressArchiveDevice = null;
            return;
        }
        devicesArchiveEnded.put(address, false);
        if (callback != null) {
            callback.onDataArchiveBegin(lastData);
        }

        handlerArchive.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    // archiveDataReceived cancels this watchdog on the first chunk, so reaching
                    // here means no data arrived within 60 s.
                    if (!TextUtils.isEmpty(addressArchiveDevice)
                        || !TextUtils.isEmpty(activeArchiveAddress)) {
                        archiveDataError(1, address);
                    }
                    devicesArchiveEnded.put(address, true);
                    getArchiveDataEnable = false;
                    activeArchiveAddress = null;
                    addressArchiveDevice = null;

                    BluetoothGatt gatt = listBluetoothGatt.get(address);
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                }
            },
            60000);
    }

    /**
     * Collects one notification chunk. The first chunk resets the buffer, arms a 15 s stop task
     * and cancels the 60 s watchdog. Completion triggers decoding and then either a disconnect or
     * the route write.
     */
    private void archiveDataReceived(BluetoothGatt gatt, byte[] data) {
        if (data != null && data.length > 0) {
            if (idxArchived == 0) {
                timestampStartArchive = System.currentTimeMillis();
                archivedBLEData.clear();
                addStopTask(gatt.getDevice().getAddress(), 15);
                handlerArchive.removeCallbacksAndMessages(null);
            }

            {
                // The last byte must equal the byte-wrapped sum of the others: {1, 2, 3} is valid,
                // {1, 2, 4} is dropped without counting toward the total.
                byte checkSum = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    checkSum += data[i];
                }

                if (checkSum != data[data.length - 1]) {
                    log("archiveDataReceived WRONG SUM");
                    return;
                }
            }

            archivedBLEData.add(data);
            // Each chunk counts as two records. Progress is posted every fifth chunk, and every
            // 250th chunk renews the 15 s stop task so long transfers are not cut off.
            idxArchived += 2;
            if (idxArchived % 10 == 0 && callback != null) {
                handler.postAtFrontOfQueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onDataArchiveProgressChanged(
                                idxArchived, readCountArchiveData);
                        }
                    });
            }

            if (idxArchived % 500 == 0) {
                String address = gatt.getDevice().getAddress();
                removeStopTask(address);
                addStopTask(address, 15);
            }

            // Done when the remaining count reaches zero or below: a count of 7 finishes after
            // four chunks at -1.
            countArchiveData -= 2;
            if (countArchiveData <= 0) {
                handler.postAtFrontOfQueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onDataArchiveProgressChanged(
                                readCountArchiveData, readCountArchiveData);
                        }
                    });
                // Decoding runs on the callback thread before the connection is released; with
                // clear set the route write continues the session in onCharacteristicWrite.
                parseArchiveData();
                if (!clear) {
                    gatt.disconnect();
                } else {
                    writeRoute(gatt, false);
                }
                log(
                    gatt.getDevice().getAddress()
                        + " END after "
                        + (System.currentTimeMillis() - timestampStartArchive) / 1000
                        + "");
            }
        }
    }

    /**
     * Error codes raised in this file are 1 for no data or watchdog timeout, 2 for lost connection
     * or missing last data, 3 for a refused password and 4 for an empty archive. The in-progress
     * marker is cleared and the MAC is marked ended.
     */
    private void archiveDataError(int error, String address) {
        log("archiveDataError " + error + " " + address);
        addressArchiveDevice = null;
        if (!TextUtils.isEmpty(address)) {
            devicesArchiveEnded.put(address, true);
        }
        if (callback != null) {
            callback.onDataArchiveError(error);
        }
    }

    /**
     * Same rule as the inline check in archiveDataReceived; the last byte holds the wrapped byte
     * sum of the rest.
     */
    protected static boolean checkSum(byte[] data) {
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        return sum == data[data.length - 1];
    }

    
    /**
     * Decodes the buffered chunks into archive LBData batches of up to 127 measurements, using the
     * format implied by the last live reading's protocol version. Full batches are posted to the
     * main handler, the last partial batch goes straight to the listener, and a short gap up to
     * now may be filled with repeated values. State is then reset and the end is reported 5 s
     * later.
     */
    private void parseArchiveData() {
        LBData lastData = devicesLastData.get(addressArchiveDevice);
        if (lastData == null) {
            log("parseArchiveData lastData is null");
            archivedBLEData.clear();
            archiveDataError(2, activeArchiveAddress);
            return;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int currentYearArchive = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
        int currentMonthArchive = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);
        float temperature = 0.0f;
        float humidity = 0.0f;
        int measurement = 0;
        LBData lbData = null;

        for (int j = 0, count = archivedBLEData.size(); j < count; j++) {
            byte[] data = archivedBLEData.get(j);
            int records;
            // Protocol 0x23 uses 7-byte records with a trailing checksum per chunk, other versions
            // 6-byte records; leftover bytes are ignored, e.g. 20 bytes give two 7-byte records.
            if (lastData.protocolVersion == 0x23) {
                records = data.length / 7;
            } else {
                records = data.length / 6;
            }

            if (lastData.protocolVersion == 0x23 && !checkSum(data)) {
                log("WRONG CHECK SUM");
                continue;
            }

            for (int i = 0; i < records; i++) {
                // A new batch starts whenever the count is 0, copying identity from the last live
                // reading and appending the number to the name if absent.
                if (measurement == 0) {
                    lbData = new LBData();
                    lbData.isArchiveData = true;
                    lbData.deviceName = lastData.deviceName;
                    lbData.number = lastData.number;
                    lbData.name = lastData.name;
                    if (!lbData.name.contains(lbData.number + "")) {
                        lbData.name = lastData.name + "_" + lastData.number;
                    }
                    lbData.deviceType = lastData.deviceType;
                    lbData.moduleType = 1;

                    lbData.step = getDeviceSaveInterval(context, addressArchiveDevice) / 60;
                    lbData.samp = lbData.step;
                    lbData.wakeUp = 60000;
                }

                if (lastData.protocolVersion == 0x23) {
                    if (lastData.deviceType == 1) {
                        int itemsPerSample = 7;
                        int offset = i * itemsPerSample;

                        // Bytes 0–3 are big-endian epoch seconds. Humidity is the top 10 bits of
                        // bytes 4–5 in tenths: 0x70, 0x80 give 450, so 45.0. Temperature is bits
                        // 3–13 of bytes 5–6; 215 gives 21.5, and raw values of 1250 or more are
                        // offset by 2048, so 2028 gives -2.0.
                        int time =
                            ((data[offset + 0] & 0xff) << 24)
                                + ((data[offset + 1] & 0xff) << 16)
                                + ((data[offset + 2] & 0xff) << 8)
                                + ((data[offset + 3] & 0xff));
                        calendar.setTimeInMillis((long) time * 1000L);

                        humidity =
                            (((((((data[offset + 4] & 0xff) << 8) + ((data[offset + 5] & 0xff)) & 0xFFC0)) >> 6))) / 10.0f;

                        temperature = ((((((((data[offset + 5] & 0xff) << 8) + ((data[offset + 6] & 0xff)) & 0x3FF8)) >> 3))));
                        if (temperature < 1250) {
                            temperature /= 10.0f;
                        } else {
                            temperature -= 2048;
                            temperature /= 10.0f;
                        }
                    } else {
                        // Protocol 0x23 records from devices other than type 1 are stored as zero
                        // readings.
                        temperature = 0.0f;
                        humidity = 0.0f;
                    }
                } else {
                    int itemsPerSample = 6;
                    int offset = i * itemsPerSample;

                    // The 32-bit word packs month in bits 28–31 (1-based), day in 23–27, hour in
                    // 18–22, minute in 12–17 and second in 6–11.
                    int time =
                        ((data[offset + 0] & 0xff) << 24)
                            + ((data[offset + 1] & 0xff) << 16)
                            + ((data[offset + 2] & 0xff) << 8)
                            + ((data[offset + 3] & 0xff));

                    // Packed date without year: month, day, hour, minute, second
                    int month = ((time >> 28) & 0xf) - 1;
                    int day = ((time >> 23) & 0x1f);
                    int hour = ((time >> 18) & 0x1F);
                    int minute = ((time >> 12) & 0x3F);
                    int seconds = ((time >> 6) & 0x3F);

                    // The year is inferred: a record month later than the current UTC month is
                    // placed in the previous year, e.g. record month 10 when the current month is
                    // 2.
                    int realCurrentYear;
                    if (month > currentMonthArchive) {
                        realCurrentYear = currentYearArchive - 1;
                    } else {
                        realCurrentYear = currentYearArchive;
                    }
                    calendar.set(realCurrentYear, month, day, hour, minute, seconds);

                    // Type 1 stores humidity as the low 7 bits of byte 4 and temperature as signed
                    // whole degrees in byte 5. Others take an 11-bit temperature from bits 4–14 of
                    // bytes 3–5 with the same 1250 and 2048 rule as above.
                    if (lbData.deviceType == 1) {
                        humidity = data[offset + 4] & 0b1111111;
                        temperature = data[offset + 5];
                    } else {
                        temperature =
                            ((((data[offset + 3] & 0xff) << 16) + ((data[offset + 4] & 0xff) << 8) + (data[offset + 5] & 0xff)) >> 4) & 0x7ff;
                        if (temperature < 1250) {
                            temperature /= 10.0f;
                        } else {
                            temperature -= 2048;
                            temperature /= 10.0f;
                        }
                    }
                }

                Date date = calendar.getTime();

                lbData.measurement = measurement + 1;
                // Times are floored to whole minutes and values cut to one decimal toward zero.
                lbData.timestamps[measurement] =
                    (int) (((date.getTime() / 1000) / 60) * 60);
                lbData.inputT1[measurement] = (int) (temperature * 10.0f) / 10.0f;
                lbData.inputB1[measurement] = (int) (humidity * 10.0f) / 10.0f;
                measurement++;

                // A batch is sent when its 127th measurement is added, and the next record starts
                // a new one.
                if (measurement > 126) {
                    final LBData finalLbData = lbData;
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDataReceive(finalLbData);
                                }
                            }
                        });
                    lbData = null;
                    measurement = 0;
                }
            }
        }

        // The last batch is delivered directly on the current thread, ahead of any full batches
        // still queued on the handler.
        if (measurement > 0) {
            final LBData finalLbData = lbData;
            callback.onDataReceive(finalLbData);
            int saveInterval = getDeviceSaveInterval(context, addressArchiveDevice);

            int lastMeasurement = finalLbData.measurement - 1;
            if (lastMeasurement >= 0) {
                int time = finalLbData.timestamps[lastMeasurement];
                temperature = finalLbData.inputT1[lastMeasurement];
                humidity = finalLbData.inputB1[lastMeasurement];

                // If the last sample is over a minute old but fewer than 6 minutes behind the
                // current minute, copies of it are sent at 60 s steps from its own time. With the
                // last sample at 600 s and now 840 s, four values go out at 600, 660, 720 and 780.
                int fakeTS =
                    (int)
                        (((System.currentTimeMillis() / 1000) / 60)
                            * 60);
                int measurements = (fakeTS - time) / 60;

                if (time + 60 < fakeTS && measurements < 6) {
                    final LBData dataFake = new LBData();
                    dataFake.isArchiveData = true;
                    dataFake.deviceName = finalLbData.deviceName;
                    dataFake.number = finalLbData.number;
                    dataFake.name = finalLbData.name;
                    if (!dataFake.name.contains(dataFake.number + "")) {
                        dataFake.name = finalLbData.name + "_" + finalLbData.number;
                    }
                    dataFake.deviceType = finalLbData.deviceType;
                    dataFake.moduleType = 1;
                    dataFake.step = saveInterval / 60;
                    dataFake.samp = dataFake.step;
                    dataFake.wakeUp = 60000;

                    dataFake.measurement = measurements;
                    for (int m = 0; m < measurements; m++) {
                        dataFake.timestamps[m] = (m * 60) + time;
                        dataFake.inputT1[m] = temperature;
                        dataFake.inputB1[m] = humidity;
                    }

                    if (callback != null) {
                        callback.onDataReceive(dataFake);
                    }
                }
            }
        }
        // Clears the buffer and both archive addresses so a new request can start; the ended flag
        // and end callback follow 5 s later on the main handler.
        archivedBLEData.clear();
        addressArchiveDevice = null;
        activeArchiveAddress = null;
        if (callback != null) {
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        log("archive END " + lastData.macAddress);
                        devicesArchiveEnded.put(lastData.macAddress, true);
                        callback.onDataArchiveReceiveEnded(lastData);
                    }
                },
                1000 * 5);
        }
    }

    /**
     * Saves the password for the MAC and forces a reconnect on its next advertisement.
     */
    public void setDevicePassword(String device, String password) {
        SharedPreferences preferences =
            context.getSharedPreferences("bleDevices", 0);
        preferences.edit().putString("password_" + device, password).commit();
        forceConnection(device);
    }

    /**
     * Status moves from 0 to 1 in onCharacteristicWrite and the object is cleared on completion,
     * on an error disconnect or by the stop task.
     */
    private class PasswordStatus {
        public String address;
        public String password;
        public int status;
    }

    /**
     * Only arms the change. The next connection writes the stored password, then the new one on
     * success, and the echo decides the result sent to endChangePassword. A new call replaces any
     * pending change.
     */
    public void changePassword(String addressDevice, String password) {

        if (callbackPassword != null) {
            callbackPassword.beginChangePassword();
        }

        passwordStatus = new PasswordStatus();
        passwordStatus.address = addressDevice;
        passwordStatus.password = password;
        passwordStatus.status = 0;
    }

    /**
     * endChangePassword receives 0 when the device echoed the new password and 1 on mismatch,
     * disconnect or stop-task timeout.
     */
    interface BLEChangePasswordListener {
        void beginChangePassword();

        void endChangePassword(int error);
    }
    
}
