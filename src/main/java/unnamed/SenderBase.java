/*
 * Runs a UDP client that pushes logger readings to a configured server and then answers the
 * server's follow-up commands. When a host and port are set, the constructor starts a
 * UDPServerThread. Other threads feed readings in through setNewData, keyed by device id. The
 * thread opens an exchange with an actual-data frame whenever a reading is neither sent nor being
 * sent, or when the cycle interval has passed. Each frame received after that is checked for
 * length and checksum and dispatched on its command byte to a builder that writes the reply into
 * the shared 1024-byte buffer and copies out the used part. An exchange ends on a sleep command,
 * an error or a receive timeout, and release stops the loop.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;

public class SenderBase {
    private StoreDataService storeDataService;

    private Context context;
    /**
     * The constructor sets exactly one of ipAddress and urlAddress. An IP literal goes to
     * ipAddress and is resolved once; any other text goes to urlAddress and is looked up again
     * every five minutes.
     */
    private String ipAddress;
    private String urlAddress;
    /**
     * Serves both as the server's port and as the local port the socket binds to.
     */
    private int port;
    /**
     * Opened lazily by sendData or anew at the start of each data exchange; the sleep, error and
     * release paths close it and set it to null.
     */
    private DatagramSocket serverSocket;
    /**
     * Stays null until the first successful lookup; the loop does not reach its sending part while
     * the lookup fails.
     */
    private InetAddress inetAddress;
    private String ssid;
    public String proxyLogin;
    public String proxyPassword;
    private String deviceName;

    /**
     * True from the frame that opens an exchange until a sleep, an error or a timeout ends it.
     * While it is true the loop only receives and starts no other exchange.
     */
    private boolean isSending;
    private boolean blockSending;
    /**
     * Milliseconds of the last received reply. A wake-up frame goes out once intervalSeconds have
     * passed since then, and 0 makes the next pass send one at once; its initial 0 gives an
     * immediate first contact.
     */
    private long lastTimestamp;
    /**
     * Also sent to the server as the cycle time in word 108 of the actual-data frame.
     */
    public int intervalSeconds = 60;
    /**
     * Written as the 4-byte big-endian device id into every frame header.
     */
    public int guid = 0;

    /**
     * Reloaded from the database for the current track before each actual-data frame. The
     * metadata, data, config and sensor-name replies of that exchange read these same lists.
     */
    private ArrayList<DeviceConfig> devices;
    private ArrayList<DataSeries> reports;
    /**
     * Latest reading per device id. The add, remove and new-data scan lock the map itself, because
     * callers and the UDP thread both use it.
     */
    private HashMap<Integer, LBData> values = new HashMap<>();
    private Location location;
    /**
     * Null makes the device and report lookups use track id 0.
     */
    private LBTrack track;
    public boolean fastMode;

    private boolean isBLE;
    public int timeoutCount = 0;
    /**
     * Takes effect with the lists loaded at the start of the next exchange.
     */
    public void setTrack(LBTrack track) {
        this.track = track;
    }

    public SenderBase() {
    }

    /**
     * Integer.parseInt throws NumberFormatException on a guid or LBX port that is not numeric, so
     * both settings must hold numbers. The UDP thread starts only with a non-null LBX host and a
     * positive port; otherwise no thread is started.
     */
    public SenderBase(Context context, StoreDataService storeDataService, Callback callback, SettingManager settingManager) {
        this.context = context;
        this.storeDataService = storeDataService;
        this.callback = callback;
        this.ssid = settingManager.ssid;
        this.proxyLogin = settingManager.proxyLogin;
        this.proxyPassword = settingManager.proxyPassword;
        this.guid = Integer.parseInt(settingManager.guid);
        this.deviceName = settingManager.name;

        String ipLBX = settingManager.lbxIp;
        int portLBX = Integer.parseInt(settingManager.lbxPort);
        if (ipLBX != null && portLBX > 0) {
            this.port = portLBX;
            // A dotted IPv4 address matches and is used as is; a host name or a URL does not match
            // and goes to urlAddress.
            if (Patterns.IP_ADDRESS.matcher(ipLBX).matches()) {
                this.ipAddress = ipLBX;
            } else {
                this.urlAddress = ipLBX;
            }
            // The new thread reads ipAddress, urlAddress and port, so it is started only after
            // they are set.
            new UDPServerThread().start();
        }
        this.isBLE = settingManager.moduleType == 1;
    }

    private static void logE(String message) {
        AppLog.write("[" + SenderBase.class.getSimpleName() + "]" + message);
    }

    /**
     * The new name is what the next device-name command returns.
     */
    public void updateDeviceName(String name) {
        deviceName = name;
    }

    public void setNewData(LBData data) {
        synchronized (values) {
            values.put(data.deviceId, data);
        }
    }

    /**
     * A null argument is ignored. Removal goes by device id, so whatever reading is stored for
     * that device is dropped, not only this object.
     */
    public void removeData(LBData data) {
        if (data != null) {
            synchronized (values) {
                values.remove(data.deviceId);
            }
        }
    }

    public void setNewLocation(Location location) {
        this.location = location;
    }

    /**
     * Manual mode shortens the wake-up cycle from 60 s to 15 s. Zeroing lastTimestamp makes the
     * next loop pass send a frame at once instead of waiting out the old interval.
     */
    public void setFastMode(boolean isManual) {
        this.fastMode = isManual;
        if (isManual) {
            intervalSeconds = 15;
        } else {
            intervalSeconds = 60;
        }
        lastTimestamp = 0;
    }
    private long timestampLastConnection = 0;
    private boolean isConnected = false;

    /**
     * Every method defaults to a no-op, so implementers override only what they need.
     * statusLBXServer and serverSleep are called on the UDP thread, and serverReleased on
     * whichever thread calls release.
     */
    public interface Callback {
        default void serverReleased() {}
        default void serverSleep() {}
        default void serverStartEnding() {}
        default void serverEnded() {}
        default void serverManualSendError() {}
        default void statusLBXServer(boolean isConnected, long timestampLastConnection) {}
    }
    public Callback callback;

    /**
     * While isEnding is true, each receive timeout counts one trial. The first two reset
     * lastTimestamp so the next pass retries at once, and the third calls release.
     */
    private boolean isEnding = false;
    private int endingTrialCount = 0;

    /**
     * LinkedHashMap calls removeEldestEntry after each insert. Returning true once size exceeds
     * maxSize drops the oldest insertion, so with maxSize 1, putting key B after key A leaves only
     * B.
     */
    public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> { // to keep cached data in memory
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) { this.maxSize = maxSize; }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > maxSize; }
    }

    /**
     * Returns the first report in list order whose id is at least reportID. Example: with reports
     * 3, 7 and 9 in that order, a request for 5 yields report 7, and a request for 10 yields null,
     * which makes the metadata reply an end frame.
     */
    private DataSeries getLastReport(int reportID) {
        for (int i = 0; i < reports.size(); i++) {
            DataSeries report = reports.get(i);
            if (report.id >= reportID) {
                return report;
            }
        }
        return null;
    }

    /**
     * Exact id match for data requests; null means responseCommandData sends no reply.
     */
    private DataSeries getReport(int reportID) {
        for (int i = 0; i < reports.size(); i++) {
            DataSeries report = reports.get(i);
            if (report.id == reportID) {
                return report;
            }
        }
        return null;
    }

    /**
     * Negates the byte sum, so the sum of all bytes including the checksum is 0 modulo 256, which
     * is what checkSum tests. Example: 0x10 and 0x20 sum to 0x30, the checksum is 0xD0, and 0x30 +
     * 0xD0 = 0x100.
     */
    protected byte checksum(byte[] values, int len) {
        byte sum = 0x00;
        for (int i = 0; i < len; i++) {
            sum += values[i];
        }
        sum = (byte)(0 - sum);
        return sum;
    }

    /**
     * number is a word index, not a byte offset: word 18 goes to bytes start+36 and start+37, low
     * byte first.
     */
    protected void putWordAt(byte[] data, int start, int number, int value) {
        data[start + number * 2 ] = (byte)(value & 0xFF);
        data[start + number * 2 + 1 ] = (byte)((value >> 8) & 0xFF);
    }

    /**
     * Stores a 32-bit value as two little-endian words at indexes number and number+1, lower word
     * first; word 109 thus covers bytes start+218 to start+221.
     */
    protected void putDwordAt(byte[] data, int start, int number, int value) {
        data[start + number * 2 ] = (byte)(value & 0xFF);
        data[start + number * 2 + 1 ] = (byte)((value >> 8) & 0xFF);
        data[start + (number + 1) * 2 ] = (byte)((value >> 16) & 0xFF);
        data[start + (number + 1) * 2 + 1 ] = (byte)((value >> 24) & 0xFF);
    }

    /**
     * Writes the text in cp1250 followed by a 0 terminator and returns the offset after the
     * terminator: "AB" at offset 50 fills 50 to 52 and returns 53. The caller must leave room for
     * the encoded bytes plus one.
     */
    protected int putString(byte[] data, int start, String value) {
        int currentOffset = start;
        try {
            byte[] bytes = value.getBytes("cp1250");
            for (int i = 0; i < bytes.length; i++) {
                data[currentOffset++] =(byte)(bytes[i] & 0xFF);
            }
            data[currentOffset++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return currentOffset;
    }

    protected int putByte(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }

    /**
     * Big-endian, unlike putWordAt: 0x1234 becomes 0x12, 0x34. The header, metadata, report and
     * config parts use the big-endian writers, while the actual-data block uses the little-endian
     * word writers.
     */
    protected int putShort(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }
    /**
     * Little-endian counterpart of putShort that also advances the offset by two.
     */
    protected int add2bValue2(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 0) & 0xFF);
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        return currentOffset;
    }

    /**
     * Big-endian; returns start + 4.
     */
    protected int putInt(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 24) & 0xFF);
        data[currentOffset++] = (byte)((value >> 16) & 0xFF);
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }

    /**
     * Fills the two length bytes that writeHeader leaves at 0, high byte first. Callers pass the
     * end of the body plus one for the checksum: a body ending at offset 120 gives length 121, the
     * checksum lands at index 120 and the copied frame is 121 bytes.
     */
    protected void putFrameLength(byte[] data, int value) {
        data[2] = (byte)((value >> 8) & 0xFF);
        data[3] = (byte)(value & 0xFF);
    }

    /**
     * Adds signed bytes into an int. The low 8 bits equal those of an unsigned sum, so a frame
     * closed by checksum gives 0 here.
     */
    protected static boolean checkSum(byte[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return (sum & 0xFF) == 0;
    }

    /**
     * Builds the common frame start and returns the offset just after its 0 end marker. Two
     * command bytes and the length placeholder are followed by tag, length and data entries; tag
     * 15 entries carry a subtype byte first (5 frame type, 16 version and date, 8 device id, then
     * 20). Tags 6, 13, 12 and optionally 10 follow. With the 4-byte tag 6, no tag 13 and no proxy
     * the header is 43 bytes; a 2-byte tag 13 makes it 47.
     */
    protected int writeHeader(byte[] data, byte[] tag6Value, byte[] tag13Value, boolean addProxy, String type) {
        int currentOffset = 0;
        // header
        data[currentOffset++] = (byte)(0x81 & 0xFF);
        data[currentOffset++] = 7;
        // length placeholder, set later by addLength
        data[currentOffset++] = 0;
        data[currentOffset++] = 0;
        // frame type
        data[currentOffset++] = 15;
        // The length counts the subtype byte plus the characters, which is 3 for "SL"; each
        // character is cut to its low 8 bits.
        data[currentOffset++] = (byte)(type.length() + 1 & 0xFF);
        data[currentOffset++] = 5;
        for (int i = 0; i < type.length(); i++) {
            data[currentOffset++] = (byte)(type.charAt(i) & 0xFF);
        }
        // application version and current date
        data[currentOffset++] = 15;
        // Length 9: subtype 16, three version bytes, a 0, two year bytes, the month and the day.
        data[currentOffset++] = 9;
        data[currentOffset++] = 16;
        data[currentOffset++] = (byte)(StoreLoggerApplication.AppVersion[0] & 0xFF);
        data[currentOffset++] = (byte)(StoreLoggerApplication.AppVersion[1] & 0xFF);
        data[currentOffset++] = (byte)(StoreLoggerApplication.AppVersion[2] & 0xFF);
        data[currentOffset++] = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1; the year goes out big-endian in two bytes.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        data[currentOffset++] = (byte)((year >> 8) & 0xFF);
        data[currentOffset++] = (byte)(year & 0xFF);
        data[currentOffset++] = (byte)(month & 0xFF);
        data[currentOffset++] = (byte)(day & 0xFF);
        // device id
        data[currentOffset++] = 15;
        data[currentOffset++] = 5; // data length
        data[currentOffset++] = 8; // data type
        currentOffset = putInt(data, currentOffset, guid);
        data[currentOffset++] = 15;
        data[currentOffset++] = 3;
        data[currentOffset++] = 20;
        data[currentOffset++] = 0;
        data[currentOffset++] = 1;
        // tag 6 -- received value or 4 random bytes
        data[currentOffset++] = 6;
        // A value taken from the server's frame is echoed unchanged. nextInt(255) yields 0 to 254,
        // so 0xFF never appears in a random byte.
        if (tag6Value != null && tag6Value.length != 0) {
            data[currentOffset++] = (byte) (tag6Value.length & 0xFF);  // data length
            for (int i = 0; i < tag6Value.length; i++) {
                data[currentOffset++] = tag6Value[i];
            }
        } else {
            Random generator = new Random();
            data[currentOffset++] = 4;  // data length
            data[currentOffset++] = (byte)(generator.nextInt(255) & 0xFF);
            data[currentOffset++] = (byte)(generator.nextInt(255) & 0xFF);
            data[currentOffset++] = (byte)(generator.nextInt(255) & 0xFF);
            data[currentOffset++] = (byte)(generator.nextInt(255) & 0xFF);
        }
        // tag 13 -- only when received
        if (tag13Value != null && tag13Value.length > 0) {
            data[currentOffset++] = 13;
            data[currentOffset++] = (byte) (tag13Value.length & 0xFF);
            for (int i = 0; i < tag13Value.length; i++) {
                data[currentOffset++] = tag13Value[i];
            }
        }
        data[currentOffset++] = 12; // tag 12
        data[currentOffset++] = 2;
        data[currentOffset++] = 0;
        data[currentOffset++] = 1;
        if (addProxy) { // pass plain login and password
            String proxy = proxyLogin + ":" + proxyPassword;
            data[currentOffset++] = 10; // tag 10
            // The length byte counts the two bytes 2, 2 plus the characters, so login:password
            // must stay at 253 characters or fewer to fit one byte; each character is cut to 8
            // bits.
            data[currentOffset++] = (byte)(proxy.length() + 2 & 0xFF);
            data[currentOffset++] = 2;
            data[currentOffset++] = 2;
            for (int i = 0; i < proxy.length(); i++) {
                data[currentOffset++] = (byte)(proxy.charAt(i) & 0xFF);
            }
        }
        data[currentOffset++] = 0;  // tlv end
        return currentOffset;
    }

    /**
     * Builds the frame that opens an exchange. After the header comes a body of 385 little-endian
     * words (770 bytes) addressed by word index. Words 0-11 hold alarm bits, 12-17 error bits and
     * 18-107 current values. Words 108-113 hold the cycle time, the clock and the ids, word 114
     * the sample count, and 115-384 up to 90 sample triples. Each device takes six input slots
     * throughout, so the value area holds 15 devices of six words.
     */
    private byte[] createFrameActualData(byte[] frame, ArrayList<DeviceConfig> devices, HashMap<Integer, LBData> values) {
        logE("createFrameActualData " + StoreDataService.configId + "/" + StoreDataService.logId + "/" + StoreDataService.oldLogId);
        // Proxy credentials go only into this frame, and only when both login and password are
        // non-empty.
        int currentOffset = writeHeader(frame, null, null, !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword), "SL");
        // data
        // clear data
        for (int i = currentOffset; i < frame.length; i++) {
            frame[i] = 0;
        }
        // alarm -- start
        boolean alarm[] = new boolean[24 * 8];
        int index = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) { // 533 -- start
                for (int j = 0; j < 4; j++) {
                    alarm[index++] = data != null && data.lowAlerts[j];
                    alarm[index++] = data != null && data.highAlerts[j];
                }
                for (int j = 0; j < 2; j++) {
                    alarm[index++] = data != null && data.doorAlerts[j];
                    alarm[index++] = data != null && data.doorAlerts[j];
                }
            } else {// 533 -- end
                alarm[index++] = data != null && data.lowAlerts[0];
                alarm[index++] = data != null && data.highAlerts[0];
                if (device.deviceType == 0) { //T2
                    alarm[index++] = false;
                    alarm[index++] = false;
                }
                if (device.deviceType == 1) { // Humidity.
                    alarm[index++] = data != null && data.levelLowAlert;
                    alarm[index++] = data != null && data.levelHighAlert;
                }
                if (device.deviceType == 2) { // Door status.
                    alarm[index++] = data != null && data.doorAlerts[0];
                    alarm[index++] = data != null && data.doorAlerts[0];
                }
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
                alarm[index++] = false;
            }
        }
        int ptr = 0;
        // 96 / 8 = 12 words of 16 bits hold all 192 alarm flags, bit j of word i being flag 16*i +
        // j; flags 0 and 3 set give word 0 the value 0x0009.
        for (int i = 0; i < 96 / 8; i++) {
            int mask = 0;
            for (int j = 0; j < 16; j++) {
                mask += (alarm[ptr++] ? 1 : 0) << j;
            }
            putWordAt(frame, currentOffset, i, mask);
        }
        // alarm -- end
        // error -- start
        boolean error[] = new boolean[24 * 4];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    error[index++] = data == null || (data.errorFlags[j] && data.sensorFlags[j]);
                }
                for (int j = 0; j < 2; j++) {
                    error[index++] = data == null || (data.errorFlags[4 + j] && data.doorFlags[j]);
                }
            } else {
                error[index++] = data == null || data.errorFlags[0];
                if (device.deviceType == 0) { //T2
                    error[index++] = false;
                }
                if (device.deviceType == 1) { //Humidity
                    error[index++] = data == null || data.errorFlags[0];
                }
                if (device.deviceType == 2) { //Door status.
                    error[index++] = data == null || data.errorFlags[0];
                }
                error[index++] = false;
                error[index++] = false;
                error[index++] = false;
                error[index++] = false;
            }
        }
        ptr = 0;
        // Six words at indexes 12 to 17 hold the 96 error flags in the same bit order as the alarm
        // words.
        for (int i = 0; i < 96 / 16; i++) {
            int mask = 0;
            for (int j = 0; j < 16; j++) {
                mask += (error[ptr++] ? 1 : 0) << j;
            }
            putWordAt(frame, currentOffset, 12 + i, mask);
        }
        // error -- end
        // actual -- start
        index = 18;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                putWordAt(frame, currentOffset, index++, data == null || !data.sensorFlags[0]? 0 : (int)(data.temperatures[0] * 10f));
                putWordAt(frame, currentOffset, index++, data == null || !data.sensorFlags[1]? 0 : (int)(data.temperatures[1] * 10f));
                putWordAt(frame, currentOffset, index++, data == null || !data.sensorFlags[2]? 0 : (int)(data.temperatures[2] * 10f));
                putWordAt(frame, currentOffset, index++, data == null || !data.sensorFlags[3]? 0 : (int)(data.temperatures[3] * 10f));
                putWordAt(frame, currentOffset, index++, data == null || !data.doorFlags[0]? 0 : data.counters[0]);
                putWordAt(frame, currentOffset, index++, data == null || !data.doorFlags[1]? 0 : data.counters[1]);
            } else {
                // A missing reading gives 0. The second word depends on deviceType: 0 for
                // deviceType 0, the door counter for 2, humidity in tenths for 1.
                putWordAt(frame, currentOffset, index++, (int)(data == null ? 0 : data.temperatures[0] * 10f));
                if (device.deviceType == 0) {
                    putWordAt(frame, currentOffset, index++, 0);
                }
                if (device.deviceType == 2) { //Door status.
                    putWordAt(frame, currentOffset, index++, data == null ? 0 : data.counters[0]);
                }
                if (device.deviceType == 1) { //Humidity
                    putWordAt(frame, currentOffset, index++, data == null ? 0 : (int) (data.level * 10f));
                }
                putWordAt(frame, currentOffset, index++, 0);
                putWordAt(frame, currentOffset, index++, 0);
                putWordAt(frame, currentOffset, index++, 0);
                putWordAt(frame, currentOffset, index++, 0);
            }
        }
        // actual -- end
        // TIME REQ --  start
        putWordAt(frame, currentOffset, 108, intervalSeconds); // cycle time
        // Unix seconds now. Words 109-110 carry this value minus 1420070400, and each sample below
        // is sent as its age relative to it.
        int unixTime = (int) (System.currentTimeMillis() / 1000);
        putDwordAt(frame, currentOffset, 109, unixTime - 1420070400); //  LAST CONNECTION
        // TIME REQ --  end
        // CFG VER LOG ID -- start
        putWordAt(frame, currentOffset, 111, StoreDataService.configId);
        putWordAt(frame, currentOffset, 112, StoreDataService.logId);
        putWordAt(frame, currentOffset, 113, StoreDataService.oldLogId);
        // CFG VER LOG ID -- end
        int countDevices = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) { //actual data visible for devices with configured names
                data = null;
            }
            if (data != null) {
                if (device.typeName.contains("533")) {
                    for (int j = 0; j < 4; j++) {
                        if (data.sensorFlags[j])
                            countDevices ++;
                    }
                    for (int j = 0; j < 2; j++) {
                        if (data.doorFlags[j])
                            countDevices++;
                    }
                } else {
                    countDevices++;
                    if (device.deviceType == 2) {
                        countDevices ++;
                    }
                    if (device.deviceType == 1) {
                        countDevices++;
                    }
                }
            }
        }
        // The 90 triples of words 115-384 are shared evenly. With 3 counted inputs each gets up to
        // 30 samples; with 0 the divisor is set to 90 so the quotient is 1; and Math.max keeps at
        // least one sample per input.
        int MAXIMUM = 90;
        if (countDevices == 0) {
            countDevices = MAXIMUM;
        }
        MAXIMUM = Math.max(1, MAXIMUM / countDevices);
        // Input slot number sent with each sample. It advances by six per device for the device
        // types handled here, also over disabled inputs and devices without data, so slot n
        // belongs to device n / 6.
        int deviceID = 0;
        index = 115;
        int countData = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) { //actual data visible for devices with configured names
                data = null;
            }
            if (data != null) {
                // Marks the reading as part of this exchange. A sleep turns sending into sent, an
                // error clears it so the reading is offered again, and meanwhile the run loop does
                // not count it as new.
                data.sending = true;
                StoreDatabase mDBHelper = new StoreDatabase(context);
                if (device.typeName.contains("533")) {
                    for (int j = 0; j < 4; j++) {
                        if (!data.sensorFlags[j]) {
                            deviceID++;
                            continue;
                        }
                        // Type code 1 is used for temperature, 10 for door and 3 for humidity, the
                        // same codes createFrameConfig announces. Each sample becomes the triple
                        // age in seconds, slot, value; a reading taken 45 s ago on slot 7 gives
                        // 45, 7, value.
                        ArrayList<Sample> actualData = mDBHelper.loadRecentSamples(data.deviceId, 1, j, MAXIMUM, 0);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            Sample item = actualData.get(k);
                            putWordAt(frame, currentOffset, index ++, unixTime - item.timestamp);
                            putWordAt(frame, currentOffset, index ++, deviceID);
                            putWordAt(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                    for (int j = 0; j < 2; j++) {
                        if (!data.doorFlags[j]) {
                            deviceID++;
                            continue;
                        }
                        ArrayList<Sample> actualData = mDBHelper.loadRecentSamples(data.deviceId, 10, j, MAXIMUM, 0);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            Sample item = actualData.get(k);
                            putWordAt(frame, currentOffset, index ++, unixTime - item.timestamp);
                            putWordAt(frame, currentOffset, index ++, deviceID);
                            putWordAt(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                } else {
                    ArrayList<Sample> actualData = mDBHelper.loadRecentSamples(data.deviceId, 1, 0, MAXIMUM, 0);
                    countData += actualData.size();
                    for (int k = 0; k < actualData.size(); k++) {
                        Sample item = actualData.get(k);
                        putWordAt(frame, currentOffset, index ++, unixTime - item.timestamp);
                        putWordAt(frame, currentOffset, index ++, deviceID);
                        putWordAt(frame, currentOffset, index ++, item.value);
                    }
                    deviceID++;
                    if (device.deviceType == 0) {// T2
                        deviceID++;
                    }
                    if (device.deviceType == 2) { //Door status.
                        actualData = mDBHelper.loadRecentSamples(data.deviceId, 10, 0, MAXIMUM, 0);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            Sample item = actualData.get(k);
                            putWordAt(frame, currentOffset, index ++, unixTime - item.timestamp);
                            putWordAt(frame, currentOffset, index ++, deviceID);
                            putWordAt(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                    if (device.deviceType == 1) {//Humidity
                        actualData = mDBHelper.loadRecentSamples(data.deviceId, 3, 0, MAXIMUM, 0);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            Sample item = actualData.get(k);
                            putWordAt(frame, currentOffset, index ++, unixTime - item.timestamp);
                            putWordAt(frame, currentOffset, index ++, deviceID);
                            putWordAt(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                    deviceID++;
                    deviceID++;
                    deviceID++;
                    deviceID++;
                }
                mDBHelper.close();
            } else {
                deviceID = deviceID + 6; // skip the input slots of a device without data
            }
        }
        if (countData == 0) {
            logE("EMPTY DATA FOR " + devices.size() + " DEVICES");
        } else {
            logE(countData + " DATA FOR " + devices.size() + " DEVICES");
        }
        // Tells the server how many of the 90 triple slots hold samples.
        putWordAt(frame, currentOffset, 114, countData);
        // The body is always 770 bytes whatever the sample count. Without proxy the frame is 43 +
        // 770 + 1 = 814 bytes, so only a long proxy tag can pass the 1024 limit checked below.
        currentOffset = currentOffset + 770;
        putFrameLength(frame, currentOffset + 1);
        // Java evaluates the index currentOffset++ before the call, so checksum also covers the
        // checksum position itself. That byte is still 0 in the zeroed buffer, which leaves the
        // sum unchanged.
        frame[currentOffset++] = checksum(frame, currentOffset);
        // Copying separates the frame from the shared buffer, which the next receive clears and
        // overwrites.
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        if (finalFrame.length > 1024) {
            throw new RuntimeException("TO LONG FRAME " + countData);
        }
        return finalFrame;
    }

    /**
     * Describes one report in answer to a metadata request. Bytes 0 and 1 of the header are
     * replaced by 0x41 and the echoed command 0x81. Fields follow in big-endian: id, name, input,
     * sensor type, device id, input type, config id, and the first and last sample times of the
     * requested range.
     */
    private byte[] createFrameMetadata(byte[] frame, byte[] tag6Value, byte[] tag13Value, DataSeries report, int firstTimestamp, int lastTimestamp) {
        int currentOffset = writeHeader(frame, tag6Value, tag13Value, false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x81 & 0xFF); // command response -- report
        currentOffset = putInt(frame, currentOffset, report.id); // report ID
        currentOffset = putString(frame, currentOffset, report.name); // report name
        currentOffset = putByte(frame, currentOffset, report.input); // report sensor id
        // getDevice searches the list loaded for this exchange; an unknown device id gives sensor
        // type 0.
        currentOffset = putByte(frame, currentOffset, getLBXDeviceType(getDevice(report.deviceId))); // report sensor type
        currentOffset = putInt(frame, currentOffset, report.deviceId); // report device id
        currentOffset = putByte(frame, currentOffset, report.inputType); // report type (temperature, humidity)
        currentOffset = putShort(frame, currentOffset, report.configId); // report config id
        // 0 marks an empty range and is kept as 0 rather than shifted by the offset, so an empty
        // range is sent as two zero times.
        if (firstTimestamp != 0) {
            firstTimestamp = firstTimestamp - 1420070400;
        }
        if (lastTimestamp != 0) {
            lastTimestamp = lastTimestamp - 1420070400;
        }
        currentOffset = putInt(frame, currentOffset, firstTimestamp); // report first data time
        currentOffset = putInt(frame, currentOffset, lastTimestamp); // report last data time
        putFrameLength(frame, currentOffset + 1);
        // As in createFrameActualData, the checksum also covers its own still-zero position.
        frame[currentOffset++] = checksum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    /**
     * A body of a single 0 byte tells the server there is no report at or after the requested id.
     */
    private byte[] createFrameMetadataEnd(byte[] frame, byte[] tag6Value, byte[] tag13Value) {
        logE("createFrameMetadataEnd");
        int currentOffset = writeHeader(frame, tag6Value, tag13Value, false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x81 & 0xFF); // command response -- report
        frame[currentOffset++] = 0;
        putFrameLength(frame, currentOffset + 1);
        frame[currentOffset++] = checksum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    /**
     * Loads the whole series of the report's device, input type and input once, then serves ranges
     * from memory. The cache key is name plus input type, and the cache keeps one key: repeated
     * requests for one report reuse the load, a different report replaces it, and each metadata
     * command clears it. Reports sharing a name and input type share the series.
     */
    private ArrayList<Sample> getData(String tableName, DataSeries report, int dateFrom, int dateTo) {
        String keyCached = tableName + "_" + report.inputType;
        ArrayList<Sample> result = new ArrayList<>();
        ArrayList<Sample> allData = cacheValues.get(keyCached);
        if (allData == null) {
            StoreDatabase dataDBHelper = new StoreDatabase(context);
            if (report.deviceTypeName.contains("533")) {
                // In createFrameActualData, door series of a 533 device are read with inputs
                // counted from 0, so the report's input is shifted down by 4 here.
                if (report.inputType == 10) {
                    allData = dataDBHelper.loadSamplesWithGaps(report.deviceId, report.inputType, report.input - 4, 0, Integer.MAX_VALUE);
                } else {
                    allData = dataDBHelper.loadSamplesWithGaps(report.deviceId, report.inputType, report.input, 0, Integer.MAX_VALUE);
                }
            } else {
                allData = dataDBHelper.loadSamplesWithGaps(report.deviceId, report.inputType, 0, 0, Integer.MAX_VALUE);
            }
            dataDBHelper.close();
            cacheValues.put(keyCached, allData);
        }
        for (int i = 0; i < allData.size(); i++) {
            Sample item = allData.get(i);
            // Both ends of the range are inclusive.
            if (item.timestamp >= dateFrom && item.timestamp <= dateTo) {
                result.add(item);
            }
            // Collection stops at 151 samples, one more than a frame carries, so createReportFrame
            // can tell that more exist.
            if (result.size() > 150) {
                break;
            }
        }
        return result;
    }

    private DeviceConfig getDevice(int id) {
        for (DeviceConfig device: devices) {
            if (device.deviceId == id) {
                return device;
            }
        }
        return null;
    }

    /**
     * Turns type name and deviceType into the sensor type code used in config and metadata frames.
     * A null device or an unknown name gives 0, and each inner switch returns in every branch, so
     * no case falls through to the next name.
     */
    private int getLBXDeviceType(DeviceConfig device) {
        if (device == null) {
            return 0; // -- add empty array and disable option :)
        }
        switch (device.typeName) {
            case "LB-523":  //temperature
            {
                switch (device.deviceType) {
                    case 0: // T2
                        return 2;
                    case 1: // humidity
                        return 1;
                    case 2: // door status
                        return 3;
                    default:
                        return 6;
                }
            }
            case "LB-518": //bluetooth
            {
                switch (device.deviceType) {
                    case 0: // bluetooth button
                        return 5;
                    case 1: // bluetooth tag
                        return 4;
                    default: // bluetooth tag
                        return 6;
                }
            }
            case "LB-533": //logabox ex
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Answers a data request with the report's samples in [date0, date1]. The body is a count
     * byte, 0xFF when more than 150 exist, then up to 150 entries of a 4-byte big-endian time
     * minus 1420070400 and a 2-byte value. With a 47-byte header the largest frame is 47 + 1 + 900
     * + 1 = 949 bytes, within the buffer.
     */
    private byte[] createReportFrame(byte[] frame, byte[] tag6Value, byte[] tag13Value, DataSeries report, int date0, int date1, boolean isReStarted) {
        int currentOffset = writeHeader(frame, tag6Value, tag13Value,false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x82 & 0xFF); // command data response
        ArrayList<Sample> allData = new ArrayList<>();
        // Samples are read only while the report's device is connected or when isReStarted is set;
        // otherwise the reply carries a count of 0.
        if (storeDataService.isDeviceConnected(report.deviceId) || isReStarted) {
            allData = getData(report.name, report, date0, date1);
        } else {
            logE("createReportFrame archive in progress");
        }
        int count = allData.size(); // report data -- max 150
        currentOffset = putByte(frame, currentOffset, count > 150 ? 0xff : count);
        if (count > 150) {
            count = 150;
        }
        int actualCount = 0;
        Sample item = null;
        for (int i = 0; i < count; i++) {
            item = allData.get(i);
            int tmp = item.timestamp - 1420070400;
            currentOffset = putInt(frame, currentOffset, tmp);
            currentOffset = putShort(frame, currentOffset, item.value);
            actualCount++;
        }
        if (actualCount == 0) { // when there is no data an additional 0 is sent
            // An empty reply therefore has two 0 bytes, count and filler, before the checksum.
            currentOffset = putByte(frame, currentOffset, 0);
        }
        putFrameLength(frame, currentOffset + 1);
        frame[currentOffset++] = checksum(frame, currentOffset);
        logE((item == null ? "" : report.name + " ") + "createReportFrame ID: " + report.id + " Input: " + report.inputType + "/" + report.input + " " +currentOffset + " " + actualCount + "/" + count + " " + simpleDateFormat.format(new Date(date0 * 1000L)) + " - " + simpleDateFormat.format(new Date(date1 * 1000L)));
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    /**
     * Describes up to 15 devices in fixed-size sections. First come 15 type bytes and 15
     * big-endian ids, padded with zeros, then 23 shorts of input types, 90 pairs of alarm
     * thresholds and 12 bytes of enable bits. Every device takes six input slots, the same slot
     * numbering the actual-data frame uses.
     */
    private byte[] createFrameConfig(byte[] frame, byte[] tag6Value, byte[] tag13Value) {
        int currentOffset = writeHeader(frame, tag6Value, tag13Value,false, "SL");
        // data
        logE("createFrameConfig " + currentOffset + " devices " + devices.size());
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x85 &0xFF); // command config response
        int index = 0;
        for (index = 0; index < devices.size(); index++) { // types
            currentOffset = putByte(frame, currentOffset, getLBXDeviceType(devices.get(index)));
        }
        for (; index < 15; index++) {
            currentOffset = putByte(frame, currentOffset, 0);
        }
        for (index = 0; index < devices.size(); index++) { // ids
            currentOffset = putInt(frame, currentOffset, devices.get(index).deviceId);
        }
        for (; index < 15; index++) {
            currentOffset = putInt(frame, currentOffset, 0);
        }
        byte[] inputTypes = new byte[92];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            if (device.typeName.contains("533")) { // 500
                inputTypes[index++] = 0x01; // T1
                inputTypes[index++] = 0x01; // T2
                inputTypes[index++] = 0x01;
                inputTypes[index++] = 0x01;
                inputTypes[index++] = 0x0A;
                inputTypes[index++] = 0x0A;
            } else {
                inputTypes[index++] = 0x01; // T1
                if (device.deviceType == 0) { //T2
                    inputTypes[index++] = 0x00;
                }
                if (device.deviceType == 1) { // Humidity
                    inputTypes[index++] = 0x03;
                }
                if (device.deviceType == 2) { // Door status
                    inputTypes[index++] = 0x0A;
                }
                inputTypes[index++] = 0x00;
                inputTypes[index++] = 0x00;
                inputTypes[index++] = 0x00;
                inputTypes[index++] = 0x00;
            }
        }
        // The 92 type bytes are packed four per short, first input in the low nibble: a 533
        // device's first four inputs 1, 1, 1, 1 give 0x1111. The codes used are all below 16, so
        // each fits its nibble.
        for (index = 0; index < inputTypes.length / 4; index++) {
            int mask = inputTypes[index * 4] + (inputTypes[index * 4 + 1] << 4) + (inputTypes[index * 4 + 2] << 8) + (inputTypes[index * 4 + 3] << 12);
            currentOffset = putShort(frame, currentOffset, mask);
        }
        // Two thresholds per input, low then high: tenths for temperature and humidity, the stored
        // value for doors. All 180 values go out as big-endian shorts.
        int alarm[] = new int[60 * 3];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            if (device.typeName.contains("533")) { // 500
                for (int j = 0; j < 4; j++) {
                    alarm[index++] = (int)(device.alarmTemperatureLow[j] * 10);
                    alarm[index++] = (int)(device.alarmTemperatureHigh[j] * 10);
                }
                for (int j = 0; j < 2; j++) {
                    alarm[index++] = (int)(device.alarmDoor[j]);
                    alarm[index++] = (int)(device.alarmDoor[j]);
                }
            } else {
                alarm[index++] = (int)(device.alarmTemperatureLow[0] * 10);
                alarm[index++] = (int)(device.alarmTemperatureHigh[0] * 10);
                if (device.deviceType == 0) { //T2
                    alarm[index++] = 0;
                    alarm[index++] = 0;
                }
                if (device.deviceType == 1) { // Humidity
                    alarm[index++] = (int)(device.alarmHumidityLow * 10);
                    alarm[index++] = (int)(device.alarmHumidityHigh * 10);
                }
                if (device.deviceType == 2) { // Door status.
                    alarm[index++] = (int) (device.alarmDoor[0]);
                    alarm[index++] = (int) (device.alarmDoor[0]);
                }
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
                alarm[index++] = 0;
            }
        }
        for (index = 0 ; index < alarm.length / 2; index++) {
            currentOffset = putShort(frame, currentOffset, alarm[2*index]);
            currentOffset = putShort(frame, currentOffset, alarm[2*index + 1]);
        }
        // One enable bit per input. A 533 device takes bits 0-5 of inputConfigs; other devices
        // enable temperature and the input chosen by deviceType, except the second input of
        // deviceType 0.
        boolean mask[] = new boolean[24 * 4];
        index = 0;
        int mask1 = 0;
        int ptr = 0;
        for (int i = 0; i < devices.size(); i++) {
            DeviceConfig device = devices.get(i);
            if (device.typeName.contains("533")) { //500
                for (int j = 0; j < 4; j++) {
                    mask[index++] = ((device.inputConfigs >> j) & 1) == 1;
                }
                for (int j = 0; j < 2; j++) {
                    mask[index++] = ((device.inputConfigs >> (4 + j)) & 1) == 1;
                }
            } else {
                mask[index++] = true; // temperature is obligatory
                if (device.deviceType == 0) {// T2
                    mask[index++] = false;
                }
                if (device.deviceType == 1) { //Humidity
                    mask[index++] = true;
                }
                if (device.deviceType == 2) { //Door status
                    mask[index++] = true;
                }
                mask[index++] = false;
                mask[index++] = false;
                mask[index++] = false;
                mask[index++] = false;
            }
        }
        // Eight flags per byte, first flag in bit 0; 96 flags make exactly 12 bytes, so no partial
        // byte is left over.
        for (index = 0; index < mask.length; index++) {
            mask1 = mask1 + ((mask[index] ? 1 : 0) << ptr++);
            if (ptr == 8) {
                currentOffset = putByte(frame, currentOffset, mask1);
                ptr = 0;
                mask1 = 0;
            }
        }
        putFrameLength(frame, currentOffset + 1);
        frame[currentOffset++] = checksum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    /**
     * Echoes the request's command code in byte 1 and answers with one 0-terminated cp1250 string;
     * an empty name sends only the terminator.
     */
    private byte[] createTextFrame(int commandType, byte[] frame, byte[] tag6Value, byte[] tag13Value, String name) {
        logE("createTextFrame " + commandType +" --> " + name);
        int currentOffset = writeHeader(frame, tag6Value, tag13Value,false, "SL");
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(commandType & 0xFF);
        currentOffset = putString(frame, currentOffset, name);
        putFrameLength(frame, currentOffset + 1);
        frame[currentOffset++] = checksum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    /**
     * One 1024-byte buffer for receiving and for building every reply, all done on the UDP thread.
     * Handlers zero it before building, and builders copy their result out.
     */
    byte[] frame = new byte[1024];
    /**
     * Receive timeout in milliseconds; a reply that takes longer than 10 s ends the exchange the
     * way a sleep does.
     */
    private int timeout = 10000;
    /**
     * Cleared by release. The loop checks it once per pass, so the thread stops after finishing
     * the current pass.
     */
    public boolean isActive = true;
    /**
     * Time of the last successful host-name lookup.
     */
    private long ipDNSTimestamp;
    private class UDPServerThread extends Thread {
        /**
         * Sends the whole array to the resolved server. With no open socket, one is bound to the
         * server's port number with the receive timeout set; if binding fails the frame is
         * dropped, and send errors are only printed.
         */
        private void sendData(byte[] frame) {
            int current = frame.length;
            DatagramPacket packet = new DatagramPacket(frame, current, inetAddress, port);
            if (serverSocket == null) {
                try {
                    serverSocket = new DatagramSocket(port);
                    serverSocket.setSoTimeout(timeout);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Waits up to the timeout for one frame and answers it. A timeout or a closed socket is
         * handled like a sleep: readings in the exchange become sent, the callback reports
         * disconnected, and the socket is closed. A valid frame sets lastTimestamp to now, which
         * delays the next wake-up by intervalSeconds.
         */
        private boolean getData(DatagramPacket packet) {
            Arrays.fill(frame, (byte)0);
            packet.setData(frame);
            try {
                serverSocket.receive(packet);
            } catch (Exception e) {
                logE("getData TIMEOUT");
                responseCommandSleep(true);
                isConnected = false;
                callback.statusLBXServer(isConnected, timestampLastConnection);
                if (isEnding) {
                    endingTrialCount++;
                    if (endingTrialCount < 3) {
                        lastTimestamp = 0;
                    }
                }
                if (isEnding && endingTrialCount >= 3) {
                    release();
                }
                return false;
            }
            if (isEnding) {
                lastTimestamp = 0;
            }
            timestampLastConnection = System.currentTimeMillis();
            lastTimestamp = System.currentTimeMillis();
            isConnected = true;
            callback.statusLBXServer(isConnected, timestampLastConnection);
            int typeCommand = frame[1] & 0xFF;
            // Bytes 2-3 carry the declared length, where putFrameLength puts it in outgoing
            // frames. A length under 5, or more than actually arrived, is answered as an error and
            // ends the exchange.
            int length = LBData.readUnsignedShort(frame, 2, true);
            if (length < 5 || length > packet.getLength()) {
                Arrays.fill(frame, (byte) 0);
                responseCommandError();
                logE("getData WRONG LENGTH");
                return true;
            }
            byte[] messageFrame = Arrays.copyOf(frame, length);
            Arrays.fill(frame, (byte) 0);
            // The last byte is the checksum over all bytes before it.
            byte sum = messageFrame[length - 1];
            byte calculatedSum = checksum(messageFrame, length - 1);
            if (calculatedSum != sum) {
                responseCommandError();
                logE("getData WRONG SUM");
                return true;
            }
            byte[] data6 = new byte[0];
            byte[] data13 = new byte[0];
            // Finds the first tag 13 with length 2 and the first tag 6 with length 4, wherever in
            // the message they occur. Found values are echoed in the reply header; when one is
            // empty, writeHeader sends random tag 6 bytes or leaves out tag 13.
            for (int i = 0; i < messageFrame.length - 1; i++) {
                byte currentByte = messageFrame[i];
                byte nextByte = messageFrame[i + 1];
                if ((currentByte == 13) && (nextByte == 2) && (data13.length == 0)) {
                    data13 = Arrays.copyOfRange(messageFrame, i + 2, i + 2 + (nextByte & 0xFF));
                }
                if ((currentByte == 6) && (nextByte == 4) && (data6.length == 0)) {
                    data6 = Arrays.copyOfRange(messageFrame, i + 2, i + 2 + (nextByte & 0xFF));
                }
            }
            logE("getData RECEIVE " + getCmdName(typeCommand));
            if (typeCommand == 0x81) {// metadata
                // Dropping the cached series makes the following data requests read fresh samples.
                cacheValues.clear();
                responseCommandMetadata(messageFrame, data6, data13);
            } else if (typeCommand == 0x82) {// data
                responseCommandData(messageFrame,data6, data13);
            } else if (typeCommand == 0x84) {// sleep
                callback.serverSleep();
                // While ending, a sleep command releases the sender and the 5 s pause after it is
                // skipped.
                if (isEnding) {
                    release();
                }
                responseCommandSleep(!isEnding);
            }  else if (typeCommand == 0x83) { // sensor name
                responseCommandSensorName(typeCommand, messageFrame,data6, data13);
            } else if (typeCommand == 0x85) {// config command
                responseCommandConfig(data6, data13);
            }  else if (typeCommand == 0x86) { // device name
                responseCommandDeviceName(typeCommand, data6, data13);
            } else {
                responseCommandError();
            }
            return true;
        }

        /**
         * Each pass resolves the server address, opens an exchange when new readings exist or the
         * cycle interval has passed, and then receives one command while the exchange lasts.
         * Outside an exchange each pass ends with a 500 ms wait.
         */
        @Override
        public void run() {
            DatagramPacket packet = new DatagramPacket(frame, frame.length);
            while (isActive) {
                try {
                    // An IP literal is looked up once; a host name is looked up again once more
                    // than 300000 ms have passed.
                    if (ipAddress != null) {
                        if (inetAddress == null) {
                            inetAddress = InetAddress.getByName(ipAddress);
                        }
                    } else {
                        long timestamp = System.currentTimeMillis();
                        if (inetAddress == null || (timestamp - ipDNSTimestamp) > 300000) { // refresh DNS every 5 minutes
                            try {
                                // URL parsing pulls the host out of a value with or without a
                                // scheme; a bare value is tried first with an https scheme
                                // prefixed, then with http.
                                if (urlAddress.contains("https://") || urlAddress.contains("http://")) {
                                    URL test = new URL(urlAddress);
                                    inetAddress = InetAddress.getByName(test.getHost());
                                } else {
                                    URL test = new URL("https://" + urlAddress);
                                    inetAddress = InetAddress.getByName(test.getHost());
                                }
                            } catch (Exception e) {
                                try {
                                    if (!urlAddress.contains("http://") && !urlAddress.contains("https://")) {
                                        URL test = new URL("http://" + urlAddress);
                                        inetAddress = InetAddress.getByName(test.getHost());
                                    }
                                } catch (Exception e1) {}
                            }
                            // If both attempts fail before any address was known, inetAddress is
                            // null and this throws. The outer catch then waits 500 ms and retries,
                            // and ipDNSTimestamp stays unchanged, so the next pass looks up again.
                            String ip = inetAddress.getHostAddress();
                            inetAddress = InetAddress.getByName(ip);
                            ipDNSTimestamp = timestamp;
                        }
                    }
                } catch (Exception e) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e1) {}
                    continue;
                }
                try {
                    if (blockSending) {
                        continue;
                    }
                    boolean isData = false;
                    // New data is looked for only outside an exchange; a reading counts when it is
                    // neither sent nor sending.
                    if (!isSending) {
                        synchronized (values) {
                            int countCurrentValues = values.size();
                            for (int i = 0; i < countCurrentValues; i++) {
                                LBData item = (LBData) values.values().toArray()[i];
                                if ((!item.sent) && (!item.sending)) {
                                    isData = true;
                                }
                            }
                        }
                    }
                    if (isData && inetAddress != null) { // data
                        try {
                            // Each data exchange starts on a newly bound socket. If binding fails
                            // the field keeps its previous value, and sendData opens a socket only
                            // when the field is null.
                            serverSocket = new DatagramSocket(port);
                            serverSocket.setSoTimeout(timeout);
                        } catch (Exception e) {}
                        isSending = true;
                        StoreDatabase dataDBHelper = new StoreDatabase(context);
                        // The lists are read before the frame is built, and the command handlers
                        // of this exchange use the same lists.
                        devices = dataDBHelper.listTrackDevices(track != null ? track.id : 0);
                        reports = dataDBHelper.listReportsForTrack(track != null ? track.id : 0);
                        dataDBHelper.close();
                        byte[] message = createFrameActualData(frame, devices, values);
                        sendData(message);
                    }
                    long timestampID = System.currentTimeMillis();
                    // With nothing new, a frame still goes out once intervalSeconds have passed
                    // since lastTimestamp: at 60 s and the last reply 61000 ms ago, 61000 >= 60000
                    // and a frame is sent.
                    if (!isSending && timestampID - lastTimestamp >= intervalSeconds * 1000) { //wake up server
                        StoreDatabase dataDBHelper = new StoreDatabase(context);
                        devices = dataDBHelper.listTrackDevices(track != null ? track.id : 0);
                        reports = dataDBHelper.listReportsForTrack(track != null ? track.id : 0);
                        dataDBHelper.close();
                        byte[] message = createFrameActualData(frame, devices, values);
                        sendData(message);
                        isSending = true;
                    }
                    // Blocks in receive for up to the timeout. The exchange keeps passing through
                    // here until a sleep, an error or a timeout clears isSending.
                    if (isSending) {
                        getData(packet);
                    }
                    if (!isSending) {
                        sleep(500);
                    }
                } catch (Exception e) {
                    // Any failure during the exchange leaves run as an unchecked exception and
                    // ends the thread.
                    throw new RuntimeException(e);
                }
            }
            logE("SEND TO LBX ENDED");
        }

        /**
         * The request ends with three big-endian ints before the checksum: report id, from and to,
         * with times shifted by 1420070400. In a 30-byte message they start at bytes 17, 21 and
         * 25, and a to of 0 means up to now. A message shorter than 13 bytes is answered as an
         * error.
         */
        private void responseCommandMetadata(byte[] message, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            if (message.length < 13) {
                responseCommandError();
                return;
            }
            int index = message.length - 1;
            int report_ID = LBData.readBigEndianInt(message, index - 12);
            int from = LBData.readBigEndianInt(message, index - 8);
            int to = LBData.readBigEndianInt(message, index - 4);
            int fromTime = from + 1420070400;
            int toTime = to + 1420070400;
            if (to == 0) {
                toTime = (int) (System.currentTimeMillis()/1000);
            }
            logE("responseCommandMetadata reportId: " + report_ID + " Time: --> " + simpleDateFormat.format(new Date(fromTime * 1000L)) + " - " +  simpleDateFormat.format(new Date(toTime * 1000L)));
            DataSeries reportMetadata = getLastReport(report_ID);
            byte[] finalFrame;
            if (reportMetadata != null) {
                StoreDatabase dataDBHelper = new StoreDatabase(context); // get here the first data
                // Only the first and last samples of the range are used, giving the report's time
                // span.
                ArrayList<Sample> range = dataDBHelper.loadSamplesWithGaps(reportMetadata.deviceId, reportMetadata.inputType, reportMetadata.input, fromTime, toTime);
                int firstTimestamp = range.isEmpty() ? 0 : range.get(0).timestamp;
                int lastTimestamp = range.isEmpty() ? 0 : range.get(range.size() - 1).timestamp;
                dataDBHelper.close();
                finalFrame = createFrameMetadata(frame, Data6, Data13, reportMetadata, firstTimestamp, lastTimestamp);
            } else {
                logE("responseCommandMetadata NO report with reportId: " + report_ID);
                finalFrame = createFrameMetadataEnd(frame, Data6, Data13);
            }
            sendData(finalFrame);
        }

        /**
         * Uses the same trailing id, from and to layout as the metadata request, but the id must
         * match exactly. With no match nothing is sent, and the exchange waits for the next
         * command or the receive timeout.
         */
        private void responseCommandData(byte[] message, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte)0);
            if (message.length < 13) {
                responseCommandError();
                return;
            }
            int index = message.length - 1;
            int report_ID = LBData.readBigEndianInt(message, index - 12);
            int date0 = LBData.readBigEndianInt(message, index - 8);
            int date1 = LBData.readBigEndianInt(message, index - 4);
            date0 = date0 + 1420070400;
            date1 = date1 + 1420070400;
            logE("responseCommandData data ID: " + report_ID + " " + simpleDateFormat.format( new Date(date0 * 1000L)) + " - " +  simpleDateFormat.format(new Date(date1 * 1000L)));
            DataSeries reportMetadata = getReport(report_ID);
            if (reportMetadata != null) {
                // isReStarted false makes the reply depend on the device still being connected.
                byte[] finalFrame = createReportFrame(frame, Data6, Data13,  reportMetadata, date0, date1, false);
                sendData(finalFrame);
            }
        }

        private void responseCommandConfig(byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            byte[] finalFrame = createFrameConfig(frame,Data6, Data13);
            sendData(finalFrame);
        }
        /**
         * The byte before the checksum is an index into this exchange's device list; an index at
         * or past its size is answered with an empty name.
         */
        private void responseCommandSensorName(int commandType, byte[] message, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            int index = message.length - 1;
            int number = message[index - 1] & 0xFF;
            String currentName;
            logE("responseCommandSensorName " + number + "/" + devices.size());
            if (number < devices.size()) {
                currentName = devices.get(number).name;
            } else {
                currentName = "";
            }
            byte[] finalFrame = createTextFrame(commandType, frame, Data6, Data13, currentName);
            sendData(finalFrame);
        }
        /**
         * Clears sending on every reading so they count as new again, closes the socket and ends
         * the exchange; the next pass starts a new one at once if readings are waiting.
         */
        private void responseCommandError() {
            Arrays.fill(frame, (byte)0);
            synchronized (values) {
                int countCurrentValues = values.size();
                for (int i = 0; i < countCurrentValues; i++) {
                    LBData item = (LBData) values.values().toArray()[i];
                    item.sending = false;
                }
            }
            logE("ERROR");
            isSending = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
        }
        /**
         * Ends the exchange successfully: readings sent in it are marked sent and the socket is
         * closed. On a normal sleep the thread pauses 5 s before clearing isSending.
         */
        private void responseCommandSleep(boolean isNormalSleep) {
            Arrays.fill(frame, (byte)0);
            synchronized (values) {
                int countCurrentValues = values.size();
                for (int i = 0; i < countCurrentValues; i++) {
                    LBData item = (LBData) values.values().toArray()[i];
                    if (item.sending) {
                        item.sent = true;
                    }
                    item.sending = false;
                }
            }
            logE("SLEEP");
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
            if (isNormalSleep) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logE("SLEEP END");
            isSending = false;
        }

        /**
         * Replies with the name given at construction or by the last updateDeviceName call.
         */
        private void responseCommandDeviceName(int commandType, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            byte[] finalFrame = createTextFrame(commandType, frame, Data6, Data13, deviceName);
            sendData(finalFrame);
        }
    }

    /**
     * Formats times for log lines.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String getCmdName(int typeCommand) {
        switch (typeCommand) {
            case 0x81:
                return "<<<CMD metadata>>>";
            case 0x82:
                return "<<<CMD data>>>";
            case 0x84:
                return "<<<CMD sleep>>>";
            case 0x83:
                return "<<<CMD sensor name>>>";
            case 0x85:
                return "<<<CMD config>>>";
            case 0x86:
                return "<<<CMD device name>>>";
            default:
                return "<<<CMD ERROR>>>";
        }
    }

    /**
     * Holds one entry: the series of the report last read by getData.
     */
    private MaxSizeHashMap<String, ArrayList<Sample>> cacheValues = new MaxSizeHashMap<>(1);

    public void finish() {
        logE("Close");
        release();
    }

    public void shutdown() {
        release();
    }
    /**
     * Can run on any thread. Clearing isActive lets the loop end after its current pass. Closing
     * the socket makes a receive blocked in getData fail at once, so that pass goes through the
     * timeout path, 5 s pause included, before the thread exits.
     */
    private void release() {
        logE("Release");
        if (callback != null) callback.serverReleased();
        isActive = false;
        if (serverSocket != null) serverSocket.close();
        serverSocket = null;
    }
}
