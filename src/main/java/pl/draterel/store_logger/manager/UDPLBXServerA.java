/*
 * Runs a UDP client for an LBX peer. A background thread resolves the configured address, then
 * sends a frame of current readings, alarm bits and recent history, either periodically or as soon
 * as new readings appear. It then waits for a reply and answers the peer's numbered commands with
 * metadata, names, configuration or archived readings. Readings arrive through setNewData and are
 * tracked with trySending and isSend flags: a sleep reply commits them and an error clears them so
 * they are resent. One 2048-byte buffer, frame, is shared by receiving and by every frame builder,
 * and each builder returns a trimmed copy ending in a checksum byte. close() starts an ending
 * sequence that finishes at the next sleep reply.
 */
package pl.draterel.store_logger.manager;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Patterns;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Extends UDPLBXServer, whose helpers (preapareFrameOption, setTwoBytes, setFourBytes, add*Value,
 * addText, addLength, calculateSum) and fields lbxWakeUp, manualSend, manualSendCount and deviceId
 * are used throughout.
 */
public class UDPLBXServerA extends UDPLBXServer {
    //TIME
    private long timestampLastConnection = 0;

    /**
     * Last known link state, passed to callback.statusLBXServer after each receive attempt.
     */
    private boolean isConnected = false;
    /**
     * While set, the first two receive timeouts reset lastTimestamp to force a resend, the third
     * calls release(), and a sleep command releases without the 5 s pause.
     */
    private boolean isEnding = false;
    private int endingTrialCount = 0;

    /**
     * Holds both received packets and outgoing frames under construction; a received packet is
     * copied out before it is cleared, because every reply builder writes into this same array.
     */
    byte[] frame = new byte[2048];

    // Timeout
    private int port;
    /**
     * Receive timeout in milliseconds, applied to every socket created here; 10 s of silence after
     * a send counts as a timeout in getData.
     */
    private int timeout = 10000;

    public boolean isActive = true; // Controls when the receive loop stops

    /**
     * Created on demand before a send and closed and nulled on every sleep or error reply, so each
     * exchange starts with a fresh socket.
     */
    private DatagramSocket serverSocket = null;

    /**
     * For an IP literal this is resolved once; for a host name the thread refreshes it every five
     * minutes.
     */
    private InetAddress inetAddress;

    /**
     * Latest reading per sensor, keyed by LBData.number; createFrameActualData looks entries up by
     * LBDevice.deviceId, so both must carry the same id.
     */
    private HashMap<Integer, LBData> values = new HashMap<>();
    /**
     * Time in ms of the last successful host name lookup.
     */
    private long ipDNSTimestamp = 0;

    private Context context;
    /**
     * Last position handed in; while null, the latitude and longitude positions of the data frame
     * stay zero.
     */
    private Location location;

    /**
     * True from sending a frame until a sleep or error reply; while true the loop waits for a
     * packet instead of sending again.
     */
    private boolean isSending = false;

    /**
     * When true, each loop pass skips both sending and receiving.
     */
    private boolean blockSending = false;

    private StoreDataService storeDataService;
    private LBTrack track;
    /**
     * Devices of the current track, reloaded from the database before each data frame; the config
     * and single-sensor-name replies read this list as the last send left it.
     */
    public ArrayList<LBDevice> devices;
    /**
     * All stored tracks, loaded together with devices; getTrack and getLastTrack read it, so they
     * need a send to have happened first.
     */
    private ArrayList<LBTrack> tracks;

    //DATE
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //LBX AFTER DISCONNECT
    private boolean startEnding;

    /**
     * Receives link status, sleep, manual-send error, release and ending notifications from the
     * receive thread.
     */
    public ServerLBXListener callback;
    /**
     * Time in ms of the last received reply; a periodic send fires once lbxWakeUp seconds have
     * passed since it, and setting it to 0 makes the next idle pass send at once.
     */
    private long lastTimestamp = 0;
    /**
     * Set only when the configured address is an IP literal; otherwise urlAddress holds the host
     * name or URL.
     */
    private String ipAddress;

    private String urlAddress;
    /**
     * Single-entry cache of all archived readings for one device and sensor, keyed
     * "deviceId_sensorId"; loading another key evicts the previous one, and a metadata command
     * clears it.
     */
    private MaxSizeHashMap<String, ArrayList<LBSimpleData>> cacheValues = new MaxSizeHashMap<>(1);
    private boolean isBLE;
    private String deviceName;
    private String ssid;
    private String proxyLogin;
    private String proxyPassword;

    /**
     * Insertion-ordered LinkedHashMap that drops its eldest entry whenever a put makes size exceed
     * maxSize; with maxSize 1 only the most recently inserted key survives.
     */
    public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }

    /**
     * Reads the peer address, port, device id and name from the settings; guid and portLBX must
     * parse as decimal integers or NumberFormatException is thrown. The receive thread starts only
     * when an address is present and the port is positive, so otherwise this instance never sends.
     */
    public UDPLBXServerA(Context context, LBTrack track, StoreDataService storeDataService, ServerLBXListener callback, SettingManager settingManager) {
        this.context = context;
        this.track = track;
        this.storeDataService = storeDataService;
        this.callback = callback;

        ssid = settingManager.ssid;
        proxyLogin = settingManager.proxyLogin;
        proxyPassword = settingManager.proxyPassword;

        deviceId = Integer.parseInt(settingManager.guid);
        deviceName = settingManager.name;
        String ip = settingManager.ipLBX;
        int port =  Integer.parseInt(settingManager.portLBX);
        if (ip != null && port > 0) {
            this.port = port;
            // A dotted IP literal is used directly; anything else is treated as a host name or URL
            // and resolved periodically by the thread.
            if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                ipAddress = ip;
            } else {
                urlAddress = ip;
            }
            // The thread runs until release() clears isActive.
            new UDPServerThread().start();
        }
        isBLE = true;
    }

    /**
     * Prefixes the class name so these lines can be told apart in the shared MMLogManager log.
     */
    private static void logE(String msg) {
        MMLogManager.writeLog("[" + UDPLBXServerA.class.getSimpleName() + "]" + msg);
    }

    @Override
    public void updateDeviceName(String deviceName) {
        // Takes effect at the next device-name (0x87) reply.
        this.deviceName = deviceName;
    }

    @Override
    public void setNewData(LBData newData) {
        // Replaces any earlier reading with the same number; the new object's isSend and
        // trySending flags decide whether the loop sends immediately.
        values.put(newData.number, newData);
    }

    @Override
    public void removeData(LBData data) {
        // A null argument is ignored.
        if (data == null) {
            return;
        }
        values.remove(data.number);
    }

    @Override
    public void setNewLocation(Location location) {
        // Used by the next data frame, where latitude and longitude are narrowed to float.
        this.location = location;
    }

    /**
     * Manual mode shortens the wake interval to 15 s and normal mode sets 60 s; the value is also
     * written into every data frame. Zeroing lastTimestamp makes the next pass send at once,
     * provided no reply is being awaited.
     */
    @Override
    public void forceSend(boolean manualSend) {
        this.manualSend = manualSend;
        if (this.manualSend) {
            lbxWakeUp = 15;
        } else {
            lbxWakeUp = 60;
        }
        lastTimestamp = 0;
    }

    /**
     * Returns the first track in list order whose id is at least idTrack. With ids 3, 7, 9, a
     * request for 5 yields track 7 and a request for 10 yields null, so the result depends on the
     * order getTracks returns.
     */
    private LBTrack getLastTrack(int idTrack) {
        int tracksSize = tracks.size();
        for (int i = 0; i < tracksSize; i++) {
            LBTrack t = tracks.get(i);
            if (t.id >= idTrack) {
                return t;
            }
        }
        return null;
    }

    /**
     * Exact id match, or null when no stored track has that id.
     */
    private LBTrack getTrack(int idTrack) {
        int tracksSize = tracks.size();
        for (int i = 0; i < tracksSize; i++) {
            LBTrack t = tracks.get(i);
            if (t.id == idTrack) {
                return t;
            }
        }
        return null;
    }

    /**
     * Sends to the resolved peer on the same port number the local socket binds to. If the socket
     * is missing it is created here; when that fails the error is printed and the frame is dropped
     * without retry.
     */
    private void sendData(byte[] buffer) {
        DatagramPacket outPacket = new DatagramPacket(buffer, buffer.length, inetAddress, port);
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
            serverSocket.send(outPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the periodic data frame. Positions given to setTwoBytes and setFourBytes count
     * two-byte units from dataLengthIndex, as the end index below doubles them, so a four-byte
     * value spans two positions. Layout: 0-7 alarm words, 8-15 enable words, 16 onward two values
     * per device, 76 wake interval, 77-78 time, 79 config id, 80-81 track id, 82 log version, 83
     * report id, 84-87 position, 88 record count, then up to 120 three-position history records
     * from 89.
     */
    private byte[] createFrameActualData(byte[] frame, ArrayList<LBDevice> devices, HashMap<Integer, LBData> values) {
        int idTrack = 0;
        if (track != null) {
            idTrack = track.id;
        }
        logE("createFrameActualData trackId: " + idTrack + " ---> " + StoreDataService.configId + "/" + StoreDataService.logVersion + "/" + StoreDataService.reportId);
        // The proxy flag is true only when both proxy login and password are non-empty.
        int dataLengthIndex = preapareFrameOption(frame, null, null, !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword), "TLB");
        // Clears whatever a previous packet or frame left in the shared buffer, so every position
        // not written below goes out as zero.
        for (int i = dataLengthIndex; i < frame.length; i++) {
            frame[i] = 0;
        }

        // dMainA packs four bits per device, four devices per word, so device i lands in word i/4
        // at bits 4*(i%4) upward. dMainE packs two bits per device, also four devices per word,
        // starting at position 8. Each word is written when full and once more after the loop if
        // partly filled.
        int dMainA = 0;
        int dCountA = 0;
        int indexA0 = 0;
        int dMainE = 0;
        int indexE0 = 8;
        int dBitE = 0;
        int devicesSize = devices.size();
        for (int i = 0; i < devicesSize; i++) {
            if (dCountA == 0) {
                dMainA = 0;
            }
            if (dBitE == 0) {
                dMainE = 0;
            }
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            // A device with no current reading still advances both counters: its alarm nibble
            // stays zero, but both of its enable bits are set to 1.
            if (data == null) {
                dCountA++;
                if (dCountA == 4) {
                    setTwoBytes(frame, dataLengthIndex, indexA0, dMainA);
                    logE("A" + (++indexA0) + " " + Integer.toString(dMainA, 2));
                    dCountA = 0;
                }

                int valueEnable = 1;
                dMainE |= valueEnable << dBitE++;
                dMainE |= valueEnable << dBitE++;
                if (dBitE == 8) {
                    setTwoBytes(frame, dataLengthIndex, indexE0, dMainE);
                    logE("E" + (++indexE0) + " " + Integer.toString(dMainE, 2));
                    dBitE = 0;
                }
                continue;
            }

            // Nibble bits: 0 low temperature, 1 high temperature, 2 door alarm for type 2 or low
            // humidity for type 1, and 3 high humidity for type 1. Example: device i=5 with a
            // high-temperature alarm sets bit 1+4*1=5 of the second alarm word.
            int valueTLow = data.alarmTLow[0] ? 1 : 0;
            int valueTHigh = data.alarmTHigh[0] ? 1 : 0;
            int valueHLow = data.alarmHLow ? 1 : 0;
            int valueHHigh = data.alarmHHigh ? 1 : 0;
            int valueDoor = data.alarmDoorOpenLong[0] ? 1 : 0;
            dMainA |= ((valueTLow << (0 + 4 * dCountA)));
            dMainA |= ((valueTHigh << (1 + 4 * dCountA)));

            if (data.deviceType == 2) {
                dMainA |= ((valueDoor << (2 + 4 * dCountA)));
            }
            if (data.deviceType == 1) {
                dMainA |= ((valueHLow << (2 + 4 * dCountA)));
                dMainA |= ((valueHHigh << (3 + 4 * dCountA)));
            }
            dCountA++;

            if (dCountA == 4) {
                setTwoBytes(frame, dataLengthIndex, indexA0, dMainA);
                logE("A" + (++indexA0) + " " + Integer.toString(dMainA, 2));
                dCountA = 0;
            }

            // Devices that have a reading get enable bits 00.
            int valueEnable = 0;
            dMainE |= ((valueEnable << dBitE++));
            dMainE |= ((valueEnable << dBitE++));
            if (dBitE == 8) {
                setTwoBytes(frame, dataLengthIndex, indexE0, dMainE);
                logE("E" + (++indexE0) + " " + Integer.toString(dMainE, 2));
                dBitE = 0;
            }

            // Readings are sent as tenths truncated toward zero, so 4.37 becomes 43 and -2.58
            // becomes -25. Position 16+2i holds this value; 16+2i+1 holds the door state for type
            // 2 or humidity tenths for type 1.
            int value = (int) (data.currentValue[0] * 10);
            if (value == 0) {
                value = 0;
            }
            setTwoBytes(frame, dataLengthIndex, (16 + 2 * i), value);

            if (data.deviceType == 2) {
                setTwoBytes(frame, dataLengthIndex, (16 + 2 * i + 1), data.doorCurrent[0]);
            }
            if (data.deviceType == 1) {
                setTwoBytes(frame, dataLengthIndex, (16 + 2 * i + 1), (int) (data.humidity * 10));
            }
        }
        if (dCountA != 0) {
            setTwoBytes(frame, dataLengthIndex, indexA0, dMainA);
            logE("A" + indexA0 + " " + Integer.toString(dMainA, 2));
        }

        if (dBitE != 0) {
            setTwoBytes(frame, dataLengthIndex, indexE0, dMainE);
            logE("E" + indexE0 + " " + Integer.toString(dMainE, 2));
        }

        // Current wake interval in seconds, as last set by forceSend.
        setTwoBytes(frame, dataLengthIndex, 76, lbxWakeUp);

        // Time goes out as Unix seconds minus the fixed offset 1420070400, the same base every
        // timestamp in these frames uses.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        setFourBytes(frame, dataLengthIndex, 77, currentTime - 1420070400);
        setTwoBytes(frame, dataLengthIndex, 79, StoreDataService.configId);
        setFourBytes(frame, dataLengthIndex, 80, idTrack);
        setTwoBytes(frame, dataLengthIndex, 82, StoreDataService.logVersion);
        setTwoBytes(frame, dataLengthIndex, 83, StoreDataService.reportId);

        if (location != null) {
            // Raw IEEE-754 bit patterns of the coordinates after narrowing to float.
            setFourBytes(frame, dataLengthIndex, 84, Float.floatToRawIntBits((float) location.getLatitude()));
            setFourBytes(frame, dataLengthIndex, 86, Float.floatToRawIntBits((float) location.getLongitude()));
        }

        // Each history record is age in seconds relative to now, a channel index (2i for the main
        // sensor, 2i+1 for the second) and the value. Each device's budget is 120 divided by the
        // device count, while at least 3 rows are always requested from the database.
        int dataIndex = 89;
        int counter = 0;
        for (int i = 0; i < devicesSize; i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data == null) {
                continue;
            }
            // Example: 4 devices give dataCount 30, so a two-sensor device emits 15 pairs before
            // d23 reaches 30. 50 devices give dataCount 2, so 3 rows are fetched but the loop
            // stops after 2 records.
            int dataCount = 120 / devicesSize;
            int maxCount = Math.max(3, dataCount);
            // Marks the reading as in flight: a sleep reply turns this into isSend, and an error
            // reply clears it.
            data.trySending = true;
            DataDBHelper db = new DataDBHelper(context);
            // Reads sensor 1 rows from the track start until now. For the callers shown, track is
            // non-null here, because devices is empty whenever track is null.
            ArrayList<LBSimpleData> datas = db.getLastData(data.name, data.number, 1, 0, maxCount, track.timestampStart, (int) (System.currentTimeMillis() / 1000));
            ArrayList<LBSimpleData> datasSec = null;
            // Second channel is sensor 3 for type 1 and sensor 10 for type 2, matching the odd
            // inputs of the report command.
            if (device.deviceType != 0) {
                datasSec = db.getLastData(data.name, data.number, device.deviceType == 1 ? 3 : 10, 0, maxCount, track.timestampStart, (int) (System.currentTimeMillis() / 1000));
            }
            db.close();

            int datasSize = datas.size();
            int d23 = 0;
            for (int j = 0; j < datasSize; j++) {
                LBSimpleData simpleData = datas.get(j);
                int allSensor = 2;
                setTwoBytes(frame, dataLengthIndex, dataIndex, (currentTime - simpleData.timestamp));
                setTwoBytes(frame, dataLengthIndex, dataIndex + 1, (allSensor * i));
                setTwoBytes(frame, dataLengthIndex, dataIndex + 2, (simpleData.value));
                dataIndex += 3;
                d23++;
                if (datasSec != null) {
                    LBSimpleData simpleDataSec = datasSec.get(j);
                    int value2 = (int) simpleDataSec.value;
                    // Door-type second values are divided by 10 using integer division before
                    // sending.
                    if (device.deviceType == 2) {
                        value2 = simpleDataSec.value / 10;
                    }
                    setTwoBytes(frame, dataLengthIndex, dataIndex, (currentTime - simpleDataSec.timestamp));
                    setTwoBytes(frame, dataLengthIndex, dataIndex + 1, ((allSensor * i) + 1));
                    setTwoBytes(frame, dataLengthIndex, dataIndex + 2, (value2));
                    counter++;
                    dataIndex += 3;
                    d23++;
                }
                counter++;
                // d23 counts records for this device only, while counter counts them across all
                // devices and ends the whole history at 120.
                if (d23 >= dataCount) {
                    break;
                }
                if (counter == 120) {
                    break;
                }
            }

            if (counter == 120) {
                break;
            }
        }

        if (counter == 0) {
            logE("EMPTY DATA FOR " + devices.size() + " DEVICES");
        } else {
            logE("" + counter + " DATA FOR " + devices.size() + " DEVICES");
        }
        // Clamped so the count never exceeds the 120 records the area can hold.
        setTwoBytes(frame, dataLengthIndex, 88, counter <= 120 ? counter : 120);

        // ENDING
        int endingIndex = dataLengthIndex + 2 * (89 + 120 * 3);
        int length = endingIndex + 1;
        addLength(frame, length);
        // Computed after addLength, so the written length is covered by the checksum.
        byte finishSum = calculateSum(frame, length);
        frame[endingIndex] = finishSum;

        return Arrays.copyOf(frame, length);
    }

    /**
     * Answers a 0x81 request with one track's description. Here dataIndex is a byte index, and
     * each add*Value or addText call returns the index just past what it wrote. After the options
     * come the track id, track and car texts, 30 type codes, 30 device ids, 15 words packing two
     * device kinds each, 30 blocks of four thresholds, then a flag and the start and end times.
     */
    private byte[] createFrameMetadata(byte[] frame, byte[] src6, byte[] src13, LBTrack t, ArrayList<LBDevice> devices) {
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");

        //COMMAND
        frame[0] = (byte) 0x41;
        // Reply header: 0x41 followed by the command byte being answered.
        frame[1] = (byte) 0x81;

        dataIndex = add4bValue(frame, dataIndex, t.id);

        dataIndex = addText(frame, dataIndex, t.userTrackId);
        dataIndex = addText(frame, dataIndex, t.userCarId);

        int devicesSize = devices.size();
        int i = 0;
        // Slots beyond the device count are padded up to 30, so every later field keeps a fixed
        // offset.
        for (i = 0; i < devicesSize; i++) {
            LBDevice d = devices.get(i);
            int type = getLBXDeviceType(d);
            dataIndex = add1bValue(frame, dataIndex, type);
        }
        for (; i < 30; i++) {
            dataIndex = add1bValue(frame, dataIndex, 0);
        }

        for (i = 0; i < devicesSize; i++) {
            LBDevice d = devices.get(i);
            dataIndex = add4bValue(frame, dataIndex, d.deviceId);
        }
        for (; i < 30; i++) {
            dataIndex = add4bValue(frame, dataIndex, 0);
        }

        // Two devices share each word: the even-index device's kind goes in the low byte and the
        // odd one's in the high byte. Example: kinds 1 then 2 give 0x31 | 0xA1<<8 = 0xA131; an
        // unpaired last device is written alone after the loop.
        int ldtw = 0;
        int countA2B = 0;
        int iti = 0;
        for (i = 0; i < devicesSize; i++) {
            LBDevice d = devices.get(i);
            if (iti == 0) {
                ldtw = 0;
            }
            if (d.deviceType == 0) {
                ldtw |= (1 << (iti * 8));
            } else if (d.deviceType == 1) {
                ldtw |= (0x31 << (iti * 8));
            } else if (d.deviceType == 2) {
                ldtw |= (0xA1 << (iti * 8));
            }
            if (++iti == 2) {
                dataIndex = add2bValue(frame, dataIndex, ldtw);
                countA2B++;
                iti = 0;
            }
        }
        if (iti != 0) {
            dataIndex = add2bValue(frame, dataIndex, ldtw);
            countA2B++;
        }

        for (; countA2B < 15; countA2B++) {
            dataIndex = add2bValue(frame, dataIndex, 0);
        }

        // Thresholds in tenths: low and high temperature, then humidity low and high for type 1,
        // door alarm value and 0 for type 2, and zeros for type 0.
        for (i = 0; i < devicesSize; i++) {
            LBDevice d = devices.get(i);
            dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmTemperatureLow[0] * 10));
            dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmTemperatureHigh[0] * 10));
            if (d.deviceType == 0) {
                dataIndex = add2bValue(frame, dataIndex, 0);
                dataIndex = add2bValue(frame, dataIndex, 0);
            } else if (d.deviceType == 1) {
                dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmHumidityLow * 10));
                dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmHumidityHigh * 10));
            } else if (d.deviceType == 2) {
                dataIndex = add2bValue(frame, dataIndex, (int) d.alarmDoor[0]);
                dataIndex = add2bValue(frame, dataIndex, 0);
            }
        }
        for (; i < 30; i++) {
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
        }

        // When start equals end the flag is 1 and the end is sent as 0; otherwise the flag is 0
        // and both times are offsets from the 1420070400 base.
        byte configIdIncrement = t.timestampStart == t.timestampEnd ? (byte) 1 : (byte) 0;
        dataIndex = add2bValue(frame, dataIndex, (configIdIncrement & 255));
        dataIndex = add4bValue(frame, dataIndex, t.timestampStart - 1420070400);
        dataIndex = add4bValue(frame, dataIndex, t.timestampStart == t.timestampEnd ? 0 : t.timestampEnd - 1420070400);

        logE("createFrameMetadata id: " + t.id + " ConfigId: " + (t.timestampStart == t.timestampEnd ? 1 : 0) + " Time: " + simpleDateFormat.format(new Date(t.timestampStart * 1000L)) + " - " + (simpleDateFormat.format(new Date(t.timestampEnd * 1000L))));

        // ENDING
        int length = dataIndex + 1;
        addLength(frame, length);

        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;

        return Arrays.copyOf(frame, length);
    }

    /**
     * Reply to a metadata request that matched no track: the same header, a single zero byte as
     * payload, then the checksum.
     */
    private byte[] createFrameMetadataEnd(byte[] frame, byte[] src6, byte[] src13) {
        logE("createFrameMetadataEnd");
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");
        frame[0] = (byte) 0x41;
        frame[1] = (byte) 0x81;
        frame[dataIndex++] = 0;
        int length = dataIndex + 1;
        addLength(frame, length);
        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;
        return Arrays.copyOf(frame, length);
    }

    /**
     * Returns archived readings of one device and sensor whose timestamps fall inside [timeFrom,
     * timeTo], in the order the database returned them. The full list is read once per key and
     * cached. Copying stops once 151 entries are collected, which is enough for createReportFrame
     * to detect more than 150 matches.
     */
    private ArrayList<LBSimpleData> getData(int deviceId, int sensorId, int timeFrom, int timeTo) {
        String key = deviceId + "_" + sensorId;
        ArrayList<LBSimpleData> datas = new ArrayList<>();
        ArrayList<LBSimpleData> valuesDB = cacheValues.get(key);
        if (valuesDB == null) {
            DataDBHelper db = new DataDBHelper(context);
            valuesDB = db.getAllData("", deviceId, sensorId, 0);
            db.close();
            cacheValues.put(key, valuesDB);
        }
        int valuesDBSize = valuesDB.size();
        for (int i = 0; i < valuesDBSize; i++) {
            LBSimpleData r = valuesDB.get(i);
            if (r.timestamp >= timeFrom && r.timestamp <= timeTo) {
                datas.add(r);
            }
            if (datas.size() > 150) {
                break;
            }
        }
        return datas;
    }

    /**
     * Linear search of the devices field by deviceId; null when absent.
     */
    private LBDevice getDevice(int deviceId) {
        for (LBDevice d : devices) {
            if (d.deviceId == deviceId) {
                return d;
            }
        }
        return null;
    }

    //LB1=; LB2=; LB3=; LB5=; LB4=;

    private int getLBXDeviceType(LBDevice device) {
        // Maps model name and sensor kind to the peer's type code; any other combination, or a
        // null device, maps to 0, the same value used to pad empty slots.
        if (device != null) {
            switch (device.typeName) {
                case "LB-523":
                    switch (device.deviceType) {
                        case 0:
                            return 2; //LB2=;
                        case 1:
                            return 1; //LB1=;
                        case 2:
                            return 3; //LB3=;
                    }
                    break;
                case "LB-518":
                    switch (device.deviceType) {
                        case 0:
                            return 5; //LB5=;
                        case 1:
                            return 4; //LB4=;
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Answers a 0x83 request. Loads the track's devices from the database instead of using the
     * devices field and picks the device for input. Writes a one-byte count, then up to 150 pairs
     * of four-byte time offset and two-byte value.
     */
    private byte[] createReportFrame(byte[] frame, byte[] src6, byte[] src13, LBTrack track, int input, int timeFrom, int timeTo, boolean fileAlarm) {
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");
        frame[0] = (byte) 0x41;
        frame[1] = (byte) 0x83;

        DataDBHelper db = new DataDBHelper(context);
        ArrayList<LBDevice> devices = db.getDevices(track.id);

        db.close();
        ArrayList<LBSimpleData> datas = new ArrayList<>();
        // Input n refers to device n / 2; even inputs read sensor 1 and odd inputs read sensor 3
        // (sensor 10 for a door device).
        // Data is sent only once that device's archive has ended, or when fileAlarm is set;
        // otherwise an empty list is reported.
        LBDevice device = (input / 2 < devices.size()) ? devices.get(input / 2) : null;
        if (device == null) {
            logE("createReportFrame no device for input " + input);
        } else if (storeDataService.isArchiveEnded(device.id) || fileAlarm) {

            int deviceType = 1;
            if (input % 2 == 1) {
                deviceType = device.deviceType == 2 ? 10 : 3;
            }
            datas = getData(device.deviceId, deviceType, timeFrom, timeTo);
        } else {
            logE("createReportFrame archive in progress");
        }

        int dataLength = datas.size();
        // Example: 151 matches write 255 and send 150 pairs, while 40 matches write 40 and send
        // all 40.
        dataIndex = add1bValue(frame, dataIndex, (dataLength > 150) ? 255 : dataLength);
        LBSimpleData r = null;
        int count = 0;
        int maxSize = Math.min(150, dataLength);
        for (int i = 0; i < maxSize; i++) {
            r = datas.get(i);
            dataIndex = add4bValue(frame, dataIndex, r.timestamp - 1420070400);
            dataIndex = add2bValue(frame, dataIndex, r.value);
            count++;
        }

        // With no records, a second zero byte follows the zero count.
        if (count == 0) {
            dataIndex = add1bValue(frame, dataIndex, 0);
        }

        int length = dataIndex + 1;
        addLength(frame, length);
        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;
        logE((r == null ? "" : track.userCarId + " ")+"createReportFrame deviceId: " + (device == null ? "-" : String.valueOf(device.id)) + " Input:" + input + " length " + count + "/" + maxSize + " " + simpleDateFormat.format(timeFrom * 1000L) + " - " + simpleDateFormat.format(timeTo * 1000L));
        return Arrays.copyOf(frame, length);
    }

    /**
     * Answers 0x82 with each device name as text in device order, followed by exactly 30 zero
     * bytes whatever the device count.
     */
    private byte[] createFrameSensorsName(byte[] frame, byte[] src6, byte[] src13, ArrayList<LBDevice> devices) {
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");
        frame[0] = (byte) 0x41; //87
        frame[1] = (byte) 0x82; //88

        int devicesSize = devices.size();
        for (int i = 0; i < devicesSize; i++) {
            LBDevice device = devices.get(i);
            dataIndex = addText(frame, dataIndex, device.name);
        }
        for (int i = 0; i < 30; i++) {
            dataIndex = add1bValue(frame, dataIndex, 0);
        }

        // ENDING
        int length = dataIndex + 1;
        addLength(frame, length);
        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;
        return Arrays.copyOf(frame, length);
    }

    /**
     * Answers 0x86 with the same device blocks as the metadata frame (types, ids, kind words,
     * thresholds) but no track fields, built from the devices field as loaded by the last send.
     */
    private byte[] createFrameConfig(byte[] frame, byte[] src6, byte[] src13) {
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");
        logE("createFrameConfig " + dataIndex + " devices " + devices.size());
        frame[0] = (byte) 0x41; //87
        frame[1] = (byte) 0x86; //88

        int i = 0;
        for (i = 0; i < devices.size(); i++) {
            LBDevice d = devices.get(i);
            int type = getLBXDeviceType(d);
            dataIndex = add1bValue(frame, dataIndex, type);
        }
        for (; i < 30; i++) {
            dataIndex = add1bValue(frame, dataIndex, 0);
        }

        for (i = 0; i < devices.size(); i++) {
            LBDevice d = devices.get(i);
            dataIndex = add4bValue(frame, dataIndex, d.deviceId);
        }
        for (; i < 30; i++) {
            dataIndex = add4bValue(frame, dataIndex, 0);
        }

        int ldtw = 0;
        int countA2B = 0;
        int iti = 0;
        for (i = 0; i < devices.size(); i++) {
            LBDevice d = devices.get(i);
            if (iti == 0) {
                ldtw = 0;
            }
            if (d.deviceType == 0) {
                ldtw |= (1 << (iti * 8));
            } else if (d.deviceType == 1) {
                ldtw |= (0x31 << (iti * 8));
            } else if (d.deviceType == 2) {
                ldtw |= (0xA1 << (iti * 8));
            }
            if (++iti == 2) {
                dataIndex = add2bValue(frame, dataIndex, ldtw);
                countA2B++;
                iti = 0;
            }
        }
        if (iti != 0) {
            dataIndex = add2bValue(frame, dataIndex, ldtw);
            countA2B++;
        }

        for (; countA2B < 15; countA2B++) {
            dataIndex = add2bValue(frame, dataIndex, 0);
        }

        for (i = 0; i < devices.size(); i++) {
            LBDevice d = devices.get(i);
            dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmTemperatureLow[0] * 10));
            dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmTemperatureHigh[0] * 10));
            if (d.deviceType == 0) {
                dataIndex = add2bValue(frame, dataIndex, 0);
                dataIndex = add2bValue(frame, dataIndex, 0);
            } else if (d.deviceType == 1) {
                dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmHumidityLow * 10));
                dataIndex = add2bValue(frame, dataIndex, (int) (d.alarmHumidityHigh * 10));
            } else if (d.deviceType == 2) {
                dataIndex = add2bValue(frame, dataIndex, (int) d.alarmDoor[0]);
                dataIndex = add2bValue(frame, dataIndex, 0);
            }
        }
        for (; i < 30; i++) {
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
            dataIndex = add2bValue(frame, dataIndex, 0);
        }

        // ENDING
        int length = dataIndex + 1;
        addLength(frame, length);
        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;
        return Arrays.copyOf(frame, length);
    }

    /**
     * Generic single-text reply; the command byte is the low eight bits of cmd, echoing the
     * request.
     */
    private byte[] createTextFrame(int cmd, byte[] frame, byte[] src6, byte[] src13, String text) {
        logE("createTextFrame " + cmd + " --> " + text);
        int dataIndex = preapareFrameOption(frame, src6, src13, false, "TLB");
        frame[0] = (byte) 0x41; //87
        frame[1] = (byte) (cmd & 255); //88

        dataIndex = addText(frame, dataIndex, text);

        // ENDING
        int length = dataIndex + 1;
        addLength(frame, length);
        byte finishSum = calculateSum(frame, length);
        frame[dataIndex] = finishSum;
        return Arrays.copyOf(frame, length);
    }

    /**
     * Notifies the callback, stops the loop by clearing isActive and closes the socket; the thread
     * exits only after finishing its current pass.
     */
    private void release() {
        logE("Release");
        if (callback != null) {
            callback.serverReleased();
        }
        isActive = false;
        if (serverSocket != null) {
            serverSocket.close();
        }
        serverSocket = null;
    }

    /**
     * Starts the ending sequence: reloads devices and tracks, sends a data frame at once and marks
     * it in flight so the thread waits for the reply. The next responseCommandSleep sees
     * startEnding and calls release() and serverEnded(). serverStartEnding is reported only
     * outside manual mode.
     */
    @Override
    public void close() {
        startEnding = true;

        DataDBHelper db = new DataDBHelper(context);
        if (track != null) {
            devices = db.getDevices(track.id);
        } else {
            devices = new ArrayList<>();
        }
        tracks = db.getTracks(null);
        db.close();
        sendData(createFrameActualData(frame, devices, values));
        isSending = true;
        if (callback != null && !manualSend) {
            callback.serverStartEnding();
        }
    }

    /**
     * Each pass resolves the peer, sends if unsent readings exist or the wake interval has passed,
     * then either waits up to timeout ms for a reply or sleeps 500 ms. Exceptions inside the
     * send-and-receive part are logged and the loop carries on.
     */
    private class UDPServerThread extends Thread {
        public void run() {
            // One packet object is reused for every receive; getData points it at frame again each
            // time.
            DatagramPacket inPacket = new DatagramPacket(frame, frame.length);
            while (isActive) {
                try {
                    // An IP literal is resolved once; a host name is resolved again when still
                    // unresolved or after 5 * 60 * 1000 = 300000 ms.
                    if (ipAddress != null) {
                        if (inetAddress == null) {
                            inetAddress = InetAddress.getByName(ipAddress);
                        }
                    } else {
                        long newTimestamp = System.currentTimeMillis();
                        if (inetAddress == null || newTimestamp - ipDNSTimestamp > 5 * 60 * 1000) {
                            try {
                                // The address is first parsed as an https URL to extract the host;
                                // if that or the lookup throws, the same is tried with an http
                                // prefix. An exception from the second try reaches the outer
                                // catch, which pauses 500 ms and starts the next pass.
                                if (!urlAddress.contains("https://")) {
                                    URL url = new URL("https://" + urlAddress);
                                    inetAddress = InetAddress.getByName(url.getHost());
                                } else {
                                    inetAddress = InetAddress.getByName(new URL(urlAddress).getHost());
                                }

                            } catch (Exception e) {
                                if (!urlAddress.contains("http://") && !urlAddress.contains("https://")) {
                                    URL url = new URL("http://" + urlAddress);
                                    inetAddress = InetAddress.getByName(url.getHost());
                                } else {
                                    inetAddress = InetAddress.getByName(new URL(urlAddress).getHost());
                                }
                            }
                            // Rebuilds the address object from its numeric form, so later sends
                            // use a plain IP address.
                            String fix = inetAddress.getHostAddress();
                            inetAddress = InetAddress.getByName(fix);
                            ipDNSTimestamp = newTimestamp;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                try {
                    if (blockSending) {
                        continue;
                    }
                    // A reading is unsent when it is neither confirmed (isSend) nor already in a
                    // frame awaiting reply (trySending); the check runs only while nothing is in
                    // flight.
                    boolean isUnsendData = false;
                    if (!isSending) {
                        int valuesSize = values.size();
                        for (int i = 0; i < valuesSize; i++) {
                            LBData data = (LBData) values.values().toArray()[i];
                            if (!data.isSend && !data.trySending) {
                                isUnsendData = true;
                            }
                        }
                    }

                    // Sends at once when new readings exist and the address is resolved, without
                    // waiting for the wake interval.
                    if (isUnsendData && inetAddress != null) {
                        try {
                            serverSocket = new DatagramSocket(port);
                            serverSocket.setSoTimeout(timeout);
                        } catch (Exception e) {
                            // socket creation is retried in sendData
                        }
                        isSending = true;

                        DataDBHelper db = new DataDBHelper(context);
                        if (track != null) {
                            devices = db.getDevices(track.id);
                        } else {
                            devices = new ArrayList<>();
                        }
                        tracks = db.getTracks(null);
                        db.close();
                        byte[] sendFrame = createFrameActualData(frame, devices, values);
                        sendData(sendFrame);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Periodic send once lbxWakeUp seconds have passed since the last reply, for
                    // example 60 gives 60000 ms; skipped if the branch above already started an
                    // exchange this pass.
                    if (!isSending && (currentTimeMillis - lastTimestamp >= lbxWakeUp * 1000)) {

                        DataDBHelper db = new DataDBHelper(context);
                        if (track != null) {
                            devices = db.getDevices(track.id);
                        } else {
                            devices = new ArrayList<>();
                        }
                        tracks = db.getTracks(null);
                        db.close();
                        byte[] sendFrame = createFrameActualData(frame, devices, values);
                        sendData(sendFrame);
                        isSending = true;
                    }

                    // While a frame is in flight, each pass blocks in receive for up to timeout
                    // ms.
                    if (isSending) {
                        getData(inPacket);
                    }
                    if (!isSending) {
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    logE(e.toString());
                }
            }
        }

        /**
         * Receives one packet into frame and dispatches it. A timeout resets the exchange through
         * responseCommandSleep(true), including its 5 s pause, and reports the link down. In
         * manual mode, a timeout when manualSendCount is already 3 or more releases the server and
         * reports a manual-send error instead. Returns false on timeout and true once a packet was
         * handled, even if it was rejected.
         */
        private boolean getData(DatagramPacket inPacket) {

            //GET DATA
            Arrays.fill(frame, (byte) 0);
            inPacket.setData(frame);
            try {
                serverSocket.receive(inPacket);
            } catch (Exception e) {
                logE("getData TIMEOUT");
                if (manualSend && (manualSendCount++) >= 3) {
                    release();
                    callback.serverManualSendError();
                    return false;
                }
                responseCommandSleep(true);
                isConnected = false;
                callback.statusLBXServer(isConnected, timestampLastConnection);
                if (isEnding && ++endingTrialCount < 3) {
                    lastTimestamp=0;
                }
                if (isEnding && endingTrialCount >= 3) {
                    release();
                }
                return false;
            }
            if (isEnding) {
                lastTimestamp=0;
            }
            // Any received packet, valid or not, counts as contact and restarts the wake interval.
            timestampLastConnection = System.currentTimeMillis();
            lastTimestamp = System.currentTimeMillis();
            isConnected = true;
            callback.statusLBXServer(isConnected, timestampLastConnection);
            //CHECK

            int cmd = frame[1] & 0xFF;
            // Byte 1 is the command; bytes 2-3 hold the total frame length, which must lie between
            // 1 and the buffer size.
            int length = LBData.twoBytesToInt(frame, 2, true);
            if (length < 1 || length > frame.length) {
                Arrays.fill(frame, (byte) 0);
                responseCommandError();
                logE("getData WRONG LENGTH");
                return true;
            }
            // The packet is copied out before frame is cleared, because the reply builders reuse
            // frame.
            byte[] f = Arrays.copyOf(frame, length);
            Arrays.fill(frame, (byte) 0);
            // The last byte is a checksum over all preceding bytes; a mismatch is handled like any
            // other error.
            byte sum = f[length - 1];
            byte currentSum = calculateSum(f, length - 1);
            if (currentSum != sum) {
                responseCommandError();
                logE("getData WRONG SUM");
                return true;
            }

            //REPONSE
            byte[] src6 = new byte[0];
            byte[] src13 = new byte[0];
            length = f.length;
            for (int index = 0; index < length - 1; index++) {
                int cmdId = f[index];
                int cmdLength = f[index + 1] & 0xFF;

                if (cmdId == 13 && cmdLength == 2 && src13.length == 0) {
                    src13 = Arrays.copyOfRange(f, index + 2, index + 2 + cmdLength);
                }
                if (cmdId == 6 && cmdLength == 4 && src6.length == 0) {
                    src6 = Arrays.copyOfRange(f, index + 2, index + 2 + cmdLength);
                }
            }

            logE("[ACTION] RECEIVE " + getCmdName(cmd));
            // A metadata request clears the archive cache, so later data requests read the
            // database again.
            if (cmd == 0x81) {
                cacheValues.clear();
                responseCommandMetadata(f, src6, src13);
            } else if (cmd == 0x82) {
                responseCommandSensorsName(cmd, f, src6, src13);
            } else if (cmd == 0x83) {
                responseCommandData(f, src6, src13);
            } else if (cmd == 0x84) {
                responseCommandSensorName(cmd, f, src6, src13);
            } else if (cmd == 0x85) {
                // Sleep ends the exchange: notify, release when ending, then commit in-flight
                // readings, pausing 5 s only when not ending.
                callback.serverSleep();
                if(isEnding){
                    release();
                }
                responseCommandSleep(!isEnding);
            } else if (cmd == 0x86) {
                responseCommandConfig(src6, src13);
            } else if (cmd == 0x87) {
                responseCommandDeviceName(cmd, src6, src13);
            } else if (cmd == 0x88) {
                responseCommandSSID(cmd, src6, src13);
            } else if (cmd == 0x89) {
                responseCommandTrackName(cmd, src6, src13);
            } else if (cmd == 0x8A) {
                responseCommandCarName(cmd, src6, src13);
            } else {
                responseCommandError();
            }
            return true;
        }

        /**
         * The request ends with track id, start and end, four bytes each, before the checksum,
         * hence the 13-byte minimum. The reply describes the first stored track with an id at
         * least the requested one, or is the end frame when no such track exists.
         */
        private void responseCommandMetadata(byte[] f, byte[] src6, byte[] src13) {
            int length;
            Arrays.fill(frame, (byte) 0);
            if (f.length < 13) {
                responseCommandError();
                return;
            }
            length = f.length - 1;
            int trackId = LBData.fourBytesToInt(f, length - 12);
            int timestampStart = LBData.fourBytesToInt(f, length - 8);
            int timestampEnd = LBData.fourBytesToInt(f, length - 4);

            timestampStart += 1420070400;
            timestampEnd += 1420070400;
            byte[] sendFrame;
            LBTrack t = getLastTrack(trackId);
            if (t != null) {
                logE("[ACTION] SEND responseCommandMetadata trackId: " + t.id + " Time: --> " + simpleDateFormat.format(new Date(timestampStart * 1000L)) + " - " + (simpleDateFormat.format(new Date(timestampEnd * 1000L))));
                DataDBHelper db = new DataDBHelper(context);
                ArrayList<LBDevice> devices = db.getDevices(t.id);
                db.close();
                sendFrame = createFrameMetadata(frame, src6, src13, t, devices);
            } else {
                logE("responseCommandMetadata NO report with trackId: " + trackId);
                sendFrame = createFrameMetadataEnd(frame, src6, src13);
            }
            sendData(sendFrame);
        }

        /**
         * Request tail before the checksum: four-byte track id, one-byte input, four-byte from and
         * four-byte to. A zero to means now. The range is clamped up to the track start and, only
         * for a track whose end lies after its start, down to its end. An unknown track id gets no
         * reply, so the loop simply waits for another packet.
         */
        private void responseCommandData(byte[] f, byte[] src6, byte[] src13) {
            Arrays.fill(frame, (byte) 0);
            if (f.length < 14) {
                responseCommandError();
                return;
            }
            int length = f.length - 1;
            int trackId = LBData.fourBytesToInt(f, length - 13);
            int input = f[length - 9] & 0xFF;
            int timestampFrom = LBData.fourBytesToInt(f, length - 8);
            int timestampTo = LBData.fourBytesToInt(f, length - 4);

            timestampFrom += 1420070400;
            if (timestampTo == 0) {
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                timestampTo = currentTime;
            } else {
                timestampTo += 1420070400;
            }

            logE("[ACTION] SEND responseCommandData data ID: " + trackId + " input " + input + " " + simpleDateFormat.format(new Date((long) timestampFrom * 1000)) + " - " + simpleDateFormat.format(new Date((long) timestampTo * 1000)));

            byte[] sendFrame;
            LBTrack t = getTrack(trackId);
            if (t != null) {
                if (timestampFrom < t.timestampStart) {
                    timestampFrom = t.timestampStart;
                }
                if (t.timestampStart < t.timestampEnd && timestampTo > t.timestampEnd) {
                    timestampTo = t.timestampEnd;
                }
                sendFrame = createReportFrame(frame, src6, src13, t, input, timestampFrom, timestampTo, false);
                sendData(sendFrame);
            }
        }

        /**
         * Built from the devices field as loaded by the last data send.
         */
        private void responseCommandConfig(byte[] src6, byte[] src13) {
            Arrays.fill(frame, (byte) 0);
            byte[] sendFrame = createFrameConfig(frame, src6, src13);
            sendData(sendFrame);
            logE("[ACTION] SEND responseCommandConfig");
        }

        /**
         * The sensor index is the byte before the checksum and indexes the devices field; an
         * out-of-range index gets an empty name.
         */
        private void responseCommandSensorName(int cmd, byte[] f, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            if (f.length < 2) {
                responseCommandError();
                return;
            }
            int length = f.length;
            int input = f[length - 1 - 1] & 0xFF;
            logE("[ACTION] SEND responseCommandSensorName " + input + "/" + devices.size());
            String sensorName = "";
            if (input < devices.size()) {
                sensorName = devices.get(input).name;
            }
            sendFrame = createTextFrame(cmd, frame, src6, src13, sensorName);
            sendData(sendFrame);
        }

        /**
         * Track id is the four bytes before the checksum, and devices are loaded for that track
         * from the database; an unknown id sends nothing.
         */
        private void responseCommandSensorsName(int cmd, byte[] f, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            if (f.length < 5) {
                responseCommandError();
                return;
            }
            int length = f.length;
            int trackId = LBData.fourBytesToInt(f, length - 1 - 4);
            LBTrack t = getTrack(trackId);
            if (t != null) {
                DataDBHelper db = new DataDBHelper(context);
                ArrayList<LBDevice> devices = db.getDevices(t.id);
                db.close();
                sendFrame = createFrameSensorsName(frame, src6, src13, devices);
                sendData(sendFrame);
                logE("[ACTION] SEND responseCommandSensorsName " + trackId);
            } else {
                logE("[ACTION] EMPTY responseCommandSensorsName trackId " + trackId);
            }
        }

        /**
         * Abandons the exchange without replying. In-flight readings lose trySending, so the
         * unsent check picks them up on the next pass. isSending is cleared and the socket closed.
         */
        private void responseCommandError() {
            Arrays.fill(frame, (byte) 0);
            int valuesSize = values.size();
            for (int i = 0; i < valuesSize; i++) {
                LBData data = (LBData) values.values().toArray()[i];
                data.trySending = false;
            }
            logE("ERROR");
            isSending = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
        }

        /**
         * Ends a successful exchange: each reading that went out in the frame is marked isSend,
         * all trySending flags are cleared and the socket is closed. After an optional 5 s pause,
         * isSending is cleared so the loop may send again. If close() asked to end, release() and
         * serverEnded() happen here.
         */
        private void responseCommandSleep(boolean mSleepMore) {
            Arrays.fill(frame, (byte) 0);
            int valuesSize = values.size();
            for (int i = 0; i < valuesSize; i++) {
                LBData data = (LBData) values.values().toArray()[i];
                if (data.trySending) {
                    data.isSend = true;
                }
                data.trySending = false;
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
            if (mSleepMore) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isSending = false;

            //ENDING
            if (startEnding) {
                // Reset first so the ending runs once; with no callback the flag is consumed
                // without releasing.
                startEnding = false;

                if (callback != null) {

                    release();
                    callback.serverEnded();
                }
            }
        }

        /**
         * Replies with the name from the settings or from the last updateDeviceName call.
         */
        private void responseCommandDeviceName(int cmd, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            sendFrame = createTextFrame(cmd, frame, src6, src13, deviceName);
            sendData(sendFrame);
            logE("[ACTION] SEND responseCommandDeviceName");
        }

        /**
         * Replies with an empty text.
         */
        private void responseCommandSSID(int cmd, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            sendFrame = createTextFrame(cmd, frame, src6, src13, "");
            sendData(sendFrame);
            logE("[ACTION] SEND responseCommandSSID");
        }

        /**
         * The text comes from the track given to the constructor, not from a track named in the
         * request.
         */
        private void responseCommandTrackName(int cmd, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            sendFrame = createTextFrame(cmd, frame, src6, src13, track.userTrackId);
            sendData(sendFrame);
            logE("[ACTION] SEND responseCommandTrackName");
        }

        /**
         * Like the track name reply, this uses the constructor's track.
         */
        private void responseCommandCarName(int cmd, byte[] src6, byte[] src13) {
            byte[] sendFrame;
            Arrays.fill(frame, (byte) 0);
            sendFrame = createTextFrame(cmd, frame, src6, src13, track.userCarId);
            sendData(sendFrame);
            logE("[ACTION] SEND responseCommandCarName");
        }
    }

    /**
     * Label for log lines only; any byte outside 0x81 to 0x8A gets the error label.
     */
    private String getCmdName(int cmd) {
        switch (cmd) {
            case 0x81:
                return "<<<CMD metadata>>>";
            case 0x82:
                return "<<<CMD sensors names>>>";
            case 0x83:
                return "<<<CMD data>>>";
            case 0x84:
                return "<<<CMD config>>>";
            case 0x85:
                return "<<<CMD sleep>>>";
            case 0x86:
                return "<<<CMD config>>>";
            case 0x87:
                return "<<<CMD device name>>>";
            case 0x88:
                return "<<<CMD ssid>>>";
            case 0x89:
                return "<<<CMD track name>>>";
            case 0x8A:
                return "<<<CMD car name>>>";
        }
        return "<<<CMD ERROR>>>";
    }
}
