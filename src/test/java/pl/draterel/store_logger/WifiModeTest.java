package pl.draterel.store_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.draterel.store_logger.activities.SensorActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBPage;
import pl.draterel.store_logger.standin.LoggerSimulator;
import pl.draterel.store_logger.standin.LoggerSimulator.Device;
import unnamed.StoreDatabase;
import unnamed.UdpServer;

/**
 * Wi-Fi logger mode: the frame rules that LBData and UdpServer rest
 * on, checked against the LB-523/LB-533 simulator in stubs/, and one session against the simulator
 * running in its own network namespace.
 */
@RunWith(RobolectricTestRunner.class)

public class WifiModeTest {
    /**
     * The simulator sends to PORT, which the service reads from the "port" setting in the session
     * test.
     */
    static final String HOST_IP = "10.213.1.1";
    static final String SIM_IP = "10.213.1.2";
    static final int PORT = 20001;

    private final NetnsPeer simulator = new NetnsPeer("lbsim", HOST_IP, SIM_IP);
    private StoreDataService service;

    private static int nowMinute() {
        // This is the minute on the device clock, which counts from LoggerSimulator.EPOCH_2012.
        // For example, 3,600 s past that epoch gives minute 60.
        return ((int) (System.currentTimeMillis() / 1000) - LoggerSimulator.EPOCH_2012) / 60;
    }

    @Test
    public void lb523LiveFrameParses() {
        Device d = new Device(1201, "LB-523", 1, "Chłodnia");
        d.fillHistory(nowMinute() - 30, nowMinute());
        byte[] frame = LoggerSimulator.buildLiveFrame(d);

        LBData data = LBData.fromBytes(frame);
        assertNotNull(data);
        assertEquals("LB-523", data.title);
        assertEquals(1201, data.deviceId);
        assertEquals("Chłodnia", data.name);
        assertFalse(data.isArchiveData);
        assertEquals(1, data.mode);
        assertEquals(21.5f, data.temperatures[0], 0.01f);
        assertEquals(45.5f, data.level, 0.01f);
        assertEquals(-20f, data.minValues[0], 0.01f);
        assertEquals(30f, data.maxValues[0], 0.01f);
        assertEquals(20f, data.levelLow, 0.01f);
        assertEquals(80f, data.levelHigh, 0.01f);
        assertEquals(1, data.interval);
        // The session bytes come back unchanged in raw.
        assertArrayEquals(d.session, data.raw);
        // device time: seconds since 2012-01-01
        assertEquals(System.currentTimeMillis() / 1000, data.baseTime, 2);
        // the newest 20 records ride along, newest first, one interval apart
        assertEquals(20, data.recordCount);
        // A one-minute interval puts consecutive records 60 s apart.
        assertEquals(data.timestamps[0] - 60, data.timestamps[1]);
        // Record values are stored in tenths. Index 1 feeds profileA and index 2 feeds profileE.
        assertEquals(d.records.get(d.records.size() - 1)[1] / 10f, data.profileA[0], 0.01f);
        assertEquals(d.records.get(d.records.size() - 1)[2] / 10f, data.profileE[0], 0.01f);
    }

    @Test
    public void lb533LiveFrameParses() {
        Device d = new Device(3301, "LB-533", 0, "Mroźnia");
        // The four channels are in tenths of a degree, so -185 reads as -18.5.
        d.temp = new int[]{-185, -190, 40, 55};
        d.low = new int[]{-250, -250, 0, 0};
        d.high = new int[]{-150, -150, 50, 50};
        byte[] frame = LoggerSimulator.buildLiveFrame(d);

        LBData data = LBData.fromBytes(frame);
        assertNotNull(data);
        assertEquals(3301, data.deviceId);
        assertEquals("Mroźnia", data.name);
        assertEquals(2, data.mode);
        assertArrayEquals(new float[]{-18.5f, -19f, 4f, 5.5f}, data.temperatures, 0.01f);
        assertArrayEquals(new float[]{-25f, -25f, 0f, 0f}, data.minValues, 0.01f);
        // Channel 3 reads 4.0 against a 5.0 limit and raises no alert; channel 4 reads 5.5 and
        // does.
        assertFalse(data.highAlerts[2]);
        assertTrue(data.highAlerts[3]);
        assertEquals(0xCF, data.inputConfigs & 0xFF);
        assertTrue(data.sensorFlags[3]);
        assertFalse(data.doorFlags[0]);
    }

    @Test
    public void archivePagesParse() {
        Device d = new Device(1201, "LB-523", 1, "Chłodnia");
        d.fillHistory(nowMinute() - 45, nowMinute());
        // the live frame tells the mode (humidity) that the page's second channel is read with
        assertEquals(1, LBData.fromBytes(LoggerSimulator.buildLiveFrame(d)).mode);
        LBData page = LBData.fromBytes(LoggerSimulator.buildArchivePage(d, 5, true));
        assertNotNull(page);
        assertTrue(page.isArchiveData);
        assertEquals(5, page.archivePage);
        assertEquals(1, page.lastPage);
        assertEquals(20, page.recordCount);
        // The page's first record is the 21st stored one.
        int[] first = d.records.get(20);
        // Record times are minutes on the device clock, so minute 100 becomes EPOCH_2012 + 6,000
        // s.
        assertEquals(first[0] * 60 + LoggerSimulator.EPOCH_2012, page.timestamps[0]);
        assertEquals(first[1] / 10f, page.profileA[0], 0.01f);
        assertEquals(first[2] / 10f, page.profileE[0], 0.01f);

        // a page past the stored records carries no data
        LBData empty = LBData.fromBytes(LoggerSimulator.buildArchivePage(d, 40, false));
        assertNotNull(empty);
        assertEquals(40, empty.archivePage);
        assertEquals(0, empty.recordCount);

        // a full LB-533 page just below 0 °C: its 16-bit sum is above 0x7FFF
        Device e = new Device(3301, "LB-533", 0, "");
        e.temp = new int[]{-20, -25, -18, -22};
        e.fillHistory(nowMinute() - 19, nowMinute());
        LBData p533 = LBData.fromBytes(LoggerSimulator.buildArchivePage(e, 2, false));
        assertEquals(20, p533.recordCount);
        assertEquals(e.records.get(0)[4] / 10f, p533.profileD[0], 0.01f);
    }

    @Test
    public void badChecksumIsDropped() {
        byte[] frame = LoggerSimulator.buildLiveFrame(new Device(1201, "LB-523", 0, "A"));
        // the last byte makes the byte sum 0
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        assertEquals(0, sum & 0xFF);
        assertEquals(frame[frame.length - 1], UdpServer.checksum(frame));
        // Any change to the last byte breaks that sum, and fromBytes then returns null.
        frame[frame.length - 1]++;
        assertNull(LBData.fromBytes(frame));
    }

    private static byte[] call(UdpServer server, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = UdpServer.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (byte[]) m.invoke(server, args);
    }

    /** The app's commands, as UdpServer builds them, are obeyed by the simulator. */
    @Test
    public void appCommandsReachTheLogger() throws Exception {
        Device d = new Device(1201, "LB-523", 1, "Stary");
        // The logger clock is 900 s off. After the sync frame its reported time must be within 2 s
        // of now.
        d.clockOffset = 900;
        LBData data = LBData.fromBytes(LoggerSimulator.buildLiveFrame(d));
        // Every UdpServer made here is stopped and its socket closed in finally, so it does not
        // hold the socket into later tests.
        UdpServer server = new UdpServer(RuntimeEnvironment.getApplication(), 0, 4);
        try {
            LoggerSimulator sim = new LoggerSimulator();
            byte[] sync = call(server, "createTimeSyncFrame", new Class<?>[]{LBData.class}, data);
            assertEquals(LoggerSimulator.RESEND, sim.apply(d, sync));
            assertEquals(System.currentTimeMillis() / 1000, LBData.fromBytes(LoggerSimulator.buildLiveFrame(d)).baseTime, 2);

            byte[] config = call(server, "createSetAlarmFrame",
                    new Class<?>[]{LBData.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class},
                    data, 20, 80, 300, 700, 0, 2, 2);
            sim.apply(d, config);
            LBData after = LBData.fromBytes(LoggerSimulator.buildLiveFrame(d));
            assertEquals(2f, after.minValues[0], 0.01f);
            assertEquals(8f, after.maxValues[0], 0.01f);
            assertEquals(30f, after.levelLow, 0.01f);
            assertEquals(70f, after.levelHigh, 0.01f);
            assertEquals(2, after.interval);

            sim.apply(d, call(server, "createSetNameFrame", new Class<?>[]{LBData.class, String.class}, data, "Chłodnia 2"));
            assertEquals("Chłodnia 2", LBData.fromBytes(LoggerSimulator.buildLiveFrame(d)).name);
            // the name field holds 32 bytes; a longer name is cut there
            String longName = "Chłodnia na zapleczu przy rampie nr 2";
            sim.apply(d, call(server, "createSetNameFrame", new Class<?>[]{LBData.class, String.class}, data, longName));
            assertEquals(longName.substring(0, 32), d.name);

            assertEquals(LoggerSimulator.PAGES, sim.apply(d, call(server, "createPagesFrame",
                    new Class<?>[]{LBData.class, int.class, int.class}, data, 4, 508)));
            assertArrayEquals(new int[]{4, 508}, sim.lastPageRequest);
            assertEquals(LoggerSimulator.SLEEP, sim.apply(d, call(server, "createSleepFrame", new Class<?>[]{LBData.class}, data)));

            Device e = new Device(3301, "LB-533", 0, "M");
            LBData d533 = LBData.fromBytes(LoggerSimulator.buildLiveFrame(e));
            AlarmConfig c = new AlarmConfig();
            c.step = 5;
            c.samp = 5;
            c.lowLimits = new float[]{-25.5f, -25, 1, 1};
            c.highLimits = new float[]{-15, -15, 6, 6};
            c.alarmDoorTime = new int[]{30, 60};
            c.inputConfigs = 0xFF;
            sim.apply(e, call(server, "createSetAlarmFrame", new Class<?>[]{LBData.class, AlarmConfig.class}, d533, c));
            LBData a533 = LBData.fromBytes(LoggerSimulator.buildLiveFrame(e));
            assertArrayEquals(new float[]{-25.5f, -25, 1, 1}, a533.minValues, 0.01f);
            assertArrayEquals(new float[]{-15, -15, 6, 6}, a533.maxValues, 0.01f);
            // limits[1] is the second door time, 60. The period of 5 matches the config's step and
            // samp, which are both 5.
            assertEquals(60, a533.limits[1]);
            assertEquals(5, a533.period);
            assertTrue(a533.doorFlags[1]);
        } finally {
            server.running = false;
            if (server.socket != null) {
                server.socket.close();
            }
        }
    }

    /**
     * Archive catch-up of an LB-533 with T1 off: its newest stored record (T2) is 21 minutes old, so
     * the pages up to its current one (4) are asked for, wrapping to the end of its memory (pages
     * 2..255). A rename then drops the device's page list while the pages are on the way; the last
     * page still ends the archive.
     */
    @Test
    public void lb533ArchiveCatchUp() throws Exception {
        Device d = new Device(3301, "LB-533", 0, "Mroźnia");
        d.inputConfigs = 0xCE;
        d.fillHistory(nowMinute() - 40, nowMinute());
        LBData live = LBData.fromBytes(LoggerSimulator.buildLiveFrame(d));
        SQLiteDatabase db = new StoreDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int c = 0; c < 4; c++) {
            // Archive tables are named deviceId_1_channel, one per channel. Only channel 1 (T2)
            // gets a row, 21 minutes old.
            db.execSQL("CREATE TABLE IF NOT EXISTS '3301_1_" + c + "' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp))");
        }
        ContentValues row = new ContentValues();
        row.put("timestamp", (nowMinute() - 21) * 60 + LoggerSimulator.EPOCH_2012);
        row.put("deviceId", 3301);
        row.put("value", -185);
        db.insert("'3301_1_1'", null, row);
        // The cache is cleared so that no last timestamp left by an earlier test takes the place
        // of the row just inserted.
        StoreDatabase.lastTimestamps.clear();
        UdpServer server = new UdpServer(RuntimeEnvironment.getApplication(), 0, 4);
        try {
            DatagramPacket packet = new DatagramPacket(new byte[1], 1, InetAddress.getByName(SIM_IP), PORT);
            Method live533 = UdpServer.class.getDeclaredMethod("getArchiveDataFromDevice", LBData.class, DatagramPacket.class);
            live533.setAccessible(true);
            live533.invoke(server, live, packet);
            Field missing = UdpServer.class.getDeclaredField("devicesArchivePagesError");
            missing.setAccessible(true);
            @SuppressWarnings("unchecked")
            SparseArray<SparseArray<LBPage>> pages = (SparseArray<SparseArray<LBPage>>) missing.get(server);
            List<Integer> asked = new ArrayList<>();
            for (int i = 0; i < pages.get(3301).size(); i++) {
                asked.add(pages.get(3301).keyAt(i));
            }
            // SparseArray keeps its keys in ascending order, so the wrapped page 255 comes last.
            assertEquals(Arrays.asList(2, 3, 4, 255), asked);

            pages.remove(3301);     // as the UDP loop does when it renames the logger
            Field first = UdpServer.class.getDeclaredField("firstCorrectData");
            first.setAccessible(true);
            first.set(server, true);
            Method page = UdpServer.class.getDeclaredMethod("validateArchiveData", LBData.class, DatagramPacket.class);
            page.setAccessible(true);
            page.invoke(server, LBData.fromBytes(LoggerSimulator.buildArchivePage(d, 4, true)), packet);
            // The last page ends the archive even though the device's page list has been removed.
            assertTrue(server.isArchiveDataEnded(3301));
        } finally {
            server.running = false;
            if (server.socket != null) {
                server.socket.close();
            }
        }
    }

    // ------------------------------------------------------------------ session in a namespace

    private int count(String table) {
        try {
            Cursor c = new StoreDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                    .rawQuery("SELECT count(*) FROM '" + table + "'", null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs the main looper and hands started service commands to the service until the condition holds.
     * The looper is run every millisecond, as a device's main thread would run it at once: UdpServer posts
     * the archive pages at the front of the queue, and when a page overtakes the logger's first live
     * reading (which makes its tile) the page has no name and is not stored. The condition, a database
     * query, is checked every 100 ms.
     */
    private boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + ms;
        long nextCheck = 0;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            // Robolectric only records started services. Commands for StoreDataService are handed
            // to it here; all others are dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service != null && intent.getComponent() != null
                        && StoreDataService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() >= nextCheck) {
                if (condition.getAsBoolean()) {
                    return true;
                }
                nextCheck = System.currentTimeMillis() + 100;
            }
            // Running the looper every millisecond keeps archive pages from overtaking a logger's
            // first live reading.
            Thread.sleep(1);
        }
        return false;
    }

    @After
    public void tearDown() {
        // Registration is stopped only while the service is active; the simulator is always
        // stopped.
        if (service != null && service.active) {
            service.stopRegistration();
        }
        simulator.stop();
    }

    /**
     * A session with archive catch-up: two loggers (LB-523 with humidity, LB-533) with a clock 10
     * minutes off and 90 minutes of stored records, plus a third logger whose frames have a bad
     * checksum. The time is synchronised, the tiles get their values, the archive pages are fetched
     * and stored, a changed limit reaches the logger, and the bad logger never shows up.
     */
    @Test
    public void sessionWithTwoLoggers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt("moduleType", 0).putString("port", String.valueOf(PORT)).putInt("devicesCount", 4)
                .putString("name", "Sklep").putString("guid_9", "1234").commit();
        NetnsPeer.playServicesMetaData(app);
        // These static maps are shared across tests, so they are emptied and the session starts
        // with no devices or cached timestamps.
        StoreDataService.devices.clear();
        StoreDatabase.lastTimestamps.clear();
        StoreDatabase.removedDevices.clear();

        service = Robolectric.buildService(StoreDataService.class).create().get();
        Intent start = new Intent(app, StoreDataService.class);
        start.putExtra("command", "start");
        start.putExtra("settingManager", SettingManager.load(app));
        start.putExtra("carId", "WX 1234");
        start.putExtra("trackId", "kurs 1");
        service.onStartCommand(start, 0, 1);
        assertNotNull(service.wifiDevice);

        // skew 600 sets the clock ten minutes off, history 90 gives the minutes of stored records,
        // and 1777 is the logger whose frames carry a bad checksum.
        simulator.start(LoggerSimulator.class, HOST_IP, String.valueOf(PORT), "2", "1201:LB-523:1:Chlodnia", "3301:LB-533:0:Mroznia", "1777:LB-523:0:Zepsuty",
                "--skew=600", "--history=90", "--bad-checksum=1777");

        assertTrue("time sync", waitFor(() -> simulator.said("time "), 20000));
        assertTrue("both tiles", waitFor(() -> StoreDataService.devices.get(1201) != null
                && StoreDataService.devices.get(3301) != null, 20000));
        LBData t523 = StoreDataService.devices.get(1201);
        assertEquals(45.5f, t523.level, 0.01f);
        assertTrue(t523.temperatures[0] > 15 && t523.temperatures[0] < 30);
        assertEquals(0f, StoreDataService.devices.get(3301).temperatures[1], 0.01f);
        assertEquals("LB-533", StoreDataService.devices.get(3301).title);

        assertTrue("pages requested", waitFor(() -> simulator.said("sent pages"), 20000));
        // At least 80 of the 90 minutes of history must reach each logger's table 0. Logger 1201
        // must also fill 1201_3_0.
        assertTrue("archive caught up", waitFor(() -> count("1201_1_0") >= 80 && count("3301_1_0") >= 80, 60000));
        assertTrue(count("1201_3_0") >= 80);
        assertTrue("archive ended", waitFor(() -> service.isDeviceConnected(1201) && service.isDeviceConnected(3301), 30000));

        // a limit saved on the sensor screen is pushed, with the logger's interval kept, until the logger reports it
        SensorActivity screen = Robolectric.buildActivity(SensorActivity.class, new Intent(app, SensorActivity.class)
                .putExtra("data", (android.os.Parcelable) t523)).setup().get();
        screen.tempLowField.setText("2");
        screen.tempHighField.setText("8");
        screen.findViewById(R.id.sensor_save).performClick(); // waitFor hands the "new-config" to the service
        // 20 and 80 are the saved limits of 2 and 8, sent in tenths.
        assertTrue("config reached the logger", waitFor(() -> simulator.said("config 1 1 20 80"), 20000));
        // The pending config is gone once the logger reports the new maximum.
        assertTrue("logger reports it", waitFor(() -> service.wifiDevice.alarmConfigs.get(1201) == null
                && StoreDataService.devices.get(1201).maxValues[0] == 8f, 20000));

        assertNull("bad checksum frames are dropped", StoreDataService.devices.get(1777));
        // The simulator did send live frames for 1777, so its absence comes from the dropped
        // checksum.
        assertTrue(simulator.said("sent live 1777"));
    }
}
