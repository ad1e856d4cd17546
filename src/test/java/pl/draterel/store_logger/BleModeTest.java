/*
 * Drives BleServer and the BLE screens against Lb518Tag objects that run on Robolectric's
 * Bluetooth shadows. Each test checks what reaches the Recorder listener, what is written back
 * onto the tag and what lands in the bleDevices shared preferences. setUp grants permissions,
 * enables the adapter, sets one visible activity and builds a StoreDataService. Most tests then
 * construct a BleServer on that service and feed it adverts or GATT notifications. After each feed
 * they idle the main looper so that posted work runs. Several tests set BleServer's
 * package-visible fields the way the service does on a command, so the next advert acts on them.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;
import pl.draterel.store_logger.activities.SensorActivity;
import pl.draterel.store_logger.manager.GattAttributes;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.standin.Lb518Tag;
import unnamed.BleServer;
import unnamed.BroadcastHub;
import unnamed.StoreDatabase;
import unnamed.UdpServer;

/**
 * BLE mode: BleServer against the LB-518 tag stand-in (stubs/, on Robolectric's Bluetooth
 * shadows). Advert parsing, archive parsing, config write, locked tag, password change, the
 * sensor screen and nearby devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModeTest {

    private Application app;
    private BluetoothAdapter adapter;
    private StoreDataService service;
    private BleServer server;
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * Recorder.
     */
    private final Recorder recorder = new Recorder();

    /** The service's listener interface, recording what BleServer hands over. */
    static class Recorder implements UdpServer.DataListener {
        /**
         * Every LBData passed to onDataReceive goes here in arrival order, live and archive
         * entries alike; tests pick archive entries by their isArchiveData flag.
         */
        final List<LBData> data = new ArrayList<>();
        final List<LBData> ended = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * Each progress callback is kept as a two-element array; the tests only check that at
         * least one arrived.
         */
        final List<int[]> progress = new ArrayList<>();

        public void onServerStopped() {}
        public void onDeviceNameChanged() {}
        public void onDataReceive(LBData d) { data.add(d); }
        public void onDataArchiveBegin(LBData d) {}
        public void onDataArchiveReceiveEnded(LBData d) { ended.add(d); }
        public void onDataArchiveError(int e) { errors.add(e); }
        public void onDataArchiveProgressChanged(int a, int b) { progress.add(new int[]{a, b}); }
        public void onDeviceNameError(String n, int i) {}

        /**
         * Returns null on an empty list instead of throwing, so assertNotNull can report that
         * nothing arrived.
         */
        LBData last() { return data.isEmpty() ? null : data.get(data.size() - 1); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // activityCount is static and counts shown screens; 1 lets a first advert start a routine
        // GATT sync, and tests that want the advert alone set it back to 0.
        StoreLoggerApplication.activityCount = 1;
        // Only constructs the service; onCreate is not run. The object serves as the context and
        // as the last constructor argument of BleServer.
        service = Robolectric.buildService(StoreDataService.class).get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Clears the server's running flag and resets the static count so the next test does
            // not inherit them.
            server.running = false;
        }
        StoreLoggerApplication.activityCount = 0;
    }

    private BleServer startServer() {
        // The service is passed twice, first and last; recorder receives the data callbacks. The
        // result is stored in server, so tearDown stops the most recent one.
        server = new BleServer(service, 4, 1, recorder, service);
        return server;
    }

    /** An advertisement that passes BleServer's 10 s per-tag throttle. */
    private void advertise(Lb518Tag tag) {
        // Without this removal, a second advert from the same address within 10 s would be
        // dropped.
        server.lastSeenTimes.remove(tag.address);
        tag.advertise(adapter);
        // Runs work the advert posted to the main looper, up to six seconds ahead, so the tag's
        // connection and writes have happened when the asserts read them.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    @Test
    public void advertParsing_humidityModel() {
        startServer();
        StoreLoggerApplication.activityCount = 0; // no GATT sync: only the advert
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:01", 12345678);
        // Unregistered tags are dropped (see the next test), so the id must be registered before
        // the advert.
        BleServer.registerDevice(app, tag.deviceId);
        tag.temperature = -12.34f;
        tag.humidity = 56.78f;
        tag.battery = 7;
        // Hands the service-data bytes straight to the parser with RSSI -55, bypassing the scan
        // callback.
        server.onAdvertisementData(tag.serviceData(), tag.device, -55);
        ShadowLooper.idleMainLooper();

        LBData d = recorder.last();
        assertNotNull(d);
        assertEquals(12345678, d.deviceId);
        // The humidity model reports mode 1; the temperature model in the next test reports 0.
        assertEquals(1, d.mode);
        assertEquals(0x23, d.protocolVersion);
        assertEquals(tag.address, d.macAddress);
        assertEquals(-12.3f, d.temperatures[0], 0.001f);
        // Values keep one decimal and are cut, not rounded, between tag and LBData: 56.78 arrives
        // as 56.7, where rounding would give 56.8.
        assertEquals(56.7f, d.level, 0.001f);
        assertEquals(7, d.batteryLevel);
        assertTrue(d.batteryAlarm); // battery under 10 %
        assertEquals(-55, d.rssi);
        // The name is the LB518_ prefix followed by the decimal device id.
        assertEquals("LB518_12345678", d.name);
        assertEquals(0, tag.connections); // no screen visible: no routine GATT sync

        // Within 10 s the same tag is not passed on again.
        int count = recorder.data.size();
        // lastSeenTimes still holds this address from the advert above, so this one falls inside
        // the 10 s window.
        server.onAdvertisementData(tag.serviceData(), tag.device, -55);
        ShadowLooper.idleMainLooper();
        assertEquals(count, recorder.data.size());
    }

    @Test
    public void advertParsing_temperatureModelAndUnregistered() {
        startServer();
        StoreLoggerApplication.activityCount = 0;
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:02", 22000001);
        tag.model = Lb518Tag.MODEL_TEMPERATURE;
        tag.temperature = 4.5f;
        // The advert is parsed, but with no registration it must not produce any LBData.
        server.onAdvertisementData(tag.serviceData(), tag.device, -70);
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.data.isEmpty()); // not registered in prefs bleDevices

        BleServer.registerDevice(app, tag.deviceId);
        server.onAdvertisementData(tag.serviceData(), tag.device, -70);
        ShadowLooper.idleMainLooper();
        LBData d = recorder.last();
        assertEquals(0, d.mode);
        assertEquals(4.5f, d.temperatures[0], 0.001f);
        // The temperature model carries no level, and with the tag's default battery value no
        // battery alarm is raised.
        assertEquals(0f, d.level, 0.001f);
        assertFalse(d.batteryAlarm);
        // The pre-Lollipop path: raw scan record, marker FF CB, then the 17 bytes of payload.
        server.lastSeenTimes.clear();
        byte[] raw = new byte[24];
        raw[3] = (byte) 0xFF;
        raw[4] = (byte) 0xCB;
        tag.temperature = 5.5f;
        // The first 14 service-data bytes go to indices 5 to 18, right after the marker at 3 and
        // 4; the remaining bytes of the 24-byte record stay zero.
        System.arraycopy(tag.serviceData(), 0, raw, 5, 14);
        // onLeScan takes the device, the RSSI and the whole raw scan record, and the callback
        // passes the payload after the marker on to the server.
        new unnamed.BleScanCallback(server).onLeScan(tag.device, -70, raw);
        ShadowLooper.idleMainLooper();
        // Two entries: the registered advert above plus this raw-record one, carrying the new 5.5.
        assertEquals(2, recorder.data.size());
        assertEquals(5.5f, recorder.last().temperatures[0], 0.001f);
        // Too short a payload is ignored.
        server.lastSeenTimes.clear();
        server.onAdvertisementData(new byte[11], tag.device, -70);
        ShadowLooper.idleMainLooper();
        assertEquals(2, recorder.data.size());
    }

    @Test
    public void gattSync_readsConfigAndSetsTime() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:03", 30000003);
        BleServer.registerDevice(app, tag.deviceId);
        tag.alarmLow = 2;
        tag.alarmHigh = 8;
        tag.saveInterval = 300;
        // activityCount is still 1 from setUp, so this first sight of the tag leads to a routine
        // GATT sync.
        advertise(tag);

        assertEquals(1, tag.connections);
        assertNotNull(tag.events.toString(), tag.time); // TIME written
        assertEquals(1, tag.route); // ROUTE written, then read back as 1 -> disconnect
        // An empty gattMap shows the server kept no GATT handle after the sync finished.
        assertTrue(server.gattMap.isEmpty());
        android.content.SharedPreferences prefs = app.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        // The limits read from the tag are stored per MAC address: alarm_tl_ and alarm_th_ as
        // floats, save_interval_ as an int.
        assertEquals(2f, prefs.getFloat("alarm_tl_" + tag.address, 0), 0.001f);
        assertEquals(8f, prefs.getFloat("alarm_th_" + tag.address, 0), 0.001f);
        assertEquals(300, prefs.getInt("save_interval_" + tag.address, 0));
    }

    @Test
    public void newConfig_reachesTheTag() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:04", 40000004);
        BleServer.registerDevice(app, tag.deviceId);
        advertise(tag); // first sight: routine sync
        AlarmConfig config = new AlarmConfig();
        config.id = tag.deviceId;
        config.sensorId = tag.address;
        config.name = "Chłodnia";
        config.lowLimits[0] = -5;
        config.highLimits[0] = 12;
        config.levelLow = 30;
        config.levelHigh = 70;
        config.power = 600;
        // what the service does on "new-config"
        server.alarmConfigsBySensor.put(config.id, config);
        // The config is keyed by device id, while connectTimes is keyed by the MAC address.
        server.connectTimes.put(config.sensorId, 1);
        advertise(tag);

        // The second advert makes a second connection, which writes the pending config.
        assertEquals(2, tag.connections);
        assertEquals(-5, tag.alarmLow);
        assertEquals(12, tag.alarmHigh);
        assertEquals(2, tag.power);
        // config.power is the value that ends up as the tag's saveInterval.
        assertEquals(600, tag.saveInterval);
        // The name goes out in cp1250, as the Wi-Fi loggers' names do.
        assertEquals("Chłodnia", new String(tag.name, java.nio.charset.Charset.forName("cp1250")));
        // Once written, the config is removed, so later adverts do not write it again.
        assertEquals(0, server.alarmConfigsBySensor.size());
        android.content.SharedPreferences prefs = app.getSharedPreferences("bleDevices", Context.MODE_PRIVATE);
        // levelHigh is stored under the alarm_hh_ prefix with the tag's address.
        assertEquals(70f, prefs.getFloat("alarm_hh_" + tag.address, 0), 0.001f);
    }

    @Test
    public void lockedTag_takesPassword() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:05", 50000005);
        BleServer.registerDevice(app, tag.deviceId);
        tag.password = "123456";
        advertise(tag); // default 000000 refused
        // After the refusal, the address waits in passwordPending for a password.
        assertTrue(server.passwordPending.containsKey(tag.address));
        advertise(tag);
        assertTrue(recorder.last().hasNote); // the tile shows it locked
        // The second advert only updates the tile; no new connection is made while the password is
        // pending.
        assertEquals(1, tag.connections); // no reconnect while locked

        server.savePassword(tag.address, "123456"); // "ble-password"
        advertise(tag);
        // With the saved password, the next advert connects again and succeeds, clearing both the
        // pending entry and the note.
        assertEquals(2, tag.connections);
        assertFalse(server.passwordPending.containsKey(tag.address));
        assertFalse(recorder.last().hasNote);
        assertEquals("123456", app.getSharedPreferences("bleDevices", Context.MODE_PRIVATE)
                .getString("password_" + tag.address, null));
    }

    /**
     * Status extras of the "end" broadcasts on event-change-password, in arrival order: 0 after a
     * change the tag accepts and 1 after one it refuses.
     */
    private final List<Integer> passwordStatus = new ArrayList<>();

    private void changePassword(Lb518Tag tag, String password) {
        // PasswordTask is an inner class, so it needs the server instance. Step 0 starts the
        // exchange, and pendingPassword is picked up on the connection that the next advert opens.
        BleServer.PasswordTask task = server.new PasswordTask(null);
        task.address = tag.address;
        task.password = password;
        task.step = 0;
        server.pendingPassword = task;
        advertise(tag);
    }

    @Test
    public void passwordChange_succeedsOnceFailsOnce() {
        startServer();
        // Registered before any change, so both "end" broadcasts below are caught.
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("end".equals(intent.getStringExtra("command"))) {
                    passwordStatus.add(intent.getIntExtra("status", -1));
                }
            }
        }, new IntentFilter("event-change-password"));
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:06", 60000006);
        BleServer.registerDevice(app, tag.deviceId);
        advertise(tag);

        changePassword(tag, "246810");
        // Delivers the posted broadcast before passwordStatus is read.
        ShadowLooper.idleMainLooper();
        assertEquals("246810", tag.password);
        assertEquals(1, passwordStatus.size());
        assertEquals(0, (int) passwordStatus.get(0));

        // The tag now declines the change, so its password stays 246810 and the second status is
        // 1.
        tag.refusePasswordChange = true;
        changePassword(tag, "111111");
        ShadowLooper.idleMainLooper();
        assertEquals("246810", tag.password);
        assertEquals(2, passwordStatus.size());
        assertEquals(1, (int) passwordStatus.get(1));
    }

    @Test
    public void archive_7ByteRecords_storedWithChecksum() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:07", 70000007);
        BleServer.registerDevice(app, tag.deviceId);
        long t0 = 1700000000L;
        for (int i = 0; i < 5; i++) {
            // Five records a minute apart from t0. The second argument comes back in profileE and
            // the third in profileA, and the fifth record uses -3.5 to show a negative value
            // survives.
            tag.records.add(Lb518Tag.record7(t0 + 60 * i, 40.0f + i, i == 4 ? -3.5f : 20.5f + i));
        }
        advertise(tag);
        // Only entries that arrive after this count are searched for the archive.
        int before = recorder.data.size();

        // what the service does on "getArchiveData"
        server.routed = false;
        server.archiveWaiting = true;
        server.pendingAddress = tag.address;
        server.devicesArchiveEnded.put(tag.address, false);
        // The flag set just above makes isArchiveDataEnded report false until the download
        // finishes.
        assertFalse(server.isArchiveDataEnded(tag.address));
        advertise(tag);

        LBData archive = null;
        for (LBData d : recorder.data.subList(before, recorder.data.size())) {
            if (d.isArchiveData) {
                archive = d;
                break;
            }
        }
        assertNotNull(archive);
        assertEquals(tag.deviceId, archive.deviceId);
        assertEquals(5, archive.recordCount);
        for (int i = 0; i < 5; i++) {
            // Timestamps are kept as int seconds; 1700000000 plus 240 fits in an int.
            assertEquals((int) (t0 + 60 * i), archive.timestamps[i]);
            assertEquals(40.0f + i, archive.profileE[i], 0.001f);
        }
        assertEquals(20.5f, archive.profileA[0], 0.001f);
        assertEquals(-3.5f, archive.profileA[4], 0.001f);
        assertEquals(1, recorder.ended.size());
        // Besides the archive data, the server sends exactly one end callback, no errors and at
        // least one progress update, and it marks the download as ended.
        assertTrue(server.isArchiveDataEnded(tag.address)); // archive finished
        assertTrue(recorder.errors.isEmpty());
        assertFalse(recorder.progress.isEmpty());
    }

    @Test
    public void archiveTimeout_failsTheRequest() {
        startServer();
        server.archiveWaiting = true;
        server.pendingAddress = "C0:00:00:00:00:0B";
        server.devicesArchiveEnded.put("C0:00:00:00:00:0B", false);
        // Calls the timeout body directly instead of waiting for it to fire. It reports error 1,
        // clears archiveWaiting and pendingAddress, and marks the address as ended.
        new unnamed.ArchiveTimeoutRunnable(server, "C0:00:00:00:00:0B").run();
        assertEquals(1, (int) recorder.errors.get(0));
        assertFalse(server.archiveWaiting);
        assertEquals(null, server.pendingAddress);
        assertTrue(server.isArchiveDataEnded("C0:00:00:00:00:0B"));
    }

    @Test
    public void archive_6ByteRecords_badChecksumPacketDropped() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:08", 80000008);
        // Setting firmware to 0x20 is what separates this tag from the 7-byte test, which keeps
        // the default.
        tag.firmware = 0x20;
        BleServer.registerDevice(app, tag.deviceId);
        tag.records.add(Lb518Tag.record6Humidity(1, 15, 10, 30, 0, 55, -4));
        // The arguments read back later as month, day, hour, minute, second, then the profileE and
        // profileA values: the month passed as 1 becomes Calendar.MONTH 0, as Calendar counts
        // months from 0.
        tag.records.add(Lb518Tag.record6Humidity(1, 15, 10, 31, 0, 56, -3));
        advertise(tag);
        byte[] good = tag.archivePackets().get(0);
        byte[] bad = good.clone();
        // Only the last byte differs from the good packet.
        bad[bad.length - 1]++;
        server.savedCount = 4;
        server.remainingRecords = 4;
        // The counters are set to 4 while the tag holds two records, and the good packet is fed
        // twice below.
        server.archiveAddress = tag.address;
        // feed two packets straight in: one with a wrong checksum is not counted
        android.bluetooth.BluetoothGattCharacteristic c = tag.characteristic(GattAttributes.GATT_ARCHIVED_DATA);
        // a GATT handle on a second device object, which the stand-in does not answer for
        android.bluetooth.BluetoothGatt gatt = adapter.getRemoteDevice(tag.address).connectGatt(app, false, server.gattCallback);
        int before = recorder.data.size();
        c.setValue(bad);
        server.gattCallback.onCharacteristicChanged(gatt, c);
        // The packet with the bad checksum adds nothing to archiveBuffer.
        assertEquals(0, server.archiveBuffer.size());
        c.setValue(good);
        server.gattCallback.onCharacteristicChanged(gatt, c);
        c.setValue(good);
        server.gattCallback.onCharacteristicChanged(gatt, c);
        ShadowLooper.idleMainLooper();
        LBData archive = recorder.data.get(before);
        assertTrue(archive.isArchiveData);
        assertEquals(55f, archive.profileE[0], 0.001f);
        assertEquals(-4f, archive.profileA[0], 0.001f);
        // The timestamp is read in UTC, so the check does not depend on the default time zone of
        // the JVM.
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(archive.timestamps[1] * 1000L);
        assertEquals(0, calendar.get(java.util.Calendar.MONTH));
        assertEquals(15, calendar.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(10, calendar.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(31, calendar.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void archive_6ByteRecords_temperatureModel() {
        startServer();
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:0C", 13000013);
        tag.firmware = 0x20;
        tag.model = Lb518Tag.MODEL_TEMPERATURE;
        BleServer.registerDevice(app, tag.deviceId);
        tag.records.add(Lb518Tag.record6Temperature(1, 2, 3, 4, 5, -12.3f));
        tag.records.add(Lb518Tag.record6Temperature(1, 2, 3, 5, 5, 25.0f));
        advertise(tag);
        server.savedCount = 2;
        server.remainingRecords = 2;
        // Counts of 2 match the two records in the single packet fed below.
        server.archiveAddress = tag.address;
        android.bluetooth.BluetoothGattCharacteristic c = tag.characteristic(GattAttributes.GATT_ARCHIVED_DATA);
        android.bluetooth.BluetoothGatt gatt = adapter.getRemoteDevice(tag.address).connectGatt(app, false, server.gattCallback);
        int before = recorder.data.size();
        c.setValue(tag.archivePackets().get(0));
        server.gattCallback.onCharacteristicChanged(gatt, c);
        ShadowLooper.idleMainLooper();
        LBData archive = recorder.data.get(before);
        assertEquals(2, archive.recordCount);
        assertEquals(-12.3f, archive.profileA[0], 0.001f);
        assertEquals(25.0f, archive.profileA[1], 0.001f);
        // For the temperature model both values land in profileA, and profileE stays 0.
        assertEquals(0f, archive.profileE[1], 0.001f);
    }

    @Test
    public void sensorScreen_sendsCommands() {
        LBData data = new LBData();
        data.deviceId = 90000009;
        data.name = "LB518_90000009";
        data.macAddress = "C0:00:00:00:00:09";
        data.mode = 1;
        data.saveInterval = 120;
        // The cast picks the Parcelable overload of putExtra for LBData.
        SensorActivity activity = Robolectric.buildActivity(SensorActivity.class,
                new Intent(app, SensorActivity.class).putExtra("data", (android.os.Parcelable) data)).setup().get();
        assertEquals(data.macAddress, activity.device.address);
        activity.tempLowField.setText("3");
        activity.tempHighField.setText("9");
        activity.findViewById(R.id.sensor_save).performClick();
        // getNextStartedService removes each intent as it returns it, so each call below sees the
        // next command.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("new-config", sent.getStringExtra("command"));
        AlarmConfig config = sent.getParcelableExtra("config");
        assertEquals(data.deviceId, config.id);
        assertEquals(data.macAddress, config.sensorId);
        assertEquals(3f, config.lowLimits[0], 0.001f);
        // config.power carries the screen's saveInterval of 120.
        assertEquals(120, config.power);

        activity.findViewById(R.id.sensor_archive).performClick();
        sent = shadowOf(app).getNextStartedService();
        assertEquals("getArchiveData", sent.getStringExtra("command"));
        assertEquals(data.macAddress, sent.getStringExtra("deviceAddress"));

        activity.findViewById(R.id.sensor_password).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit_sensor_password)).setText("123456");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sent = shadowOf(app).getNextStartedService();
        assertEquals("ble-password", sent.getStringExtra("command"));
        assertEquals(data.macAddress, sent.getStringExtra("address"));
        assertEquals("123456", sent.getStringExtra("password"));
        // Sending the password also finishes the screen.
        assertTrue(activity.exiting);
        assertTrue(activity.isFinishing());

        activity.changePassword("135790", "135799"); // not the same: nothing sent
        // A mismatched confirmation sends nothing, so the queue of started services is empty.
        assertEquals(null, shadowOf(app).getNextStartedService());
        activity.changePassword("135790", "135790");
        sent = shadowOf(app).getNextStartedService();
        assertEquals("ble-password-change", sent.getStringExtra("command"));
        assertEquals("135790", sent.getStringExtra("password"));
    }

    @Test
    public void nearby_locationOffAsksForSettings() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NearbyDevicesActivity activity = Robolectric.buildActivity(NearbyDevicesActivity.class).setup().get();
        // With both location providers off, no scan starts; a dialog sends the user to the
        // location settings.
        assertFalse(activity.scanning);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void nearbyTag_getsAdded() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Lb518Tag tag = new Lb518Tag(adapter, "C0:00:00:00:00:0A", 10000010);
        NearbyDevicesActivity activity = Robolectric.buildActivity(NearbyDevicesActivity.class).setup().get();
        // With GPS on, the screen starts scanning when it is created.
        assertTrue(activity.scanning);
        // No looper idle is needed: the advert reaches the list straight away.
        tag.advertise(adapter);
        assertEquals(1, activity.devices.size());
        assertEquals(tag.deviceId, activity.devices.get(0).deviceId);
        assertEquals(tag.address, activity.devices.get(0).macAddresss);

        ListView list = activity.findViewById(R.id.nearby_list);
        // A null convertView makes the adapter build a fresh row, so the row reflects the current
        // state.
        View row = list.getAdapter().getView(0, null, list);
        View add = row.findViewById(R.id.buttonRemoveDevice);
        assertEquals(View.VISIBLE, add.getVisibility());
        // On an unregistered tag the button is shown. A click registers the id in preferences and
        // adds the device to the database, after which the button is GONE.
        add.performClick();
        assertTrue(BleServer.isDeviceRegistered(app, tag.deviceId));
        StoreDatabase db = new StoreDatabase(app);
        assertNotNull(db.findDevice(tag.deviceId));
        db.close();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.buttonRemoveDevice).getVisibility());

        // A tag whose id bytes hold hex digits a-f is listed under its raw id, as the adverts read it.
        Lb518Tag hexTag = new Lb518Tag(adapter, "C0:00:00:00:00:0E", 0) {
            @Override
            public byte[] serviceData() {
                byte[] data = super.serviceData();
                data[7] = (byte) 0xAB;
                return data;
            }
        };
        hexTag.advertise(adapter);
        assertEquals(2, activity.devices.size());
        // The id is the plain byte value 0xAB (171), with no decimal reading of the digits.
        assertEquals(0xAB, activity.devices.get(1).deviceId);
    }

    /** Waits until the service's background saves (AsyncTask) have stored at least atLeast samples, and returns them. */
    private ArrayList<?> samples(int deviceId, int type, int atLeast) throws InterruptedException {
        ArrayList<?> rows = new ArrayList<>();
        // Polls up to 50 times, 100 ms apart (about 5 s), and returns whatever it has even if
        // fewer rows than atLeast were stored. Each pass idles the main looper and opens and
        // closes a fresh StoreDatabase.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            StoreDatabase db = new StoreDatabase(app);
            rows = db.loadRecentSamples(deviceId, type, 0, 1000, 0);
            db.close();
            if (rows.size() >= atLeast) {
                break;
            }
        }
        return rows;
    }

    /**
     * From the service's "start" in BLE mode: two registered tags show live values, a config
     * change reaches the tag and an archive download is stored.
     */
    @Test
    public void service_liveDataConfigAndArchive() throws Exception {
        Lb518Tag first = new Lb518Tag(adapter, "C0:00:00:00:00:11", 11000011);
        Lb518Tag second = new Lb518Tag(adapter, "C0:00:00:00:00:12", 12000012);
        second.model = Lb518Tag.MODEL_TEMPERATURE;
        second.temperature = -18.2f;
        BleServer.registerDevice(app, first.deviceId);
        BleServer.registerDevice(app, second.deviceId);
        // Integer division rounds the time down to a whole minute: 1700000059 becomes 1700000040.
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        for (int i = 10; i >= 1; i--) {
            // Ten records, from ten minutes ago down to one minute ago; the third value runs from
            // 5.0 down to 4.1.
            first.records.add(Lb518Tag.record7(now - 60 * i, 50.0f, 4.0f + i / 10f));
        }

        // Until the manifest declares com.google.android.gms.version (lead), the test adds it.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The package's metaData can be null, so a Bundle is created before putInt.
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        SettingManager settings = SettingManager.load(app);
        settings.moduleType = 1;
        settings.devicesCount = 4;
        // The settings go to the service as the settingManager extra of the "start" intent.
        Intent start = new Intent(app, StoreDataService.class).putExtra("command", "start")
                .putExtra("settingManager", settings).putExtra("carId", "car").putExtra("trackId", "track");
        ServiceController<StoreDataService> controller = Robolectric.buildService(StoreDataService.class, start);
        // Unlike the service in setUp, this one runs onCreate and handles "start", which creates
        // its bleManager.
        StoreDataService running = controller.create().startCommand(0, 1).get();
        server = running.bleManager;
        assertNotNull(server);

        advertise(first);
        advertise(second);
        // Live values are kept in the static StoreDataService.devices map, keyed by device id.
        assertEquals(21.5f, StoreDataService.devices.get(first.deviceId).temperatures[0], 0.001f);
        assertEquals(45.0f, StoreDataService.devices.get(first.deviceId).level, 0.001f);
        assertEquals(-18.2f, StoreDataService.devices.get(second.deviceId).temperatures[0], 0.001f);
        assertNotNull(first.time);
        assertNotNull(second.time);

        AlarmConfig config = new AlarmConfig();
        config.id = second.deviceId;
        config.sensorId = second.address;
        config.lowLimits[0] = -25;
        config.highLimits[0] = -15;
        config.power = 120;
        controller.withIntent(new Intent(app, StoreDataService.class).putExtra("command", "new-config")
                .putExtra("config", config)).startCommand(0, 2);
        advertise(second);
        assertEquals(-25, second.alarmLow);
        assertEquals(-15, second.alarmHigh);
        assertEquals(120, second.saveInterval);

        controller.withIntent(new Intent(app, StoreDataService.class).putExtra("command", "getArchiveData")
                .putExtra("deviceAddress", first.address).putExtra("clear", false)).startCommand(0, 3);
        advertise(first);
        // Waits for the background saves to store at least the tag's ten archive records as type 1
        // samples.
        ArrayList<?> rows = samples(first.deviceId, 1, first.records.size());
        assertTrue(rows.size() >= first.records.size());
        assertTrue(server.isArchiveDataEnded(first.address));
        // The devices screen and the reports pick the tag's rows by the LB-518 type name.
        StoreDatabase db = new StoreDatabase(app);
        assertEquals("LB-518", db.findDevice(first.deviceId).typeName);
        android.database.Cursor reports = db.getReadableDatabase().rawQuery(
                "SELECT count(*) FROM report WHERE deviceId = ? AND deviceTypeName = ?", new String[]{String.valueOf(first.deviceId), "LB-518"});
        reports.moveToFirst();
        assertTrue(reports.getInt(0) > 0);
        reports.close();
        db.close();
        server.running = false;
        // The running flag is cleared before the service is destroyed.
        controller.destroy();
    }
}
