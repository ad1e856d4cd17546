/*
 * Tests the LBX upload path at three levels. First, the byte helpers and header writer that
 * SenderBase gives its subclasses, each read back with LbxServerStub.parse. Second,
 * UdpFrameServer's data frame and its replies to single commands, driven on the test thread with
 * no listener thread. Third, whole "send to LBX" sessions started through StoreDataService against
 * LbxServerStub, which NetnsPeer runs. setUp stores one track with a logger's temperature and
 * humidity tables and two GPS points, plus the settings that supply the guid, server address and
 * port. Session results and failure details come from BroadcastHub broadcasts and the temporary
 * AppLog file.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;
import pl.draterel.store_logger.standin.LbxServerStub;
import unnamed.AppLog;
import unnamed.BroadcastHub;
import unnamed.DeviceConfig;
import unnamed.SenderBase;
import unnamed.StoreDatabase;
import unnamed.UdpFrameServer;

/**
 * LBX session: SenderBase's frame building and checksum rules, the TLB data frame
 * read by the LBX server stand-in, and sessions against the stand-in running in its own network
 * namespace: a full command exchange from "send to LBX", and a silent server.
 */
@RunWith(RobolectricTestRunner.class)

public class LbxSessionTest {
    /**
     * The two addresses NetnsPeer is built with; SERVER_IP is also stored as ipLBX in setUp, so a
     * session started from the settings sends to the stub's end.
     */
    static final String HOST_IP = "10.213.2.1";
    static final String SERVER_IP = "10.213.2.2";
    /**
     * Stored as portLBX in setUp and passed to the stub as its argument, so both sides use the
     * same port.
     */
    static final int PORT = 19522;

    private Application app;
    /**
     * Started only by the session tests, but stopped in tearDown after every test.
     */
    private final NetnsPeer server = new NetnsPeer("lbxsrv", HOST_IP, SERVER_IP);
    /**
     * Set only by tests that build the service, so tearDown can shut down a session it still
     * holds.
     */
    private StoreDataService service;
    /**
     * Row id of the track inserted in setUp; the replies and the history command arguments are
     * checked against it.
     */
    private int trackId;
    /**
     * Track start in epoch seconds, one hour before setUp ran; every stored sample and GPS time is
     * an offset from it, so the tests can predict the timestamps in the replies.
     */
    private int start;

    /** Opens SenderBase's helpers to the test. */
    static class Probe extends SenderBase {
        /**
         * Writes a little-endian 16-bit value at start + 2 * slot: start 10 and slot 2 put 0x34 at
         * byte 14 and 0x12 at byte 15.
         */
        int word(byte[] b, int start, int slot, int v) { putWordAt(b, start, slot, v); return 0; }
        /**
         * Same slot arithmetic with four little-endian bytes: start 10 and slot 4 fill bytes 18 to
         * 21, lowest byte first.
         */
        int dword(byte[] b, int start, int slot, int v) { putDwordAt(b, start, slot, v); return 0; }
        /**
         * The plain put helpers return the offset just after what they wrote (one byte at 30 gives
         * 31); putShort and putInt write big-endian, so 0xABCD at 31 puts 0xAB first.
         */
        int b8(byte[] b, int off, int v) { return putByte(b, off, v); }
        int b16(byte[] b, int off, int v) { return putShort(b, off, v); }
        int b32(byte[] b, int off, int v) { return putInt(b, off, v); }
        /**
         * Encodes in cp1250 with a trailing zero byte and returns the offset after that zero: four
         * letters written at 40 end at 45.
         */
        int text(byte[] b, int off, String s) { return putString(b, off, s); }
        /**
         * Stores the frame length big-endian in bytes 2 and 3.
         */
        void length(byte[] b, int v) { putFrameLength(b, v); }
        /**
         * Returns the byte that makes the sum of the first len bytes plus itself zero modulo 256:
         * if those bytes sum to 0x37, the result is 0xC9.
         */
        byte sum(byte[] b, int len) { return checksum(b, len); }
        /**
         * Returns the offset where the body starts; the proxy credentials are written only when
         * proxy is true.
         */
        int header(byte[] b, byte[] t6, byte[] t13, boolean proxy, String type) { return writeHeader(b, t6, t13, proxy, type); }
    }

    /** The app's log (AppLog) of this test, for failure messages. */
    private String appLog() {
        try {
            return new String(java.nio.file.Files.readAllBytes(AppLog.logFile.toPath()));
        } catch (Exception e) {
            // A failed read gives empty text, so the assertion that asked for the log still
            // reports its own message.
            return "";
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppLog.timeFormat = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
        // A fresh temporary file for each test, which appLog reads back.
        AppLog.logFile = java.io.File.createTempFile("lbx", ".log");
        // The settings are committed before SettingManager.load reads them; guid_9 gives the guid
        // 1234 that every frame must carry, and ipLBX and portLBX point at the stub.
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt("moduleType", 0).putString("name", "Sklep").putString("guid_9", "1234")
                .putString("ipLBX", SERVER_IP).putString("portLBX", String.valueOf(PORT)).commit();
        // The service keeps a static settings copy, so it is reloaded after the preferences
        // change.
        StoreDataService.settings = SettingManager.load(app);
        // devices is static and would otherwise still hold readings from an earlier test.
        StoreDataService.devices.clear();
        NetnsPeer.playServicesMetaData(app);

        // one stored track with one LB-523 humidity logger, samples and two GPS points
        int now = (int) (System.currentTimeMillis() / 1000);
        // One hour back, so every sample (the last at start + 2760) and both GPS points fall
        // before now.
        start = now - 3600;
        SQLiteDatabase db = new StoreDatabase(app).getWritableDatabase();
        ContentValues track = new ContentValues();
        track.put("userCarId", "WX 1234");
        track.put("userTrackId", "kurs 7");
        track.put("timestampStart", start);
        track.put("timestamp", now);
        // timestampEnd equal to timestampStart marks the track as still open.
        track.put("timestampEnd", start);
        // Read back from slot32(88) of the data frame.
        track.put("gpsDistance", 1500);
        // insert returns the row id, which then appears as the track id in the frame and every
        // reply.
        trackId = (int) db.insert("track", null, track);
        DeviceConfig device = new DeviceConfig();
        device.deviceId = 1201;
        device.name = "Chlodnia";
        device.deviceType = 1;
        // These limits appear in the 0x86 reply as limits=2.0..8.0.
        device.alarmTemperatureLow[0] = 2;
        device.alarmTemperatureHigh[0] = 8;
        device.alarmHumidityLow = 30;
        device.alarmHumidityHigh = 70;
        new StoreDatabase(app).saveTrackDevice(trackId, device);
        // The _1_0 table gets temperatures 40..49 in tenths of a degree (the 0x83 reply shows 40
        // as 4.0), and the _3_0 table gets humidity values 550..559.
        for (String table : new String[]{"1201_1_0", "1201_3_0"}) {
            db.execSQL("CREATE TABLE IF NOT EXISTS '" + table + "' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp))");
            for (int i = 0; i < 10; i++) {
                ContentValues v = new ContentValues();
                // One sample every 300 s from start + 60; the first one is the one the 0x83 reply
                // lists first.
                v.put("timestamp", start + 60 + i * 300);
                v.put("deviceId", 1201);
                v.put("value", table.endsWith("_1_0") ? 40 + i : 550 + i);
                v.put("step", 5);
                db.insert("'" + table + "'", null, v);
            }
        }
        for (int i = 0; i < 2; i++) {
            ContentValues g = new ContentValues();
            g.put("trackId", trackId);
            // Two points ten minutes apart, at latitude 52.25 and 52.26; the first is the point
            // the 0x8b reply shows.
            g.put("lat", 52.25 + i / 100.0);
            g.put("lng", 21.0);
            g.put("timestamp", start + 120 + i * 600);
            db.insert("gpsTrack", null, g);
        }
        db.close();
    }

    @After
    public void tearDown() {
        // Only a session the test left running is shut down here; sessions that ended on their own
        // have already cleared lbxSession.
        if (service != null && service.lbxSession != null) {
            service.lbxSession.shutdown();
            service.lbxSession = null;
        }
        server.stop();
    }

    private static LBData reading() {
        // The data frame encodes this reading as 45 and 550, and the first channel's low alarm as
        // bit 0 of slot 0.
        LBData data = new LBData();
        data.deviceId = 1201;
        data.title = "LB-523";
        data.name = "Chlodnia";
        data.mode = 1;
        data.temperatures[0] = 4.5f;
        data.level = 55f;
        data.lowAlerts[0] = true;
        return data;
    }

    @Test
    public void senderBaseHelpers() {
        Probe p = new Probe();
        byte[] b = new byte[64];
        p.word(b, 10, 2, 0x1234);
        assertEquals(0x34, b[14] & 0xFF);
        assertEquals(0x12, b[15] & 0xFF);
        p.dword(b, 10, 4, 0x11223344);
        assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11}, java.util.Arrays.copyOfRange(b, 18, 22));
        assertEquals(31, p.b8(b, 30, 7));
        assertEquals(33, p.b16(b, 31, 0xABCD));
        assertEquals((byte) 0xAB, b[31]);
        assertEquals(37, p.b32(b, 33, 0x01020304));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOfRange(b, 33, 37));
        int end = p.text(b, 40, "Łódź");
        assertEquals(45, end);
        assertEquals((byte) 0xA3, b[40]);   // Ł in cp1250
        assertEquals(0, b[44]);
        // 0x0203 lands as 2 and then 3, so the length is big-endian at offset 2.
        p.length(b, 0x0203);
        assertEquals(2, b[2]);
        assertEquals(3, b[3]);
        // The checksum goes into the last byte, after which the signed-byte sum of all 64 bytes
        // must be 0 modulo 256.
        b[63] = p.sum(b, 63);
        int sum = 0;
        for (byte x : b) {
            sum += x;
        }
        assertEquals(0, sum & 0xFF);

        // the header: TLB type, app version and date, guid, echoed tags 6 and 13, proxy credentials
        p.guid = 1234;
        p.proxyLogin = "jan";
        p.proxyPassword = "tajne";
        byte[] h = new byte[128];
        int off = p.header(h, new byte[]{9, 8, 7, 6}, new byte[]{5, 4}, true, "TLB");
        // One body byte at off and one checksum byte after it give length off + 2; the length must
        // be written before the checksum, because the checksum covers bytes 2 and 3.
        h[off] = 42;
        int len = off + 2;
        p.length(h, len);
        h[len - 1] = p.sum(h, len - 1);
        LbxServerStub.Frame f = LbxServerStub.parse(h, len);
        assertNotNull(f);
        // The first byte and the command byte of a TLB frame, as parse reports them.
        assertEquals(0x81, f.first);
        assertEquals(0x07, f.command);
        assertEquals("TLB", f.type);
        assertEquals(1234, f.guid);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, f.tag6);
        assertArrayEquals(new byte[]{5, 4}, f.tag13);
        assertEquals("jan:tajne", f.proxy);
        // The stub finds the body exactly where writeHeader said it starts.
        assertEquals(off, f.body);
        assertEquals(42, f.bytes[f.body]);

        // a broken sum is refused by the server
        h[5]++;
        assertNull(LbxServerStub.parse(h, len));
    }

    @Test
    public void dataFrameCarriesTheReadings() {
        SettingManager settings = SettingManager.load(app);
        settings.lbxPort = "0";     // no thread: only the frame is built
        // queryTracks(null) lists the stored tracks; setUp stored only one.
        LBTrack track = new StoreDatabase(app).queryTracks(null).get(0);
        UdpFrameServer frameServer = new UdpFrameServer(app, track, null, null, settings);
        frameServer.setFastMode(true);
        // Only logger 1201, which setUp saved for this track.
        ArrayList<DeviceConfig> devices = new StoreDatabase(app).listTrackDevices(track.id);
        HashMap<Integer, LBData> data = new HashMap<>();
        data.put(1201, reading());

        // The returned array is exactly one frame long, which is why its own length can be handed
        // to parse.
        byte[] frame = frameServer.buildDataFrame(new byte[2048], devices, data, null, null);
        LbxServerStub.Frame f = LbxServerStub.parse(frame, frame.length);
        assertNotNull("length and checksum", f);
        assertEquals("TLB", f.type);
        assertEquals(1234, f.guid);
        // The body is 933 bytes for one logger with 20 samples and 2 GPS points.
        assertEquals(f.body + 933, frame.length);
        assertEquals(1, f.slot(0) & 1);            // low alarm of the first logger
        assertEquals(45, f.slot(16));              // 4.5 °C
        assertEquals(550, f.slot(17));             // 55.0 %
        assertEquals(15, f.slot(76));              // fast mode interval
        // slot32 values are seconds since LbxServerStub.EPOCH_2015; the 2 s tolerance covers the
        // time between building the frame and this check.
        assertEquals(System.currentTimeMillis() / 1000 - LbxServerStub.EPOCH_2015, f.slot32(77), 2);
        assertEquals(track.id, f.slot32(80));
        assertEquals(1500, f.slot32(88));
        // 10 temperature and 10 humidity samples, then the two GPS points
        assertEquals(22, f.slot(90));
        assertEquals(0, f.slot(92));               // channel of the first sample
        // 49 and, at slot 96, 559 are the values inserted for i = 9 at start + 2760.
        assertEquals(49, f.slot(93));              // newest temperature sample
        assertEquals(1, f.slot(95));
        assertEquals(559, f.slot(96));
        // Building the frame marks the reading as being sent.
        assertTrue(data.get(1201).sending);
    }

    /** Sends one server command to the frame server's socket, lets it answer and returns the reply. */
    private static LbxServerStub.Frame ask(UdpFrameServer frameServer, DatagramSocket lbx, int cmd, byte[] args) throws Exception {
        byte[] c = LbxServerStub.command(cmd, null, null, args);
        // Sent from the test socket to the frame server's own socket, both on loopback.
        lbx.send(new DatagramPacket(c, c.length, InetAddress.getLoopbackAddress(), frameServer.socket.getLocalPort()));
        // With lbxPort 0 no listener thread runs, so a ListenerThread's getData is called on the
        // test thread; it reads this one packet into the frame server's buffer and answers it.
        frameServer.new ListenerThread().getData(new DatagramPacket(frameServer.buf, frameServer.buf.length));
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
        // The reply goes to frameServer.port, which the caller set to this socket; the caller's 5
        // s timeout turns a missing reply into an exception.
        lbx.receive(reply);
        return LbxServerStub.parse(reply.getData(), reply.getLength());
    }

    /**
     * A door logger joins the track, and the track has 70 GPS points: the config reply keeps four
     * limit shorts for each of its 30 logger slots, the door input's history is read from the door
     * table, and the GPS reply announces the 65 points that it carries.
     */
    @Test
    public void doorLoggerAndLongGpsTrack() throws Exception {
        DeviceConfig door = new DeviceConfig();
        door.deviceId = 1202;
        door.name = "Drzwi";
        door.deviceType = 2;
        // A second device on the same track, so the frame server now lists two.
        new StoreDatabase(app).saveTrackDevice(trackId, door);
        SQLiteDatabase db = new StoreDatabase(app).getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS '1202_10_0' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp))");
        for (int i = 0; i < 70; i++) {
            ContentValues g = new ContentValues();
            g.put("trackId", trackId);
            g.put("lat", 52.0);
            g.put("lng", 21.0);
            // 70 GPS points 10 s apart from start + 1000, on top of the 2 from setUp: 72 in all.
            g.put("timestamp", start + 1000 + i * 10);
            db.insert("gpsTrack", null, g);
            ContentValues v = new ContentValues();
            // Door samples every 30 s from start + 60 with values 0, 10, 0, 10 and so on; the
            // second one, at start + 90, has value 10.
            v.put("timestamp", start + 60 + i * 30);
            v.put("value", i % 2 * 10);
            db.insert("'1202_10_0'", null, v);
        }
        db.close();
        service = Robolectric.buildService(StoreDataService.class).create().get();
        SettingManager settings = SettingManager.load(app);
        settings.lbxPort = "0";     // no thread: the test hands the commands in
        UdpFrameServer frameServer = new UdpFrameServer(app, new StoreDatabase(app).queryTracks(null).get(0), service, service, settings);
        try (DatagramSocket lbx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            lbx.setSoTimeout(5000);
            // The test fills in the socket, address, port, devices and tracks itself, so the
            // commands can be answered without a thread.
            frameServer.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            frameServer.serverAddress = InetAddress.getLoopbackAddress();
            frameServer.port = lbx.getLocalPort();
            frameServer.devices = new StoreDatabase(app).listTrackDevices(trackId);
            frameServer.tracks = new StoreDatabase(app).queryTracks(null);
            assertEquals(2, frameServer.devices.size());

            LbxServerStub.Frame config = ask(frameServer, lbx, 0x86, new byte[0]);
            // The body is 30 bytes, 30 × 4 bytes, 15 shorts and 30 × 8 limit bytes, followed by
            // the checksum byte.
            assertEquals(config.body + 30 + 30 * 4 + 15 * 2 + 30 * 8 + 1, config.bytes.length);

            // The door's input number depends on whether listTrackDevices returns it first (1) or
            // second (3).
            int doorInput = frameServer.devices.get(0).deviceId == 1202 ? 1 : 3;
            byte[] a83 = new byte[13];
            // Track id in the first four bytes, input number in byte 4, and the rest zero.
            System.arraycopy(LbxServerStub.ints(trackId), 0, a83, 0, 4);
            a83[4] = (byte) doorInput;
            LbxServerStub.Frame history = ask(frameServer, lbx, 0x83, a83);
            // A count byte is followed by 6-byte entries, each a 4-byte time since EPOCH_2015 and
            // a 2-byte value, both big-endian; the second entry starts at body + 7 and holds start
            // + 90 and 10.
            assertEquals(70, history.u8(history.body));
            assertEquals(start + 90 - LbxServerStub.EPOCH_2015, history.i32be(history.body + 7));
            assertEquals(10, history.u16be(history.body + 11));

            // The track id with two zero ints as arguments.
            LbxServerStub.Frame gps = ask(frameServer, lbx, 0x8B, LbxServerStub.ints(trackId, 0, 0));
            // Of the 72 stored points the reply carries 65, at 12 bytes each, plus a count byte
            // and a checksum byte.
            assertEquals(65, gps.u8(gps.body));
            assertEquals(gps.body + 1 + 65 * 12 + 1, gps.bytes.length);
        } finally {
            // The test opened this socket itself, so it closes it here.
            if (frameServer.socket != null) {
                frameServer.socket.close();
            }
        }
    }

    /** A server name that can't be resolved (no network): the sender tries it again twice a second, not in a busy loop. */
    @Test
    public void unresolvedServerNameIsRetriedCalmly() throws Exception {
        SettingManager settings = SettingManager.load(app);
        // The reserved .invalid top-level domain never resolves, so every lookup fails.
        settings.lbxIp = "lbx.invalid";
        // A one-element array, so the anonymous stream can count into it.
        int[] tries = {0};
        StringBuilder line = new StringBuilder();
        java.io.PrintStream stderr = System.err;
        // The failed lookups are counted from System.err: characters build up into a line until a
        // newline, and lines that name UnknownHostException add a try.
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                if (line.indexOf("UnknownHostException") >= 0) {
                    tries[0]++;
                }
                line.setLength(0);
            }
        }, true));
        // lbxPort is left as loaded rather than 0, so the sender thread runs and starts looking up
        // the name.
        UdpFrameServer frameServer = new UdpFrameServer(app, null, null, null, settings);
        try {
            // The first lookup waits for the resolver; the tries are counted from its failure on.
            assertTrue(waitFor(() -> tries[0] > 0, 30000));
            // Counting restarts after the first failure; two lookups a second give about four in 2
            // s, and up to six are allowed.
            tries[0] = 0;
            Thread.sleep(2000);
        } finally {
            // running false ends the sender's loop, and stderr is restored even when the wait
            // fails.
            frameServer.running = false;
            System.setErr(stderr);
        }
        // The name was never resolved.
        assertNull(frameServer.serverAddress);
        assertTrue("tries: " + tries[0], tries[0] <= 6);
    }

    private boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper delivers the posted broadcasts, so the tests' receivers run
            // between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Polls every 100 ms until ms have passed; a false result lets the caller's assert
            // carry the failure message.
            Thread.sleep(100);
        }
        return false;
    }

    /** "Send to LBX": the server's requests are answered from the database and 0x85 ends the exchange. */
    @Test
    public void sendToLbxAnswersTheServer() throws Exception {
        // The stub listens on PORT at SERVER_IP; the 1.5 s pause gives it time to come up before
        // the session sends.
        server.start(LbxServerStub.class, String.valueOf(PORT));
        Thread.sleep(1500);
        List<Intent> lbx = Collections.synchronizedList(new ArrayList<>());
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lbx.add(intent);
            }
        }, new IntentFilter("event-lbx"));
        service = Robolectric.buildService(StoreDataService.class).create().get();
        Intent send = new Intent(app, StoreDataService.class);
        send.putExtra("command", "sendToLBX");
        // The sendToLBX command creates lbxSession at once, before any exchange.
        service.onStartCommand(send, 0, 1);
        assertNotNull(service.lbxSession);
        // The reading goes into both the service's static map and the session's own dataMap, so
        // the data frame carries 4.5/550.
        service.devices.put(1201, reading());
        ((UdpFrameServer) service.lbxSession).dataMap.put(1201, reading());

        // An event-lbx broadcast ends the wait; on timeout, the stub's dump and the app log form
        // the failure message.
        assertTrue(server.dump() + "\n" + appLog(), waitFor(() -> !lbx.isEmpty(), 40000));
        // A null error extra means the track was uploaded; the ended session has cleared
        // lbxSession, while lbxConnected stays true.
        assertNull("uploaded", lbx.get(0).getStringExtra("error"));
        assertTrue(service.lbxConnected);
        assertNull(service.lbxSession);

        // Each check names a reply command and the database values it must carry: track id, track
        // and car names, device ids, sample and GPS lists.
        assertTrue(server.said("DATA type=TLB guid=1234"));
        assertTrue(server.said("values=4.5/550"));
        assertTrue(server.line("REPLY 0x81").contains("track=" + trackId + " name=kurs 7 car=WX 1234"));
        assertTrue(server.line("REPLY 0x81").contains("ids=1201,0"));
        assertTrue(server.said("REPLY 0x82 names=Chlodnia;"));
        // The first temperature sample: time start + 60, with the stored value 40 shown as 4.0.
        assertTrue(server.line("REPLY 0x83").contains("samples=10 [" + (start + 60) + " 4.0]"));
        assertTrue(server.said("REPLY 0x84 text=Chlodnia"));
        assertTrue(server.line("REPLY 0x86").contains("ids=1201,0 limits=2.0..8.0"));
        assertTrue(server.said("REPLY 0x87 text=Sklep"));
        assertTrue(server.said("REPLY 0x89 text=kurs 7"));
        assertTrue(server.said("REPLY 0x8a text=WX 1234"));
        // The first GPS point stored in setUp.
        assertTrue(server.line("REPLY 0x8b").contains("gps=2 [" + (start + 120) + " 52.25 21.0]"));
    }

    /** No server configured: "send to LBX" reports the failure at once. */
    @Test
    public void sendToLbxWithoutServerFails() {
        // An empty ipLBX leaves no server to send to.
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putString("ipLBX", "").commit();
        List<Intent> lbx = new ArrayList<>();
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lbx.add(intent);
            }
        }, new IntentFilter("event-lbx"));
        service = Robolectric.buildService(StoreDataService.class).create().get();
        Intent send = new Intent(app, StoreDataService.class);
        send.putExtra("command", "sendToLBX");
        service.onStartCommand(send, 0, 1);
        // No session starts, so idling once delivers the failure broadcast and no wait is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.lbxSession);
        // The same error value the silent-server test expects when a session fails.
        assertEquals("1", lbx.get(0).getStringExtra("error"));
    }

    /**
     * A server that never answers, reached through "send to LBX" (fast mode): after the first
     * receive timeout lbx_status goes off, and the fourth timeout ends the session with an
     * "event-lbx" error (the reports screen then says "not uploaded").
     */
    @Test
    public void silentServerTurnsStatusOffAndFails() throws Exception {
        // With --silent the stub takes in frames but never answers.
        server.start(LbxServerStub.class, String.valueOf(PORT), "--silent");
        Thread.sleep(1500);
        List<Boolean> status = Collections.synchronizedList(new ArrayList<>());
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing lbxConnected extra reads as true, so only an explicit false passes the
                // check below.
                if ("lbx_status".equals(intent.getStringExtra("command"))) {
                    status.add(intent.getBooleanExtra("lbxConnected", true));
                }
            }
        }, new IntentFilter("event-data"));
        List<Intent> lbx = Collections.synchronizedList(new ArrayList<>());
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lbx.add(intent);
            }
        }, new IntentFilter("event-lbx"));
        service = Robolectric.buildService(StoreDataService.class).create().get();
        // Preset to true, so the switch to false can be seen.
        service.lbxConnected = true;
        Intent send = new Intent(app, StoreDataService.class);
        send.putExtra("command", "sendToLBX");
        service.onStartCommand(send, 0, 1);
        assertNotNull(service.lbxSession);
        assertTrue(service.lbxSession.fastMode);

        // Proves that the session reached the stub with at least one TLB data frame.
        assertTrue(server.dump(), waitFor(() -> server.said("DATA type=TLB"), 10000));
        // Up to 25 s for the first receive timeout to broadcast the status.
        assertTrue(waitFor(() -> !status.isEmpty(), 25000));
        assertFalse(status.get(0));
        assertFalse(service.lbxConnected);
        // Up to 90 s for the timeouts to end the session.
        assertTrue(appLog(), waitFor(() -> !lbx.isEmpty(), 90000));
        assertEquals("1", lbx.get(0).getStringExtra("error"));
        assertNull(service.lbxSession);
    }
}
