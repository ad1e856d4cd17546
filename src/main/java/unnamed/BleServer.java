/*
 * Receives temperature and humidity advertisements from Bluetooth LE loggers and turns them into
 * LBData readings for a listener. It also runs a chain of GATT reads and writes over one
 * connection at a time. The scan callback passes service data to onAdvertisementData, which
 * decodes a reading, decides whether to connect and posts the result to the main-thread handler.
 * After connecting, gattCallback writes the stored password and then steps through characteristics
 * one callback at a time: either it reads the device settings or it writes a pending AlarmConfig,
 * then it sets the clock and reads the route flag. When an archive download is requested, the
 * saved-record count is read, notifications are enabled, and archiveDataReceived buffers the
 * packets and decodes them into batches of records once the count runs out. Per-device state is
 * kept in maps keyed by MAC address, together with SharedPreferences entries under "bleDevices"
 * that hold passwords, intervals and alarm limits.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.manager.GattAttributes;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;

/**
 * Only one GATT connection is open at a time, because connectToDevice and onAdvertisementData both
 * refuse to connect while gattMap is non-empty. The shared services list, pendingPassword and the
 * archive fields therefore always describe that single device.
 */
public class BleServer {
    /**
     * The callbacks compare these strings with characteristic.getUuid().toString(), which produces
     * lower-case text, so each constant must stay in lower case for a switch case to match.
     */
    private static final String GATT_BROADCAST_INTERVAL = "27763b12-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_PASSWORD = "27763b13-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_POWER = "27763b14-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_SAVE_INTERVAL = "27763b16-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_SAVED_COUNT = "27763b18-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_ALARM = "27763b19-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_TIME = "27763b20-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_ROUTE = "27763b22-999c-4d6a-9fc4-c7272be10900";
    private static final String GATT_NAME = "27763b40-999c-4d6a-9fc4-c7272be10900";

    public UdpServer.DataListener dataListener;
    public ConnectionListener stateListener;

    public int maxSensors;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Device ids that count against maxSensors; the value stored is always 1, and only the
     * presence of a key is checked.
     */
    public SparseIntArray connectedIds = new SparseIntArray();
    public boolean running = false;
    /**
     * Both handlers run on the main looper, so listener callbacks posted here run on the UI thread
     * rather than on the Bluetooth binder threads that deliver GATT and scan callbacks.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Handler archiveHandler = new Handler(Looper.getMainLooper());

    // Connected GATT clients
    public ConcurrentHashMap<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    /**
     * routeFlags is set once the route characteristic has been read, which stops
     * onAdvertisementData from reconnecting on every advertisement. needsRefresh makes the next
     * advertisement publish a reading even inside the 10 second throttle.
     */
    public HashMap<String, Boolean> routeFlags = new HashMap<>();
    public HashMap<String, Boolean> needsRefresh = new HashMap<>();
    public HashMap<String, LBData> lastDataByAddress = new HashMap<>();
    /**
     * Holds epoch seconds of the last connect or advertisement, or the markers 0 and 1. A value of
     * 0, set by savePassword, or a missing entry makes the next advertisement try to connect. A
     * value of 1, set after errors and config writes, only makes the entry non-zero.
     */
    public HashMap<String, Integer> connectTimes = new HashMap<>();
    /**
     * Epoch seconds of the last published advertisement reading, used to publish at most one
     * reading per 10 seconds for each address.
     */
    public HashMap<String, Integer> lastSeenTimes = new HashMap<>();
    public HashMap<String, Integer> lastRouteTimes = new HashMap<>();
    /**
     * Marks devices that refused the stored password. These devices are reported with hasNote set
     * and are not reconnected automatically until the flag is removed by a later successful
     * password write.
     */
    public HashMap<String, Boolean> passwordPending = new HashMap<>();
    /**
     * Set by the read callback when the conversation with the device is finished; the check at the
     * end of onCharacteristicRead then disconnects.
     */
    public HashMap<String, Boolean> pendingReads = new HashMap<>();
    /**
     * Pending delayed disconnects by address, so that cancelStopTask can remove the posted
     * Runnable from the handler.
     */
    public HashMap<String, Runnable> stopTasks = new HashMap<>();
    /**
     * Configurations waiting to be written to a device, keyed by MAC. They are copied from
     * alarmConfigsBySensor when an advertisement arrives and are removed after the time write that
     * ends the write chain.
     */
    public HashMap<String, AlarmConfig> alarmConfigs = new HashMap<>();
    /**
     * Configurations keyed by device id, filled from outside this class. onAdvertisementData moves
     * an entry into alarmConfigs once it learns the device's MAC address.
     */
    public SparseArray<AlarmConfig> alarmConfigsBySensor = new SparseArray<>();
    /**
     * True once an archive download for an address finished or failed; isArchiveDataEnded treats
     * unknown addresses as ended.
     */
    public HashMap<String, Boolean> devicesArchiveEnded = new HashMap<>();

    /**
     * Address whose archive is being downloaded; a non-null value blocks a second getArchiveData,
     * and archiveError or the end of parsing resets it.
     */
    public String archiveAddress;
    /**
     * When archiveWaiting is set for pendingAddress, the next published advertisement from that
     * address connects, and a successful password write then reads GATT_SAVED_COUNT instead of the
     * settings.
     */
    public String pendingAddress;
    public boolean archiveWaiting = false;
    public long archiveStartTime;
    public StoreDataService storeService;
    /**
     * savedCount is the record count reported by the device, and remainingRecords counts down by 2
     * per accepted packet until the archive is parsed. receivedCount counts up by the same step
     * for progress reports.
     */
    public int savedCount = 0;
    public int remainingRecords = 0;
    public int receivedCount = 0;
    /**
     * Raw archive notification packets that passed the checksum, kept in arrival order until the
     * whole archive has arrived.
     */
    public ArrayList<byte[]> archiveBuffer = new ArrayList<>();
    /**
     * Services from the most recent successful discovery. findCharacteristic searches only this
     * list, which is why one connection at a time is needed.
     */
    public List<BluetoothGattService> services;

    /**
     * A password change in progress: step 0 means the current password is about to be confirmed,
     * and step 1 means the new password has been written.
     */
    public PasswordTask pendingPassword;
    public int trackId;
    public int enableRetries = 0;

    public boolean routed;
    public long lastScanTime;
    public long lastTimestamp = 0;

    /**
     * Turns Bluetooth on through DeviceUtils, resolves the adapter and sets running from whether
     * one exists. It then starts the first scan window and the watchdog thread. setScanning is
     * called even when running is false; it returns early on its own when the adapter is null.
     */
    public BleServer(StoreDataService service, int maxSensors, int trackId, UdpServer.DataListener dataListener, ConnectionListener stateListener) {
        storeService = service;
        this.maxSensors = maxSensors;
        this.trackId = trackId;
        this.dataListener = dataListener;
        this.stateListener = stateListener;
        DeviceUtils.setBluetoothEnabled(storeService, true);

        if (bluetoothManager == null) {
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            bluetoothManager = (BluetoothManager) storeService.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null) {
            running = false;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                running = false;
            } else {
                running = true;
            }
        }
        setScanning(true);
        Thread thread = new WatchdogThread();
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("BLEThread");
        thread.start();
    }

    /**
     * Marks a device id as known, so onAdvertisementData will decode its advertisements. The count
     * entry is incremented on every call, including repeated registration of the same id, and the
     * two edits are applied separately.
     */
    public static void registerDevice(Context context, int deviceId) {
        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        prefs.edit().putInt("device_" + deviceId, deviceId).apply();
        int count = prefs.getInt("count", 0);
        prefs.edit().putInt("count", count + 1).apply();
    }

    /**
     * Only the presence of the key is checked; the stored value is not compared.
     */
    public static boolean isDeviceRegistered(Context context, int deviceId) {
        SharedPreferences prefs = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        return prefs.contains("device_" + deviceId);
    }

    /**
     * Posts a delayed disconnect for the address; connectToDevice uses 60 seconds and the archive
     * download uses 15 seconds. If the device has already left gattMap when the task runs, nothing
     * happens.
     */
    public final void scheduleStopTask(final String address, int seconds) {
        log("Add stop task " + address);
        // Looks up the GATT when it runs rather than capturing it, so a connection that closed and
        // reopened in the meantime is still the one that gets disconnected.
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = gattMap.get(address);
                if (gatt != null) {
                    gatt.disconnect();
                }
            }
        };
        stopTasks.put(address, stopTask);
        handler.postDelayed(stopTask, seconds * 1000);
    }

    /**
     * Each GATT operation is started from the callback of the previous one, so only one request is
     * ever outstanding. A step whose characteristic is missing disconnects instead of continuing,
     * and a disconnect with any status releases the connection in onConnectionStateChange.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification from the connected device is treated as an archive packet;
            // getArchiveData enables notifications only on the archived-data characteristic.
            byte[] bytes = characteristic.getValue();
            archiveDataReceived(gatt, bytes, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            // The flag is cleared first so that a branch which ends with break disconnects only if
            // it set the flag back to true.
            pendingReads.put(address, false);
            if (bytes != null) {
                switch (characteristic.getUuid().toString()) {
                    // Read chain without a pending config: broadcast interval, save interval,
                    // power, name, alarm, then a time write. Each case starts the next read and
                    // returns, so the disconnect check at the end does not run.
                    case GATT_NAME:
                        log(gatt.getDevice() + " READ GATT_NAME " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true));
                        findAndReadCharacteristic(gatt, GATT_ALARM);
                        return;

                    case GATT_SAVED_COUNT:
                        // Two-byte little-endian count; for example, bytes 0x2C 0x01 give 44 + 256
                        // = 300 records.
                        savedCount = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
                        remainingRecords = savedCount;
                        log(gatt.getDevice() + " READ GATT_SAVED_COUNT " + remainingRecords);
                        // With records present the download starts; with zero records the download
                        // is reported as failing with code 4 and the connection stays open until
                        // the stop task or the device disconnects it.
                        if (remainingRecords > 0) {
                            getArchiveData(gatt);
                            pendingReads.put(address, false);
                            break;
                        }
                        archiveError(4, address);
                        pendingReads.put(address, false);
                        break;
                    case GATT_POWER:
                        byte power = bytes[0];
                        log(gatt.getDevice() + " READ GATT_POWER " + power);
                        findAndReadCharacteristic(gatt, GATT_NAME);
                        return;
                    case GATT_ALARM:
                        // The limits are stored as signed bytes widened to floats, so a device
                        // value of 0xF6 is saved as -10.0. getAlarmFloat and the alert checks read
                        // these entries.
                        byte minVal = bytes[0];
                        byte maxVal = bytes[1];
                        SharedPreferences preferences = storeService.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("alarm_tl_" + address, minVal);
                        editor.putFloat("alarm_th_" + address, maxVal);
                        editor.apply();
                        log(gatt.getDevice() + " GATT_ALARM READ <" + minVal + " " + maxVal + ">");
                        // A device that refused the password is only read, not given the time, and
                        // the flag makes the check below disconnect it. Other devices get the
                        // clock written, which leads on to the route read.
                        if (!passwordPending.containsKey(address)) {
                            connectTimes.put(address, 1);
                        }
                        if (passwordPending.containsKey(address)) {
                            pendingReads.put(address, true);
                        } else {
                            writeTime(BleServer.this, gatt);
                        }
                        break;
                    case GATT_ROUTE:
                        byte route = bytes[0];
                        log(gatt.getDevice() + " READ GATT_ROUTE " + route);
                        // After the route read, advertisements no longer trigger a reconnect until
                        // a day has passed since lastRouteTimes. needsRefresh forces the next
                        // reading to be published with the new dirty flag.
                        routeFlags.put(address, true);
                        needsRefresh.put(address, true);
                        lastRouteTimes.put(address, (int)(System.currentTimeMillis()/1000));
                        // Route value 1 ends the session by disconnecting; any other value is
                        // answered with an empty route write, handled in onCharacteristicWrite.
                        if (route == 1) {
                            pendingReads.put(address, true);
                        } else {
                            writeEmptyValue(gatt, true);
                            pendingReads.put(address, false);
                        }
                        break;
                    case GATT_SAVE_INTERVAL:
                        // Little-endian like the saved count: bytes 0x3C 0x00 give 60, which
                        // getSaveInterval later returns for this address.
                        int interval = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
                        log(gatt.getDevice() + " GATT_SAVE_INTERVAL WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true) + " = " + interval);
                        saveInterval(BleServer.this, storeService, address, interval);
                        findAndReadCharacteristic(gatt, GATT_POWER);
                        return;
                    case GATT_BROADCAST_INTERVAL:
                        int interval2 = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
                        log(gatt.getDevice() + " READ GATT_BROADCAST_INTERVAL " + interval2);
                        findAndReadCharacteristic(gatt, GATT_SAVE_INTERVAL);
                        return;
                }
            }
            // Reached after the cases that break, or when the value was null; in the null case the
            // flag was just cleared, so the device is not disconnected.
            if (pendingReads.get(address)) {
                disconnectDevice(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Write chain with a pending config: password, alarm limits, empty broadcast-interval
            // write, name, power, save interval, then time. Any characteristic without a case, a
            // null value, or a password write with another status falls through to the disconnect
            // at the end.
            byte[] bytes = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            if (bytes != null) {
                switch (characteristic.getUuid().toString()) {
                    case GATT_SAVE_INTERVAL:
                        // The value written by the POWER step is read back here and saved as the
                        // interval, so the stored interval follows what was sent rather than a
                        // device reply.
                        int interval = (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8);
                        log(gatt.getDevice() + " GATT_SAVE_INTERVAL WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true) + " = " + interval);
                        saveInterval(BleServer.this, storeService, address, interval);
                        writeTime(BleServer.this, gatt);
                        return;
                    case GATT_TIME:
                        // Decodes the bytes writeTime sent (year minus 2000, month 1 to 12) only
                        // for the log line. The Calendar uses the default time zone while
                        // writeTime used UTC, so the logged time may differ from the wall clock.
                        int year = bytes[0] + 2000;
                        int month = bytes[1] - 1;
                        byte day = bytes[2];
                        byte hour = bytes[3];
                        byte minute = bytes[4];
                        byte second = bytes[5];
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, day, hour, minute, second);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        log(gatt.getDevice() + " GATT_TIME WRITE " + sdf.format(calendar.getTime()));
                        String mac = gatt.getDevice().getAddress();
                        // The time write is the last step of a config write, so the config is
                        // dropped from both maps here to stop onAdvertisementData from queuing it
                        // again. indexOfValue compares by reference, which matches because both
                        // maps hold the same object.
                        AlarmConfig alarmConfig = alarmConfigs.get(mac);
                        int index = alarmConfigsBySensor.indexOfValue(alarmConfig);
                        alarmConfigs.remove(mac);
                        if (index > -1) {
                            alarmConfigsBySensor.removeAt(index);
                        }
                        findAndReadCharacteristic(gatt, GATT_ROUTE);
                        return;
                    case GATT_BROADCAST_INTERVAL:
                        log(gatt.getDevice() + " GATT_BROADCAST_INTERVAL WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true));
                        // With a pending config, the next step writes its name; without one, the
                        // record mode is written to GATT_POWER directly.
                        AlarmConfig config = alarmConfigs.get(gatt.getDevice().getAddress());
                        if (config != null) {
                            String val = config.name;
                            BluetoothGattCharacteristic characteristic1 = findCharacteristic(GATT_NAME);
                            if (characteristic1 != null) {
                                byte[] val2 = new byte[0];
                                try {
                                    val2 = val.getBytes("cp1250");
                                } catch (Exception e) {

                                }
                                // The name is sent as a length byte followed by its cp1250 bytes:
                                // "AB" becomes {2, 0x41, 0x42}. If the encoding fails, val2 stays
                                // empty and a single zero byte is sent.
                                byte[] bytes1 = new byte[val2.length + 1];
                                bytes1[0] = (byte) (val2.length);
                                int c = 1;
                                for (byte b : val2    ) {
                                    bytes1[c++] = b;
                                }
                                characteristic1.setValue(bytes1);
                                gatt.writeCharacteristic(characteristic1);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        } else {
                            writeRecordMode(BleServer.this, gatt);
                        }
                        return;
                    case GATT_NAME:
                        log(gatt.getDevice() + " GATT_NAME WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true));
                        writeRecordMode(BleServer.this, gatt);
                        return;
                    case GATT_POWER:
                        log(gatt.getDevice() + " GATT_POWER WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true));
                        // With a config, power is written into the save-interval characteristic as
                        // the same 16-bit little-endian value twice, so power 300 gives 2C 01 2C
                        // 01. Without a config, the chain skips ahead to the time write.
                        config = alarmConfigs.get(gatt.getDevice().getAddress());
                        if (config != null) {
                            int power = config.power;
                            BluetoothGattCharacteristic characteristic1 = findCharacteristic(GATT_SAVE_INTERVAL);
                            if (characteristic1 != null) {
                                byte[] val = new byte[4];
                                val[0] = (byte) (power & 0xff);
                                val[1] = (byte) ((power >> 8) & 0xff);
                                val[2] = (byte) (power & 0xff);
                                val[3] = (byte) ((power >> 8) & 0xff);
                                characteristic1.setValue(val);
                                gatt.writeCharacteristic(characteristic1);
                            } else {
                                disconnectDevice(gatt.getDevice());
                            }
                        } else {
                            writeTime(BleServer.this, gatt);
                        }
                        return;
                    case GATT_PASSWORD:
                        // The device accepted a password write; the branches below tell apart a
                        // password change, a pending archive download, and a normal settings
                        // session.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Step 0: the current password was accepted, so the new one is written
                            // next, and that write returns here as step 1.
                            if (pendingPassword != null && TextUtils.equals(address, pendingPassword.address) && pendingPassword.step == 0) {
                                log(pendingPassword.address + " START WRITE PASSWORD");
                                pendingPassword.step = 1;
                                writePassword(BleServer.this, gatt, pendingPassword.password);
                                return;
                            }
                            // Step 1: the new password is saved locally even when the device
                            // echoes something different, and the listener gets 0 when the first
                            // six echoed bytes match the encoding, or 1 otherwise.
                            if (pendingPassword != null && TextUtils.equals(address, pendingPassword.address) && pendingPassword.step == 1) {
                                savePassword(pendingPassword.address, pendingPassword.password);
                                if (Arrays.equals(Arrays.copyOf(bytes, 6), passwordToBytes(pendingPassword.password))) {
                                    if (stateListener != null) {
                                        ((StoreDataService) stateListener).sendPasswordChangeEnd(0);
                                    }
                                    log("WRITE");
                                } else {
                                    if (stateListener != null) {
                                        ((StoreDataService) stateListener).sendPasswordChangeEnd(1);
                                    }
                                    log("WRITE ERROR");
                                }
                                pendingPassword = null;
                            }
                            // An archive request takes priority over the settings chain: the
                            // saved-record count is read, and its callback starts the download.
                            if (archiveWaiting && TextUtils.equals(pendingAddress, address)) {
                                archiveWaiting = false;
                                pendingAddress = null;
                                findAndReadCharacteristic(gatt, GATT_SAVED_COUNT);
                                return;
                            }
                            // The device had refused the password earlier and now accepts it, so
                            // the last reading is posted again at once with the lock note cleared.
                            Boolean pending = passwordPending.get(address);
                            if (pending != null && pending) {
                                LBData lbData = lastDataByAddress.get(address);
                                if (lbData != null) {
                                    lbData.hasNote = false;
                                    handler.postAtFrontOfQueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            dataListener.onDataReceive(lbData);
                                        }
                                    });
                                }
                            }
                            passwordPending.remove(address);
                            // A pending config starts the write chain with the alarm limits;
                            // otherwise the read chain starts with the broadcast interval.
                            config = alarmConfigs.get(address);
                            if (config != null) {
                                // Only the first sensor's limits are sent, truncated to int and
                                // then to a byte, so 4.7 becomes 4 and values outside -128 to 127
                                // wrap.
                                int low = (int)config.lowLimits[0];
                                int high = (int)config.highLimits[0];
                                BluetoothGattCharacteristic characteristic1 = findCharacteristic(GATT_ALARM);
                                if (characteristic1 != null) {
                                    byte[] val = new byte[2];
                                    val[0] = (byte) (low);
                                    val[1] = (byte) (high);
                                    characteristic1.setValue(val);
                                    gatt.writeCharacteristic(characteristic1);
                                } else {
                                    disconnectDevice(gatt.getDevice());
                                }
                            } else {
                                findAndReadCharacteristic(gatt, GATT_BROADCAST_INTERVAL);
                            }
                            return;
                        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            log("GATT_WRITE_NOT_PERMIT");
                            passwordPending.put(address, true);
                            connectTimes.put(address, 1);
                            // During an archive download a refused password ends the download with
                            // code 3. The break leads to the disconnect at the end of the method.
                            if (!TextUtils.isEmpty(archiveAddress)) {
                                archiveError(3, address);
                                break;
                            }
                            findAndReadCharacteristic(gatt, GATT_BROADCAST_INTERVAL);
                            return;
                        }
                        break;
                    case GATT_ALARM:
                        // The echoed limits are only logged; connectTimes is set to the marker 1,
                        // and the chain continues with an empty write to the broadcast interval.
                        byte minVal = bytes[0];
                        byte maxVal = bytes[1];
                        log(gatt.getDevice() + " GATT_ALARM WRITE <" + minVal + " " + maxVal + ">");
                        connectTimes.put(gatt.getDevice().getAddress(), 1);
                        BluetoothGattCharacteristic characteristic1 = findCharacteristic(GATT_BROADCAST_INTERVAL);
                        if (characteristic1 != null) {
                            byte[] val = new byte[0];
                            characteristic1.setValue(val);
                            gatt.writeCharacteristic(characteristic1);
                        } else {
                            disconnectDevice(gatt.getDevice());
                        }
                        return;
                    case GATT_ROUTE:
                        log(gatt.getDevice() + " GATT_ROUTE WRITE " + DeviceUtils.bytesToHex(bytes, 0, bytes.length, true));
                        // When routed is set, a zero echo triggers one more empty route write and
                        // clears routed; any other echo disconnects. When routed is not set, the
                        // chain goes back to reading the alarm limits.
                        if (routed) {
                            if (bytes[0] == 0) {
                                writeEmptyValue(gatt, true);
                                routed = false;
                                return;
                            }
                            break;
                        } else {
                            findAndReadCharacteristic(gatt, GATT_ALARM);
                        }
                        return;
                }
            }
            disconnectDevice(gatt.getDevice());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // Status 133 has no BluetoothGatt constant, so it is labelled here by its number; the
            // last figure is the number of milliseconds since the last scan result.
            log(address + " Status " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" :
                    status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ? "GATT_INSUFFICIENT_AUTHENTICATION" :
                            status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH ? "GATT_INVALID_ATTRIBUTE_LENGTH" :
                                    status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ? "GATT_INSUFFICIENT_ENCRYPTION" :
                                            status == 133 ? "GATT_TIMEOUT" : "" + status)
                    + " " + (newState == BluetoothProfile.STATE_DISCONNECTED ? "STATE_DISCONNECTED" :
                    newState == BluetoothProfile.STATE_CONNECTING ? "STATE_CONNECTING" :
                            newState == BluetoothProfile.STATE_CONNECTED ? "STATE_CONNECTED" :
                                    newState == BluetoothProfile.STATE_DISCONNECTING ? "STATE_DISCONNECTING" : "" + newState)
                    + " " + (System.currentTimeMillis() - lastScanTime) + "");
            // A failed disconnect ends an archive download from this device with code 2 and
            // reports a password change that was waiting at step 1 as failed.
            if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!TextUtils.isEmpty(archiveAddress) && TextUtils.equals(archiveAddress, address) && dataListener != null) {
                    archiveError(2, address);
                }
                if (pendingPassword != null && TextUtils.equals(gatt.getDevice().getAddress(), pendingPassword.address) && pendingPassword.step == 1) {
                    pendingPassword = null;
                    if (stateListener != null) {
                        ((StoreDataService) stateListener).sendPasswordChangeEnd(1);
                    }
                }
            }
            // After these statuses the pending config is dropped, so it is not written again until
            // it is queued once more through alarmConfigsBySensor.
            if (status == 133) {
                alarmConfigs.remove(address);
                connectTimes.put(address, 1);
                log("GATT connection error TIMEOUT");
            }
            if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                alarmConfigs.remove(address);
                connectTimes.put(address, 1);
                log("GATT WRITE error --> password ?");
            }

            // Service discovery must finish before any characteristic can be found;
            // onServicesDiscovered continues with the password write.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                log("Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("Disconnected from GATT server.");
                // archiveError clears archiveAddress, so a failed disconnect that was already
                // reported above is not reported a second time here.
                if (!TextUtils.isEmpty(archiveAddress) && TextUtils.equals(archiveAddress, address)) {
                    archiveError(2, address);
                }
                gattMap.remove(address);
                gattMap.clear();
                cancelStopTask(address);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On a failed discovery, services keeps the previous list, so the following
                // lookups use whatever was found last.
                services = gatt.getServices();
                log("onServicesDiscovered count: " + services.size());
            }

            String address = gatt.getDevice().getAddress();
            SharedPreferences preferences = storeService.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
            // Every session starts by writing the password stored for this address, or a fixed
            // default when none has been saved.
            String password = preferences.getString("password_" + address, "000000");
            writePassword(BleServer.this, gatt, password);
        }
    };

    /**
     * Parses and handles received advertisement data packet.
     */
    public final void onAdvertisementData(byte[] scanRecord, final BluetoothDevice bluetoothDevice, int rssi) {
        // Service data is expected as: model id in bytes 1-2, firmware id in byte 3, device id in
        // bytes 4-7, battery in byte 8, temperature in bytes 10-11 and, for two model ids,
        // humidity in bytes 12-13. Records shorter than 12 bytes yield no reading and return
        // below.
        LBData rs = null;
        if (scanRecord == null || scanRecord.length < 12) {

        } else {
            String address = bluetoothDevice.getAddress();
            // The id is read big-endian, and its hex digits are then parsed as a decimal number,
            // so 0x12345678 becomes 12345678. When the hex form contains a letter, the parse fails
            // and the raw value is kept.
            int deviceId = ((scanRecord[4] & 0xff) << 24) + ((scanRecord[5] & 0xff) << 16) + ((scanRecord[6] & 0xff) << 8) + (scanRecord[7] & 0xff);
            String hexId = Integer.toHexString(deviceId);
            try {
                deviceId = Integer.parseInt(hexId);
            } catch (Exception ignored) {
            }
            // Only registered ids are decoded; any other device in range is ignored.
            if (isDeviceRegistered(storeService, deviceId)) {
                // Bit 6 of byte 10 is the sign, and the low 6 bits of byte 10 plus byte 11 form a
                // value in hundredths. For example, 0x49 0x2C gives -(0x092C = 2348) / 100 =
                // -23.48.
                int sign = ((scanRecord[10] >> 6) & 0x01) == 0x01 ? -1 : 1;
                float temp = (((scanRecord[10] & 0x3f) << 8) + (scanRecord[11] & 0xff)) / 100.0f * sign;
                long currentTime = System.currentTimeMillis();

                int modelId = ((scanRecord[1] & 0xff) << 8) + (scanRecord[2] & 0xff);
                int fwId = scanRecord[3] & 0xff;
                // A missing entry counts as 0, which allows a connect. A missing route time counts
                // as now, so lastRouteDiff is 0 until a route read has been recorded.
                int lastConnectTime = connectTimes.get(address) != null ? connectTimes.get(address) : 0;
                int lastRouteTime = lastRouteTimes.get(address) != null ? lastRouteTimes.get(address) : 0;
                if (lastRouteTime == 0) {
                    lastRouteTime = (int) (currentTime / 1000);
                }
                int lastRouteDiff = (int) ((currentTime / 1000) - lastRouteTime);

                // A device with a password change waiting is connected regardless of the other
                // conditions.
                boolean passwordPendingMatch = pendingPassword != null && TextUtils.equals(address, pendingPassword.address) ? true : false;
                // Connections are made only while StoreLoggerApplication.activityCount is positive
                // and no GATT is open for this address.
                if (StoreLoggerApplication.activityCount > 0 && !gattMap.containsKey(address)) {
                    // Otherwise a connect is attempted when the device was never contacted, when
                    // its route was read more than 86400 seconds ago, or when it has neither been
                    // routed nor marked as locked.
                    boolean connect = (lastConnectTime == 0 || lastRouteDiff > 60 * 60 * 24 || !routeFlags.containsKey(address) && !passwordPending.containsKey(address));
                    if ((passwordPendingMatch || connect)) {
                        // Only one connection at a time is allowed, so other devices must wait for
                        // a later advertisement.
                        if (gattMap.size() < 1) {
                            connectTimes.put(address, (int) (currentTime / 1000));
                            connectToDevice(bluetoothDevice);
                            log("parseData try connect " + bluetoothDevice.getName() + " " + address);
                        }
                    }
                }

                // Readings are published at most once every 10 seconds per address unless
                // needsRefresh is set. Updating connectTimes below keeps it non-zero, so the
                // connect check above will not fire for the never-contacted reason again.
                if ((((currentTime / 1000) - (lastSeenTimes.get(address) != null ? lastSeenTimes.get(address) : 0)) >= 10) || needsRefresh.containsKey(address)) {
                    needsRefresh.remove(address);
                    lastSeenTimes.put(address, (int) (System.currentTimeMillis() / 1000));

                    // Humidity uses the same 14-bit layout as the magnitude of the temperature, in
                    // hundredths, but ignores the sign bit; other models report 0.
                    float humidity = ((modelId == 14593 || modelId == 14595) && scanRecord.length >= 14 ? (((scanRecord[12] & 0x3f) << 8) + (scanRecord[13] & 0xff)) * 0.01f : 0.0f);

                    // Byte 8 is reported as the battery level, and values below 10 raise the
                    // battery alarm.
                    int replyCount = (scanRecord[8] & 0xff);
                    connectTimes.put(address, (int) (currentTime / 1000));
                    boolean hasHumidity = modelId == 14593 || modelId == 14595;

                    LBData lbData = new LBData();
                    lbData.title = "LB-518";
                    lbData.protocolVersion = fwId;
                    lbData.macAddress = address; // mac
                    lbData.deviceId = deviceId;
                    // A null name is replaced by a placeholder. An empty name is replaced by the
                    // last seven digits of the id, so id 123456789 gives "3456789_123456789".
                    String n = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "name not available";
                    if (n.compareTo("") == 0) {
                        n = "" + deviceId;
                        if (n.length() > 7) {
                            n = n.substring(n.length() - 7, n.length());
                        }
                    }
                    lbData.name = n + '_' + deviceId;
                    lbData.mode = hasHumidity ? 1 : 0;
                    lbData.moduleType = 1;
                    lbData.saveInterval = getSaveInterval(storeService, address);
                    lbData.interval = lbData.saveInterval / 60;
                    lbData.period = lbData.interval;
                    lbData.wakeupMs = 60000;
                    lbData.baseTime = (int) (currentTime / 1000);
                    // Multiplying by 10, truncating to int and dividing again keeps one decimal,
                    // rounding toward zero: 23.47 becomes 23.4 and -23.48 becomes -23.4.
                    lbData.level = (int) (humidity * 10f) / 10f;
                    lbData.temperatures[0] = (int) (temp * 10f) / 10f;
                    lbData.recordCount = 1;
                    lbData.sensorFlags[0] = true;
                    lbData.timestamps[0] = (int) (currentTime / 1000);
                    lbData.profileA[0] = lbData.temperatures[0];
                    lbData.profileE[0] = lbData.level;
                    lbData.minValues[0] = getAlarmFloat(address, 0);
                    lbData.maxValues[0] = getAlarmFloat(address, 1);
                    lbData.timeWakeUp = true;
                    lbData.rssi = rssi;
                    Boolean ls = false;
                    Boolean hs = false;
                    Boolean vlo = false;
                    Boolean vho = false;
                    LBData last = lastDataByAddress.get(address);
                    if (last != null) {
                        ls = last.lowAlerts[0];
                        hs = last.highAlerts[0];
                        vlo = last.levelLowAlert;
                        vho = last.levelHighAlert;
                    }
                    // Hysteresis: a new low alert needs the value to be 0.1 below the limit, but
                    // an alert that is already active continues while the value is at or below the
                    // limit. With a limit of 2.0, an alert starts at 1.9 and lasts until the value
                    // rises above 2.0.
                    if (lbData.temperatures[0] <= lbData.minValues[0] - (!ls ? 0.1f : 0.0f)) {
                        lbData.lowAlerts[0] = true;
                    }
                    if (lbData.temperatures[0] >= lbData.maxValues[0] + (!hs ? 0.1f : 0.0f)) {
                        lbData.highAlerts[0] = true;
                    }
                    if (hasHumidity) {
                        lbData.levelLow = getAlarmFloat(address, 2);
                        lbData.levelHigh = getAlarmFloat(address, 3);
                    }
                    if (hasHumidity) {
                        // Humidity alerts use the same idea with a 0.9 margin and strict
                        // comparisons, so with a low limit of 30 a new alert needs less than 29.1.
                        if (lbData.level < lbData.levelLow - (!vlo ? 0.9d : 0.0d)) {
                            lbData.levelLowAlert = true;
                        }
                        if (lbData.level > lbData.levelHigh + (!vho ? 0.9d : 0.0d)) {
                            lbData.levelHighAlert = true;
                        }
                    }
                    lbData.batteryLevel = replyCount;
                    lbData.batteryAlarm = replyCount < 10;
                    // hasNote tells the listener the device refused its password, and dirty tells
                    // it the route has been read.
                    Boolean locked = passwordPending.get(address);
                    lbData.hasNote = locked != null ? locked : false;
                    Boolean configSet = routeFlags.get(address);
                    lbData.dirty = configSet != null ? configSet : false;
                    rs = lbData;
                }
            }
        }
        boolean archiveIgnored = true;
        String mac = bluetoothDevice.getAddress();
        if (rs == null) {
            return;
        }

        // A device marked removed in the database is dropped from the counted ids and produces no
        // reading; a database error counts as not removed.
        boolean removed = false;
        try {
            StoreDatabase db = new StoreDatabase(storeService);
            removed = db.isDeviceRemoved(rs.deviceId);
            db.close();
        } catch (Exception ignored) {
            removed = false;
        }
        if (removed == true) {
            connectedIds.delete(rs.deviceId);
            return;
        }
        // Once maxSensors ids are counted, new ids are ignored, while ids already counted keep
        // being published.
        if (connectedIds.size() >= maxSensors && connectedIds.get(rs.deviceId, -1) == -1) {
            return;
        }
        if (connectedIds.size() < maxSensors && connectedIds.get(rs.deviceId, -1) == -1) {
            connectedIds.put(rs.deviceId, 1);
        }
        // archiveIgnored stays true, so nothing is published, when a config is being written over
        // an open connection, or when a config has just been queued and a connection started.
        if (!rs.isArchiveData) {
            AlarmConfig alarmConfig = alarmConfigsBySensor.get(rs.deviceId);
            AlarmConfig da = alarmConfigs.get(bluetoothDevice.getAddress());
            // while a pending configuration is being written over an open connection, no data is passed on
            if (da == null || !gattMap.containsKey(bluetoothDevice.getAddress())) {
                if (alarmConfig != null) {
                    // When the configured name differs from the advertised one (suffix stripped),
                    // the cached series timestamps for offsets 0 to 5 times 10000000 are cleared
                    // for this id.
                    if (!TextUtils.equals(LBData.stripSuffix(1, rs.name), alarmConfig.name)) {
                        for (int i = 0; i < 6; i++) {
                            StoreDatabase.lastSeriesTimestamps.delete(10000000 * i + rs.deviceId);
                        }
                    }
                    lastRouteTimes.remove(bluetoothDevice.getAddress());
                    // The config is keyed by MAC so the GATT callbacks can find it. Its limits are
                    // stored in preferences and applied to the reading saved in the database, and
                    // then a connection is started to write the config to the device.
                    alarmConfigs.put(bluetoothDevice.getAddress(), alarmConfig);
                    SharedPreferences preferences = storeService.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("alarm_tl_" + bluetoothDevice.getAddress(), alarmConfig.lowLimits[0]);
                    editor.putFloat("alarm_th_" + bluetoothDevice.getAddress(), alarmConfig.highLimits[0]);
                    editor.putFloat("alarm_hl_" + bluetoothDevice.getAddress(), alarmConfig.levelLow);
                    editor.putFloat("alarm_hh_" + bluetoothDevice.getAddress(), alarmConfig.levelHigh);
                    editor.apply();
                    StoreDatabase db = new StoreDatabase(storeService);
                    rs.minValues[0] = alarmConfig.lowLimits[0];
                    rs.maxValues[0] = alarmConfig.highLimits[0];
                    rs.levelLow = alarmConfig.levelLow;
                    rs.levelHigh = alarmConfig.levelHigh;
                    db.saveDevice(rs, trackId);
                    db.close();
                    storeService.incrementConfigId();
                    connectToDevice(bluetoothDevice);
                } else {
                    archiveIgnored = false;
                }
            }
        } else {
            archiveIgnored = false;
        }

        // A waiting archive request is served by connecting when the device advertises. The
        // reading also becomes lastDataByAddress, which the archive parser needs for the firmware
        // version, name and mode.
        if (!archiveIgnored) {
            if (archiveWaiting && TextUtils.equals(pendingAddress, mac)) {
                connectToDevice(bluetoothDevice);
            }
            lastDataByAddress.put(bluetoothDevice.getAddress(), rs);
            final LBData i = rs;
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    dataListener.onDataReceive(i);
                }
            });
        }
    }

    /**
     * Call this to disconnect an active connection to the GATT server.
     */
    public final void disconnectDevice(BluetoothDevice device) {
        // Only requests the disconnect. onConnectionStateChange later removes the GATT from
        // gattMap and closes it, so nothing is released until that callback runs.
        if (bluetoothAdapter == null) {
            log("BluetoothAdapter not initialized");
            return;
        }
        BluetoothGatt gatt = gattMap.get(device.getAddress());
        if (gatt != null) {
            gatt.disconnect();
            log("GATT close " + device.getAddress() + " " + (System.currentTimeMillis() - lastScanTime) + "");
        }
    }

    /**
     * Searches only the data service in the shared services list, comparing lower-case UUID
     * strings, and returns null before discovery or when the characteristic is missing.
     */
    public final BluetoothGattCharacteristic findCharacteristic(String characteristicUUID) {
        if (services == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattService gattService : services) {
            if (gattService.getUuid().toString().compareTo(GattAttributes.DATA_SERVICE) == 0) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gc : gattCharacteristics) {
                    if (gc.getUuid().toString().compareTo(characteristicUUID) == 0) {
                        characteristic = gc;
                        return characteristic;
                    }
                }
            }
        }
        return characteristic;
    }

    /**
     * Types 0 and 1 are the temperature low and high limits, and types 2 and 3 the humidity low
     * and high limits, each with its own default; any other type returns 0.
     */
    public final float getAlarmFloat(String address, int type) {
        SharedPreferences preferences = storeService.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        switch (type) {
            case 0:
                return preferences.getFloat("alarm_tl_" + address, -20.0f);
            case 1:
                return preferences.getFloat("alarm_th_" + address, 120.0f);
            case 2:
                return preferences.getFloat("alarm_hl_" + address, 0.0f);
            case 3:
                return preferences.getFloat("alarm_hh_" + address, 100.0f);
        }
        return 0;
    }

    /**
     * Without the location permission or an adapter the request is dropped. If Bluetooth is off,
     * it is re-enabled and the request retried every 10 seconds, and the tenth failed attempt
     * calls onServerStopped instead of retrying.
     */
    @SuppressLint("MissingPermission")
    public final void setScanning(final boolean enable) {
        if (!DeviceUtils.hasPermission(storeService, Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("scanLeDevice no permission ACCESS_FINE_LOCATION");
            return;
        }
        if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter " + enable);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            log("scanLeDevice set enable BT " + enable + " " + enableRetries);
            enableRetries++;
            if (enableRetries == 10) {
                dataListener.onServerStopped();
            } else {
                DeviceUtils.setBluetoothEnabled(storeService, true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScanning(enable);
                    }
                }, 10000);
            }
            return;
        }
        enableRetries = 0;
        if (enable) {
            // Only advertisements carrying service data for the data service pass the filter; a
            // null data mask accepts any content.
            ArrayList<ScanFilter> matchingFilters = new ArrayList<>();
            ParcelUuid parcelUuid = ParcelUuid.fromString(GattAttributes.DATA_SERVICE);
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceData(parcelUuid, null).build();
            matchingFilters.add(scanFilter);
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            bluetoothAdapter.getBluetoothLeScanner().startScan(matchingFilters, builder.build(), scanCallback);
            log("scanLeDevice " + enable);
            // Each start schedules its own stop after 30 seconds and a restart 1.1 seconds after
            // that, so scanning runs in repeating windows for as long as the object lives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanning(false);
                    // Each scan window lasts 30 s; the next one starts a moment later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setScanning(true);
                        }
                    }, 1100);
                }
            }, 30 * 1000);
        } else {
            log("scanLeDevice " + enable);
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Scan results without data-service content are skipped; lastScanTime then feeds the
     * elapsed-time figures in the connection logs.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString(GattAttributes.DATA_SERVICE));
                if (serviceData == null) {
                    return;
                }
                lastScanTime = System.currentTimeMillis();
                BluetoothDevice bluetoothDevice = result.getDevice();
                int rssi = result.getRssi();
                onAdvertisementData(serviceData, bluetoothDevice, rssi);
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

    public BluetoothAdapter.LeScanCallback leScanCallback =
            new BleScanCallback(this);

    /**
     * Starts a download by claiming archiveAddress and then enabling notifications through the
     * first descriptor. The 60 second connect timeout is cancelled, and archiveDataReceived sets a
     * new 15 second one when the first packet arrives.
     */
    private void getArchiveData(BluetoothGatt gatt) {
        log("getArchiveData");
        if (archiveAddress != null) {
            log("getArchiveData device not null");
            return;
        }
        receivedCount = 0;
        archiveAddress = gatt.getDevice().getAddress();
        cancelStopTask(gatt.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic_A = findCharacteristic(GattAttributes.GATT_ARCHIVED_DATA);
        if (characteristic_A != null) {
            characteristic_A.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            String NOTIFY_UUID = null;
            // Without any descriptor the download cannot start, and the settings chain continues
            // with the alarm read instead; archiveAddress stays set in that case.
            if (characteristic_A.getDescriptors().size() > 0) {
                NOTIFY_UUID = characteristic_A.getDescriptors().get(0).getUuid().toString();
            }
            if (NOTIFY_UUID != null) {
                gatt.setCharacteristicNotification(characteristic_A, true);
                BluetoothGattDescriptor descriptor = characteristic_A.getDescriptor(
                        UUID.fromString(NOTIFY_UUID));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                findAndReadCharacteristic(gatt, GATT_ALARM);
            }
        }
    }

    /**
     * Unknown addresses count as ended, so a caller waiting on a device that never started a
     * download is not blocked.
     */
    public boolean isArchiveDataEnded(String address) {
        Boolean has = devicesArchiveEnded.get(address);
        return has == null || has;
    }
    /**
     * Callers pass 2 when the connection drops or the last reading is missing, 3 when the password
     * is refused and 4 when the device has no records. The address is marked ended unless it is
     * empty.
     */
    public final void archiveError(int errorId, String address) {
        log("archiveDataError " + errorId + " " + address);
        archiveAddress = null;
        if (!TextUtils.isEmpty(address)) {
            devicesArchiveEnded.put(address, true);
        }
        if (dataListener != null) {
            dataListener.onDataArchiveError(errorId);
        }
    }

    /**
     * Collects archive notification packets and decodes them once remainingRecords reaches zero.
     * Each accepted packet counts as two records, so a count of 300 needs 150 valid packets.
     */
    private void archiveDataReceived(final BluetoothGatt gatt, byte[] bytes, BluetoothGattCharacteristic characteristic) {
        if (null == bytes || bytes.length == 0) {
            return;
        }
        // The first packet resets the buffer and timer, cancels anything on archiveHandler, and
        // sets the 15 second stop task that ends a stalled download.
        if (receivedCount == 0) {
            archiveStartTime = System.currentTimeMillis();
            archiveBuffer.clear();
            scheduleStopTask(gatt.getDevice().getAddress(), 15);
            archiveHandler.removeCallbacksAndMessages(null);
        }
        // The last byte must equal the sum of all other bytes in wrapping byte arithmetic: {0x01,
        // 0x02, 0x03, 0x06} passes. A bad packet is dropped and not counted, so the count can only
        // be reached through later packets.
        byte chkSum = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            chkSum += bytes[i];
        }
        if (chkSum != bytes[bytes.length - 1]) {
            log("archiveDataReceived WRONG SUM");
            return;
        }

        archiveBuffer.add(bytes);
        // Progress is reported every 10 counted records (every 5 packets), and the stop task is
        // pushed back by 15 seconds every 500 (every 250 packets).
        receivedCount += 2;
        if (receivedCount % 10 == 0 && dataListener != null) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    dataListener.onDataArchiveProgressChanged(receivedCount, savedCount);
                }
            });
        }
        if (receivedCount % 500 == 0) {
            String address = gatt.getDevice().getAddress();
            cancelStopTask(address);
            scheduleStopTask(address, 15);
        }

        remainingRecords -= 2;
        if (remainingRecords <= 0) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    dataListener.onDataArchiveProgressChanged(-1, savedCount);
                }
            });
            // Decoding needs the last advertisement from the archiving device; without it the
            // buffer is discarded and the error is reported for pendingAddress.
            LBData lastData = lastDataByAddress.get(archiveAddress);
            if (lastData == null) {
                log("parseArchiveData lastData is null");
                archiveBuffer.clear();
                archiveError(2, pendingAddress);
            } else {
                int lastCnt = 0;
                LBData lbData = null;
                // Packed dates carry no year; the current year is used unless the record's month
                // is later than the current month, in which case the previous year is used.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                int curYear = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
                int monthNow = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH);
                int packetCount = archiveBuffer.size();
                for (int c = 0; c < packetCount; c++) {
                    byte[] buff = archiveBuffer.get(c);

                    // firmware 35 sends 7-byte records with a Unix timestamp, others 6-byte records with a packed date
                    int records = lastData.protocolVersion == 35 ? buff.length / 7 : buff.length / 6;

                    // Firmware 35 records are 7 bytes long with a 4-byte Unix time; other firmware
                    // uses 6-byte records with a packed date. The number of records per packet is
                    // the packet length divided by the record size, so a 15-byte packet holds two
                    // 7-byte records plus its checksum. Firmware 35 packets are checked again
                    // here.
                    if (lastData.protocolVersion == 35) {
                        byte checkSum = 0;
                        for (int ij = 0; ij < buff.length - 1; ij++) {
                            checkSum += buff[ij];
                        }
                        if (checkSum != buff[buff.length - 1]) {
                            log("WRONG CHECK SUM");
                            continue;
                        }
                    }

                    for (int i = 0; i < records; ++i) {
                        // A new batch copies identity fields from the last reading and reads the
                        // interval again from preferences; lastCnt is the next free slot in the
                        // batch arrays.
                        if (lastCnt == 0) {
                            lbData = new LBData();
                            lbData.isArchiveData = true;
                            lbData.title = lastData.title;
                            lbData.deviceId = lastData.deviceId;
                            lbData.name = lastData.name;

                            if (!lbData.name.contains("" + lbData.deviceId)) {
                                lbData.name = lastData.name + "_" + lastData.deviceId;
                            }

                            lbData.mode = lastData.mode;
                            lbData.moduleType = 1;
                            lbData.saveInterval = lastData.saveInterval;
                            lbData.interval = getSaveInterval(storeService, archiveAddress) / 60;
                            lbData.period = lbData.interval;
                            lbData.wakeupMs = 60000;
                        }
                        float temperature = 0.0f;
                        float level;
                        if (lastData.protocolVersion == 35) {
                            if (lastData.mode == 1) {
                                // Firmware 35 fields are decoded only in mode 1; in other modes
                                // level is 0 and temperature stays 0.
                                calendar.setTimeInMillis(((long) (((buff[i * 7] & 0xff) << 24) + ((buff[i * 7 + 1] & 0xff) << 16) + ((buff[i * 7 + 2] & 0xff) << 8) + (buff[i * 7 + 3] & 0xff))) * 1000);
                                // Level is the top 10 bits of bytes 4-5 in tenths, and temperature
                                // is the 11 bits 3 to 13 of bytes 5-6.
                                int rawLevel = (((buff[i * 7 + 4] & 0xff) << 8) + (buff[i * 7 + 5] & 0xff) & 65472) >> 6;
                                float rawTemperature = (((buff[i * 7 + 5] & 0xff) << 8) + (buff[i * 7 + 6] & 0xff) & 16376) >> 3;
                                level = rawLevel / 10.0f;
                                // Raw temperatures of 1250 or more are negative in 11-bit two's
                                // complement: 1948 - 2048 = -100, giving -10.0, while 250 gives
                                // 25.0.
                                if (!(rawTemperature < 1250)) {
                                    rawTemperature -= 2048;
                                }
                                temperature = rawTemperature / 10.0f;
                            } else {
                                level = 0.0f;
                            }
                        } else {
                            // Packed date, from the top bit down: month 1 to 12 in bits 28-31, day
                            // in 23-27, hour in 18-22, minute in 12-17 and second in 6-11. One is
                            // subtracted from the month because Calendar months start at 0.
                            int time = (((buff[i * 6] & 0xff) << 24) + ((buff[i * 6 + 1] & 0xff) << 16) + ((buff[i * 6 + 2] & 0xff) << 8) + (buff[i * 6 + 3] & 0xff));
                            int month = ((time >> 28) & 0xf) - 1;

                            calendar.set(month > monthNow ? curYear - 1 : curYear, month, (time >> 23) & 31, (time >> 18) & 31, (time >> 12) & 63, (time >> 6) & 63);
                            if (lbData.mode == 1) {
                                // In mode 1, byte 4 without its top bit is the level and byte 5 is
                                // a signed whole-degree temperature.
                                level = buff[i * 6 + 4] & 0x7F;
                                temperature = buff[i * 6 + 5];
                            } else {
                                // Otherwise the temperature is the 11 bits above the lowest 4 bits
                                // of bytes 3-5, using the same sign rule as above, in tenths; byte
                                // 3 is shared with the end of the date word.
                                float rawTemperature = (((buff[i * 6 + 3] & 0xff) << 16) + ((buff[i * 6 + 4] & 0xff) << 8) + (buff[i * 6 + 5] & 0xff) >> 4) & 2047;
                                if (!(rawTemperature < 1250)) {
                                    rawTemperature -= 2048;
                                }
                                temperature = rawTemperature / 10.0f;
                                level = 0.0f;
                            }
                        }
                        Date date = calendar.getTime();
                        lbData.recordCount = lastCnt + 1;
                        lbData.timestamps[lastCnt] = (int) (date.getTime() / 1000);
                        // Values are truncated to one decimal as for live readings; the arrays are
                        // indexed by lastCnt, so the batch size must stay within their length.
                        lbData.profileA[lastCnt] = (int) (temperature * 10.0f) / 10.0f;
                        lbData.profileE[lastCnt] = (int) (level * 10.0f) / 10.0f;
                        ++lastCnt;

                        // Full batches of 127 records are posted to the main handler, and the next
                        // record starts a new LBData.
                        if (lastCnt > 126) {
                            final LBData rs = lbData;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dataListener.onDataReceive(rs);
                                }
                            });
                            lastCnt = 0;
                        }
                    }
                }
                // The last partial batch is delivered directly on the current thread, unlike full
                // batches, which are posted.
                if (lastCnt > 0) {
                    dataListener.onDataReceive(lbData);
                    int interval = getSaveInterval(storeService, archiveAddress);
                    int index = lbData.recordCount - 1;
                    if (index >= 0) {
                        int lastTs = lbData.timestamps[index];
                        float lastA = lbData.profileA[index];
                        float lastE = lbData.profileE[index];

                        // Fills the gap since the last record with copies of its values, one per
                        // minute, but only when the gap is over 60 seconds and under 6 minutes. A
                        // gap of 250 seconds gives 4 copies at lastTs, +60, +120 and +180.
                        int seconds = (int) (System.currentTimeMillis() / 1000);
                        int count = (seconds - lastTs) / 60;
                        if (lastTs + 60 < seconds && count < 6) {
                            LBData fillData = new LBData();
                            fillData.isArchiveData = true;
                            fillData.title = lbData.title;
                            fillData.deviceId = lbData.deviceId;
                            fillData.name = lbData.name;
                            if (!fillData.name.contains("" + fillData.deviceId)) {
                                fillData.name = lbData.name + "_" + lbData.deviceId;
                            }
                            fillData.mode = lbData.mode;
                            fillData.moduleType = 1;
                            fillData.interval = interval / 60;
                            fillData.period = fillData.interval;
                            fillData.wakeupMs = 60000;
                            fillData.recordCount = count;
                            for (int i = 0; i < count; i++) {
                                fillData.timestamps[i] = lastTs + 60 * i;
                                fillData.profileA[i] = lastA;
                                fillData.profileE[i] = lastE;
                            }
                            if (dataListener != null) {
                                dataListener.onDataReceive(fillData);
                            }
                        }
                    }
                }

                // Clearing the archive fields lets getArchiveData accept a new download. The
                // listener is told 5 seconds later, and the address is marked ended at the same
                // time.
                archiveBuffer.clear();


                archiveAddress = null;
                pendingAddress = null;
                if (dataListener != null) {
                    final LBData logData = lastData;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            devicesArchiveEnded.put(gatt.getDevice().getAddress(), true);
                            dataListener.onDataArchiveReceiveEnded(logData);
                        }
                    }, 5000);
                }
            }
            // The device is disconnected after a download unless routed is set, in which case the
            // session continues with an empty route write.
            if (!routed) {
                gatt.disconnect();
            } else {
                writeEmptyValue(gatt, false);
            }
            log(gatt.getDevice().getAddress() + " END after " + (System.currentTimeMillis() - archiveStartTime) / 1000 + "");
        }
    }

    /**
     * Returns the interval last read or written for the address, or 60 when none is stored;
     * callers divide it by 60 for LBData.interval.
     */
    public final int getSaveInterval(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        return preferences.getInt("save_interval_" + address, 60);
    }

    /**
     * Refuses to connect while any GATT is open, so there is at most one connection. Auto-connect
     * is off, and on Android M and later the LE transport is requested explicitly.
     */
    public final void connectToDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (gattMap.size() >= 1) {
            log(address + " ERROR too many connections");
            return;
        }
        if (bluetoothAdapter == null) {
            log("connectToDevice bluetoothAdapter");
            return;
        }
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            log(address + " connection exists");
            return;
        }
        log("connectToDevice " + address + " " + device.getName() + " " + (System.currentTimeMillis() - lastScanTime) + "");
        // connect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(storeService, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(storeService, false, gattCallback);
        }
        if (gatt != null) {
            gattMap.put(address, gatt);
        }

        // Every connection gets a 60 second limit; getArchiveData cancels it and
        // archiveDataReceived replaces it with the 15 second download timeout.
        scheduleStopTask(address, 60);
    }
    
    public final void log(String message) {
        AppLog.log( "[BLEServer] " + message);
    }

    /**
     * Removes only the task stored for the address from the handler queue; other delayed callbacks
     * on the same handler are left alone.
     */
    public final void cancelStopTask(String address) {
        log("Remove stop task " + address);
        Runnable r = stopTasks.get(address);
        if (r != null) {
            stopTasks.remove(address);
            handler.removeCallbacks(r);
        }
    }

    /**
     * An empty value is written to the route characteristic, and the reply is handled in the
     * GATT_ROUTE write case. A missing characteristic disconnects; the read flag is not used.
     */
    public final void writeEmptyValue(BluetoothGatt gatt, boolean read) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(GATT_ROUTE);
        if (characteristic != null) {
            byte[] val = new byte[0];
            characteristic.setValue(val);
            gatt.writeCharacteristic(characteristic);
        } else {
            disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Runs while running is true and logs when one 30 second sleep took more than 35 seconds in
     * total, which reveals stalls of this process.
     */
    public class WatchdogThread extends Thread {

        public long lastLoopTime = 0;

        @Override
        public void run() {
            super.run();
            while (running) {
                long current = System.currentTimeMillis();
                if ((current - lastLoopTime > 30000 + 5000) && (lastLoopTime != 0)) {
                    log("TO LONG " + (current - lastLoopTime));
                }
                lastLoopTime = current;
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface ConnectionListener {
    }

    /**
     * Encodes the password with passwordToBytes and writes it; the reply arrives in the
     * GATT_PASSWORD case of onCharacteristicWrite.
     */
    public static void writePassword(BleServer server, BluetoothGatt gatt, String txt) {
        byte[] value = server.passwordToBytes(txt);
        BluetoothGattCharacteristic characteristic = server.findCharacteristic(GATT_PASSWORD);
        if (characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        } else {
            server.disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Saving a password sets connectTimes to 0, so the next advertisement from the device triggers
     * a connection.
     */
    public void savePassword(String address, String text) {
        SharedPreferences preferences = storeService.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        preferences.edit().putString("password_" + address, text).apply();
        connectTimes.put(address, 0);
    }

    /**
     * Each character becomes its digit value in a 6-byte array, so "1234" gives {1, 2, 3, 4, 0,
     * 0}. Input is expected to be at most six decimal digits.
     */
    public final byte[] passwordToBytes(String text) {
        byte[] bytes = new byte[6];
        for (int i = 0, l = text.length(); i < l; ++i) {
            bytes[i] = (byte) ((text.charAt(i) - '0') & 0xff);
        }
        return bytes;
    }

    /**
     * Stores the interval that getSaveInterval returns for the address.
     */
    public static void saveInterval(BleServer server, Context context, String address, int val) {
        SharedPreferences preferences = context.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("save_interval_" + address, val);
        editor.apply();
    }

    /**
     * Writes the single byte 2 to the power characteristic; its write callback then continues with
     * the save-interval write or the time write.
     */
    public static void writeRecordMode(BleServer server, BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = server.findCharacteristic(GATT_POWER);
        if (characteristic != null) {
            byte[] val = new byte[1];
            val[0] = 2;
            characteristic.setValue(val);
            gatt.writeCharacteristic(characteristic);
        } else {
            server.disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Sends the current UTC time as six bytes: year minus 2000, month 1 to 12, day, hour, minute
     * and second. The TIME write case then continues with the route read.
     */
    public static void writeTime(BleServer server, BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = server.findCharacteristic(GATT_TIME);
        if (characteristic != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            byte[] val = new byte[6];
            val[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
            val[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
            val[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
            val[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
            val[4] = (byte) (calendar.get(Calendar.MINUTE));
            val[5] = (byte) (calendar.get(Calendar.SECOND));
            characteristic.setValue(val);
            gatt.writeCharacteristic(characteristic);
        } else {
            server.disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Decodes the model and device id from the same service-data layout as onAdvertisementData,
     * but without a length check, so scanRecord must hold at least 8 bytes. A null device name
     * yields a name starting with "null".
     */
    public static DeviceConfig buildScanResult(byte[] scanRecord, BluetoothDevice bluetoothDevice, int rssi) {
        int modelId = ((scanRecord[1] & 0xff) << 8) + (scanRecord[2] & 0xff);
        int deviceId = ((scanRecord[4] & 0xff) << 24) + ((scanRecord[5] & 0xff) << 16) + ((scanRecord[6] & 0xff) << 8) + (scanRecord[7] & 0xff);
        try {
            deviceId = Integer.parseInt(Integer.toHexString(deviceId));
        } catch (Exception ignored) {
        }

        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.address = bluetoothDevice.getAddress();
        deviceConfig.deviceId = deviceId;
        deviceConfig.rssi = rssi;
        String n = bluetoothDevice.getName();
        deviceConfig.name = n + '_' + deviceId;
        deviceConfig.deviceType = modelId == 14593 ? 1 : 0;
        deviceConfig.typeName = "";
        return deviceConfig;
    }

    /**
     * A missing characteristic ends the session by disconnecting; otherwise the result arrives in
     * onCharacteristicRead.
     */
    private void findAndReadCharacteristic(BluetoothGatt gatt, String id) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(id);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            disconnectDevice(gatt.getDevice());
        }
    }

    /**
     * Describes one password change, used by the GATT_PASSWORD write case and by the disconnect
     * handler. The constructor ignores its argument, so the fields are set by the caller.
     */
    public class PasswordTask {
        public String address;
        public String password;
        public int step;

        public PasswordTask(Object unused) {
        }
    }
}
