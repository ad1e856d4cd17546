package pl.draterel.store_logger.manager;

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
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBReport;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

public class UDPLBXServer {
    private StoreDataService storeDataService;

    private Context context;
    private String ipAddress;
    private String urlAddress;
    private int port;
    private DatagramSocket serverSocket;
    private InetAddress inetAddress;
    private String ssid;
    private String proxyLogin;
    private String proxyPassword;
    private String deviceName;

    private boolean isSending;
    private boolean blockSending;
    private long lastTimestamp;
    public int lbxWakeUp = 60;
    public int deviceId = 0;

    private ArrayList<LBDevice> devices;
    private ArrayList<LBReport> reports;
    private HashMap<Integer, LBData> values = new HashMap<>();
    private Location location;
    private LBTrack track;
    public boolean manualSend;

    private boolean isBLE;
    public int manualSendCount = 0;
    public void setTrack(LBTrack track) {
        this.track = track;
    }

    public UDPLBXServer() {
    }

    public UDPLBXServer(Context context, StoreDataService storeDataService, ServerLBXListener callback, SettingManager settingManager) {
        this.context = context;
        this.storeDataService = storeDataService;
        this.callback = callback;
        this.ssid = settingManager.ssid;
        this.proxyLogin = settingManager.proxyLogin;
        this.proxyPassword = settingManager.proxyPassword;
        this.deviceId = Integer.parseInt(settingManager.guid);
        this.deviceName = settingManager.name;

        String ipLBX = settingManager.ipLBX;
        int portLBX = Integer.parseInt(settingManager.portLBX);
        if (ipLBX != null && portLBX > 0) {
            this.port = portLBX;
            if (Patterns.IP_ADDRESS.matcher(ipLBX).matches()) {
                this.ipAddress = ipLBX;
            } else {
                this.urlAddress = ipLBX;
            }
            new UDPServerThread().start();
        }
        this.isBLE = settingManager.moduleType == 1;
    }

    private static void logE(String message) {
        MMLogManager.writeLog("[" + UDPLBXServer.class.getSimpleName() + "]" + message);
    }

    public void updateDeviceName(String name) {
        deviceName = name;
    }

    public void setNewData(LBData data) {
        values.put(data.number, data);
    }

    public void removeData(LBData data) {
        if (data != null) {
            values.remove(data.number);
        }
    }

    public void setNewLocation(Location location) {
        this.location = location;
    }

    public void forceSend(boolean isManual) {
        this.manualSend = isManual;
        if (isManual) {
            lbxWakeUp = 15;
        } else {
            lbxWakeUp = 60;
        }
        lastTimestamp = 0;
    }
    private long timestampLastConnection = 0;
    private boolean isConnected = false;

    public interface ServerLBXListener {
        void serverReleased();
        void serverSleep();
        void serverStartEnding();
        void serverEnded();
        void serverManualSendError();
        void statusLBXServer(boolean isConnected, long timestampLastConnection);
    }
    public ServerLBXListener callback;

    private boolean isEnding = false;
    private int endingTrialCount = 0;

    public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> { // to keep cached data in memory
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) { this.maxSize = maxSize; }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > maxSize; }
    }

    private LBReport getLastReport(int reportID) {
        for (int i = 0; i < reports.size(); i++) {
            LBReport report = reports.get(i);
            if (report.reportId >= reportID) {
                return report;
            }
        }
        return null;
    }

    private LBReport getReport(int reportID) {
        for (int i = 0; i < reports.size(); i++) {
            LBReport report = reports.get(i);
            if (report.reportId == reportID) {
                return report;
            }
        }
        return null;
    }

    protected byte calculateSum(byte[] values, int len) {
        byte sum = 0x00;
        for (int i = 0; i < len; i++) {
            sum += values[i];
        }
        sum = (byte)(0 - sum);
        return sum;
    }

    protected void setTwoBytes(byte[] data, int start, int number, int value) {
        data[start + number * 2 ] = (byte)(value & 0xFF);
        data[start + number * 2 + 1 ] = (byte)((value >> 8) & 0xFF);
    }

    protected void setFourBytes(byte[] data, int start, int number, int value) {
        data[start + number * 2 ] = (byte)(value & 0xFF);
        data[start + number * 2 + 1 ] = (byte)((value >> 8) & 0xFF);
        data[start + (number + 1) * 2 ] = (byte)((value >> 16) & 0xFF);
        data[start + (number + 1) * 2 + 1 ] = (byte)((value >> 24) & 0xFF);
    }

    protected int addText(byte[] data, int start, String value) {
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

    protected int add1bValue(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }

    protected int add2bValue(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }
    protected int add2bValue2(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 0) & 0xFF);
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        return currentOffset;
    }

    protected int add4bValue(byte[] data, int start, int value) {
        int currentOffset = start;
        data[currentOffset++] = (byte)((value >> 24) & 0xFF);
        data[currentOffset++] = (byte)((value >> 16) & 0xFF);
        data[currentOffset++] = (byte)((value >> 8) & 0xFF);
        data[currentOffset++] = (byte)(value & 0xFF);
        return currentOffset;
    }

    protected void addLength(byte[] data, int value) {
        data[2] = (byte)((value >> 8) & 0xFF);
        data[3] = (byte)(value & 0xFF);
    }

    protected static boolean checkSum(byte[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return (sum & 0xFF) == 0;
    }

    protected int preapareFrameOption(byte[] data, byte[] tag6Value, byte[] tag13Value, boolean addProxy, String type) {
        int currentOffset = 0;
        // header
        data[currentOffset++] = (byte)(0x81 & 0xFF);
        data[currentOffset++] = 7;
        // length placeholder, set later by addLength
        data[currentOffset++] = 0;
        data[currentOffset++] = 0;
        // frame type
        data[currentOffset++] = 15;
        data[currentOffset++] = (byte)(type.length() + 1 & 0xFF);
        data[currentOffset++] = 5;
        for (int i = 0; i < type.length(); i++) {
            data[currentOffset++] = (byte)(type.charAt(i) & 0xFF);
        }
        // application version and current date
        data[currentOffset++] = 15;
        data[currentOffset++] = 9;
        data[currentOffset++] = 16;
        data[currentOffset++] = (byte)(StoreLoggerApplication.version[0] & 0xFF);
        data[currentOffset++] = (byte)(StoreLoggerApplication.version[1] & 0xFF);
        data[currentOffset++] = (byte)(StoreLoggerApplication.version[2] & 0xFF);
        data[currentOffset++] = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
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
        currentOffset = add4bValue(data, currentOffset, deviceId);
        data[currentOffset++] = 15;
        data[currentOffset++] = 3;
        data[currentOffset++] = 20;
        data[currentOffset++] = 0;
        data[currentOffset++] = 1;
        // tag 6 -- received value or 4 random bytes
        data[currentOffset++] = 6;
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

    private byte[] createFrameActualData(byte[] frame, ArrayList<LBDevice> devices, HashMap<Integer, LBData> values) {
        logE("createFrameActualData " + StoreDataService.configId + "/" + StoreDataService.logId + "/" + StoreDataService.oldLogId);
        int currentOffset = preapareFrameOption(frame, null, null, !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword), "SL");
        // data
        // clear data
        for (int i = currentOffset; i < frame.length; i++) {
            frame[i] = 0;
        }
        // alarm -- start
        boolean alarm[] = new boolean[24 * 8];
        int index = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) { // 533 -- start
                for (int j = 0; j < 4; j++) {
                    alarm[index++] = data != null && data.alarmTLow[j];
                    alarm[index++] = data != null && data.alarmTHigh[j];
                }
                for (int j = 0; j < 2; j++) {
                    alarm[index++] = data != null && data.alarmDoorOpenLong[j];
                    alarm[index++] = data != null && data.alarmDoorOpenLong[j];
                }
            } else {// 533 -- end
                alarm[index++] = data != null && data.alarmTLow[0];
                alarm[index++] = data != null && data.alarmTHigh[0];
                if (device.deviceType == 0) { //T2
                    alarm[index++] = false;
                    alarm[index++] = false;
                }
                if (device.deviceType == 1) { // Humidity.
                    alarm[index++] = data != null && data.alarmHLow;
                    alarm[index++] = data != null && data.alarmHHigh;
                }
                if (device.deviceType == 2) { // Door status.
                    alarm[index++] = data != null && data.alarmDoorOpenLong[0];
                    alarm[index++] = data != null && data.alarmDoorOpenLong[0];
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
        for (int i = 0; i < 96 / 8; i++) {
            int mask = 0;
            for (int j = 0; j < 16; j++) {
                mask += (alarm[ptr++] ? 1 : 0) << j;
            }
            setTwoBytes(frame, currentOffset, i, mask);
        }
        // alarm -- end
        // error -- start
        boolean error[] = new boolean[24 * 4];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                for (int j = 0; j < 4; j++) {
                    error[index++] = data == null || (data.error[j] && data.temperatureEnable[j]);
                }
                for (int j = 0; j < 2; j++) {
                    error[index++] = data == null || (data.error[4 + j] && data.doorEnable[j]);
                }
            } else {
                error[index++] = data == null || data.error[0];
                if (device.deviceType == 0) { //T2
                    error[index++] = false;
                }
                if (device.deviceType == 1) { //Humidity
                    error[index++] = data == null || data.error[0];
                }
                if (device.deviceType == 2) { //Door status.
                    error[index++] = data == null || data.error[0];
                }
                error[index++] = false;
                error[index++] = false;
                error[index++] = false;
                error[index++] = false;
            }
        }
        ptr = 0;
        for (int i = 0; i < 96 / 16; i++) {
            int mask = 0;
            for (int j = 0; j < 16; j++) {
                mask += (error[ptr++] ? 1 : 0) << j;
            }
            setTwoBytes(frame, currentOffset, 12 + i, mask);
        }
        // error -- end
        // actual -- start
        index = 18;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (device.typeName.contains("533")) {
                setTwoBytes(frame, currentOffset, index++, data == null || !data.temperatureEnable[0]? 0 : (int)(data.currentValue[0] * 10f));
                setTwoBytes(frame, currentOffset, index++, data == null || !data.temperatureEnable[1]? 0 : (int)(data.currentValue[1] * 10f));
                setTwoBytes(frame, currentOffset, index++, data == null || !data.temperatureEnable[2]? 0 : (int)(data.currentValue[2] * 10f));
                setTwoBytes(frame, currentOffset, index++, data == null || !data.temperatureEnable[3]? 0 : (int)(data.currentValue[3] * 10f));
                setTwoBytes(frame, currentOffset, index++, data == null || !data.doorEnable[0]? 0 : data.doorCurrent[0]);
                setTwoBytes(frame, currentOffset, index++, data == null || !data.doorEnable[1]? 0 : data.doorCurrent[1]);
            } else {
                setTwoBytes(frame, currentOffset, index++, (int)(data == null ? 0 : data.currentValue[0] * 10f));
                if (device.deviceType == 0) {
                    setTwoBytes(frame, currentOffset, index++, 0);
                }
                if (device.deviceType == 2) { //Door status.
                    setTwoBytes(frame, currentOffset, index++, data == null ? 0 : data.doorCurrent[0]);
                }
                if (device.deviceType == 1) { //Humidity
                    setTwoBytes(frame, currentOffset, index++, data == null ? 0 : (int) (data.humidity * 10f));
                }
                setTwoBytes(frame, currentOffset, index++, 0);
                setTwoBytes(frame, currentOffset, index++, 0);
                setTwoBytes(frame, currentOffset, index++, 0);
                setTwoBytes(frame, currentOffset, index++, 0);
            }
        }
        // actual -- end
        // TIME REQ --  start
        setTwoBytes(frame, currentOffset, 108, lbxWakeUp); // cycle time
        int unixTime = (int) (System.currentTimeMillis() / 1000);
        setFourBytes(frame, currentOffset, 109, unixTime - 1420070400); //  LAST CONNECTION
        // TIME REQ --  end
        // CFG VER LOG ID -- start
        setTwoBytes(frame, currentOffset, 111, StoreDataService.configId);
        setTwoBytes(frame, currentOffset, 112, StoreDataService.logId);
        setTwoBytes(frame, currentOffset, 113, StoreDataService.oldLogId);
        // CFG VER LOG ID -- end
        int countDevices = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) { //actual data visible for devices with configured names
                data = null;
            }
            if (data != null) {
                if (device.typeName.contains("533")) {
                    for (int j = 0; j < 4; j++) {
                        if (data.temperatureEnable[j])
                            countDevices ++;
                    }
                    for (int j = 0; j < 2; j++) {
                        if (data.doorEnable[j])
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
        int MAXIMUM = 90;
        if (countDevices == 0) {
            countDevices = MAXIMUM;
        }
        MAXIMUM = Math.max(1, MAXIMUM / countDevices);
        int deviceID = 0;
        index = 115;
        int countData = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
            LBData data = values.get(device.deviceId);
            if (data != null && !TextUtils.equals(device.name, data.name)) { //actual data visible for devices with configured names
                data = null;
            }
            if (data != null) {
                data.trySending = true;
                DataDBHelper mDBHelper = new DataDBHelper(context);
                if (device.typeName.contains("533")) {
                    for (int j = 0; j < 4; j++) {
                        if (!data.temperatureEnable[j]) {
                            deviceID++;
                            continue;
                        }
                        ArrayList<LBSimpleData> actualData = mDBHelper.getLastData(data.name, data.number, 1, j, MAXIMUM);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            LBSimpleData item = actualData.get(k);
                            setTwoBytes(frame, currentOffset, index ++, unixTime - item.timestamp);
                            setTwoBytes(frame, currentOffset, index ++, deviceID);
                            setTwoBytes(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                    for (int j = 0; j < 2; j++) {
                        if (!data.doorEnable[j]) {
                            deviceID++;
                            continue;
                        }
                        ArrayList<LBSimpleData> actualData = mDBHelper.getLastData(data.name, data.number, 10, j, MAXIMUM);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            LBSimpleData item = actualData.get(k);
                            setTwoBytes(frame, currentOffset, index ++, unixTime - item.timestamp);
                            setTwoBytes(frame, currentOffset, index ++, deviceID);
                            setTwoBytes(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                } else {
                    ArrayList<LBSimpleData> actualData = mDBHelper.getLastData(data.name, data.number, 1, 0, MAXIMUM);
                    countData += actualData.size();
                    for (int k = 0; k < actualData.size(); k++) {
                        LBSimpleData item = actualData.get(k);
                        setTwoBytes(frame, currentOffset, index ++, unixTime - item.timestamp);
                        setTwoBytes(frame, currentOffset, index ++, deviceID);
                        setTwoBytes(frame, currentOffset, index ++, item.value);
                    }
                    deviceID++;
                    if (device.deviceType == 0) {// T2
                        deviceID++;
                    }
                    if (device.deviceType == 2) { //Door status.
                        actualData = mDBHelper.getLastData(data.name, data.number, 10, 0, MAXIMUM);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            LBSimpleData item = actualData.get(k);
                            setTwoBytes(frame, currentOffset, index ++, unixTime - item.timestamp);
                            setTwoBytes(frame, currentOffset, index ++, deviceID);
                            setTwoBytes(frame, currentOffset, index ++, item.value);
                        }
                        deviceID++;
                    }
                    if (device.deviceType == 1) {//Humidity
                        actualData = mDBHelper.getLastData(data.name, data.number, 3, 0, MAXIMUM);
                        countData += actualData.size();
                        for (int k = 0; k < actualData.size(); k++) {
                            LBSimpleData item = actualData.get(k);
                            setTwoBytes(frame, currentOffset, index ++, unixTime - item.timestamp);
                            setTwoBytes(frame, currentOffset, index ++, deviceID);
                            setTwoBytes(frame, currentOffset, index ++, item.value);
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
        setTwoBytes(frame, currentOffset, 114, countData);
        currentOffset = currentOffset + 770;
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        if (finalFrame.length > 1024) {
            throw new RuntimeException("TO LONG FRAME " + countData);
        }
        return finalFrame;
    }

    private byte[] createFrameMetadata(byte[] frame, byte[] tag6Value, byte[] tag13Value, LBReport report, int firstTimestamp, int lastTimestamp) {
        int currentOffset = preapareFrameOption(frame, tag6Value, tag13Value, false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x81 & 0xFF); // command response -- report
        currentOffset = add4bValue(frame, currentOffset, report.reportId); // report ID
        currentOffset = addText(frame, currentOffset, report.name); // report name
        currentOffset = add1bValue(frame, currentOffset, report.input); // report sensor id
        currentOffset = add1bValue(frame, currentOffset, getLBXDeviceType(getDevice(report.deviceId))); // report sensor type
        currentOffset = add4bValue(frame, currentOffset, report.deviceId); // report device id
        currentOffset = add1bValue(frame, currentOffset, report.inputType); // report type (temperature, humidity)
        currentOffset = add2bValue(frame, currentOffset, report.configId); // report config id
        if (firstTimestamp != 0) {
            firstTimestamp = firstTimestamp - 1420070400;
        }
        if (lastTimestamp != 0) {
            lastTimestamp = lastTimestamp - 1420070400;
        }
        currentOffset = add4bValue(frame, currentOffset, firstTimestamp); // report first data time
        currentOffset = add4bValue(frame, currentOffset, lastTimestamp); // report last data time
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    private byte[] createFrameMetadataEnd(byte[] frame, byte[] tag6Value, byte[] tag13Value) {
        logE("createFrameMetadataEnd");
        int currentOffset = preapareFrameOption(frame, tag6Value, tag13Value, false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x81 & 0xFF); // command response -- report
        frame[currentOffset++] = 0;
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    private ArrayList<LBSimpleData> getData(String tableName, LBReport report, int dateFrom, int dateTo) {
        String keyCached = tableName + "_" + report.inputType;
        ArrayList<LBSimpleData> result = new ArrayList<>();
        ArrayList<LBSimpleData> allData = cacheValues.get(keyCached);
        if (allData == null) {
            DataDBHelper dataDBHelper = new DataDBHelper(context);
            if (report.deviceTypeName.contains("533")) {
                if (report.inputType == 10) {
                    allData = dataDBHelper.getAllData(tableName, 0, report.inputType, report.input - 4);
                } else {
                    allData = dataDBHelper.getAllData(tableName, 0, report.inputType, report.input);
                }
            } else {
                allData = dataDBHelper.getAllData(tableName, 0, report.inputType, 0);
            }
            dataDBHelper.close();
            cacheValues.put(keyCached, allData);
        }
        for (int i = 0; i < allData.size(); i++) {
            LBSimpleData item = allData.get(i);
            if (item.timestamp >= dateFrom && item.timestamp <= dateTo) {
                result.add(item);
            }
            if (result.size() > 150) {
                break;
            }
        }
        return result;
    }

    private LBDevice getDevice(int id) {
        for (LBDevice device: devices) {
            if (device.deviceId == id) {
                return device;
            }
        }
        return null;
    }

    private int getLBXDeviceType(LBDevice device) {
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

    private byte[] createReportFrame(byte[] frame, byte[] tag6Value, byte[] tag13Value, LBReport report, int date0, int date1, boolean isReStarted) {
        int currentOffset = preapareFrameOption(frame, tag6Value, tag13Value,false, "SL");
        // data
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x82 & 0xFF); // command data response
        ArrayList<LBSimpleData> allData = new ArrayList<>();
        if (storeDataService.isArchiveEnded(report.deviceId) || isReStarted) {
            allData = getData(report.name, report, date0, date1);
        } else {
            logE("createReportFrame archive in progress");
        }
        int count = allData.size(); // report data -- max 150
        currentOffset = add1bValue(frame, currentOffset, count > 150 ? 0xff : count);
        if (count > 150) {
            count = 150;
        }
        int actualCount = 0;
        LBSimpleData item = null;
        for (int i = 0; i < count; i++) {
            item = allData.get(i);
            int tmp = item.timestamp - 1420070400;
            currentOffset = add4bValue(frame, currentOffset, tmp);
            currentOffset = add2bValue(frame, currentOffset, item.value);
            actualCount++;
        }
        if (actualCount == 0) { // when there is no data an additional 0 is sent
            currentOffset = add1bValue(frame, currentOffset, 0);
        }
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        logE((item == null ? "" : report.name + " ") + "createReportFrame ID: " + report.reportId + " Input: " + report.inputType + "/" + report.input + " " +currentOffset + " " + actualCount + "/" + count + " " + simpleDateFormat.format(new Date(date0 * 1000L)) + " - " + simpleDateFormat.format(new Date(date1 * 1000L)));
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    private byte[] createFrameConfig(byte[] frame, byte[] tag6Value, byte[] tag13Value) {
        int currentOffset = preapareFrameOption(frame, tag6Value, tag13Value,false, "SL");
        // data
        logE("createFrameConfig " + currentOffset + " devices " + devices.size());
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(0x85 &0xFF); // command config response
        int index = 0;
        for (index = 0; index < devices.size(); index++) { // types
            currentOffset = add1bValue(frame, currentOffset, getLBXDeviceType(devices.get(index)));
        }
        for (; index < 15; index++) {
            currentOffset = add1bValue(frame, currentOffset, 0);
        }
        for (index = 0; index < devices.size(); index++) { // ids
            currentOffset = add4bValue(frame, currentOffset, devices.get(index).deviceId);
        }
        for (; index < 15; index++) {
            currentOffset = add4bValue(frame, currentOffset, 0);
        }
        byte[] inputTypes = new byte[92];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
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
        for (index = 0; index < inputTypes.length / 4; index++) {
            int mask = inputTypes[index * 4] + (inputTypes[index * 4 + 1] << 4) + (inputTypes[index * 4 + 2] << 8) + (inputTypes[index * 4 + 3] << 12);
            currentOffset = add2bValue(frame, currentOffset, mask);
        }
        int alarm[] = new int[60 * 3];
        index = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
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
            currentOffset = add2bValue(frame, currentOffset, alarm[2*index]);
            currentOffset = add2bValue(frame, currentOffset, alarm[2*index + 1]);
        }
        boolean mask[] = new boolean[24 * 4];
        index = 0;
        int mask1 = 0;
        int ptr = 0;
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = devices.get(i);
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
        for (index = 0; index < mask.length; index++) {
            mask1 = mask1 + ((mask[index] ? 1 : 0) << ptr++);
            if (ptr == 8) {
                currentOffset = add1bValue(frame, currentOffset, mask1);
                ptr = 0;
                mask1 = 0;
            }
        }
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    private byte[] createTextFrame(int commandType, byte[] frame, byte[] tag6Value, byte[] tag13Value, String name) {
        logE("createTextFrame " + commandType +" --> " + name);
        int currentOffset = preapareFrameOption(frame, tag6Value, tag13Value,false, "SL");
        frame[0] = 0x41; //data -- header
        frame[1] = (byte)(commandType & 0xFF);
        currentOffset = addText(frame, currentOffset, name);
        addLength(frame, currentOffset + 1);
        frame[currentOffset++] = calculateSum(frame, currentOffset);
        byte[] finalFrame = Arrays.copyOf(frame, currentOffset);
        return finalFrame;
    }

    byte[] frame = new byte[1024];
    private int timeout = 10000;
    public boolean isActive = true;
    private long ipDNSTimestamp;
    private class UDPServerThread extends Thread {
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
            int length = LBData.twoBytesToInt(frame, 2, true);
            if (length < 5 || length > packet.getLength()) {
                Arrays.fill(frame, (byte) 0);
                responseCommandError();
                logE("getData WRONG LENGTH");
                return true;
            }
            byte[] messageFrame = Arrays.copyOf(frame, length);
            Arrays.fill(frame, (byte) 0);
            byte sum = messageFrame[length - 1];
            byte calculatedSum = calculateSum(messageFrame, length - 1);
            if (calculatedSum != sum) {
                responseCommandError();
                logE("getData WRONG SUM");
                return true;
            }
            byte[] data6 = new byte[0];
            byte[] data13 = new byte[0];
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
                cacheValues.clear();
                responseCommandMetadata(messageFrame, data6, data13);
            } else if (typeCommand == 0x82) {// data
                responseCommandData(messageFrame,data6, data13);
            } else if (typeCommand == 0x84) {// sleep
                callback.serverSleep();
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

        @Override
        public void run() {
            DatagramPacket packet = new DatagramPacket(frame, frame.length);
            while (isActive) {
                try {
                    if (ipAddress != null) {
                        if (inetAddress == null) {
                            inetAddress = InetAddress.getByName(ipAddress);
                        }
                    } else {
                        long timestamp = System.currentTimeMillis();
                        if (inetAddress == null || (timestamp - ipDNSTimestamp) > 300000) { // refresh DNS every 5 minutes
                            try {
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
                            String ip = inetAddress.getHostAddress();
                            inetAddress = InetAddress.getByName(ip);
                            ipDNSTimestamp = timestamp;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
                try {
                    if (blockSending) {
                        continue;
                    }
                    boolean isData = false;
                    if (!isSending) {
                        int countCurrentValues = values.size();
                        for (int i = 0; i < countCurrentValues; i++) {
                            LBData item = (LBData) values.values().toArray()[i];
                            if ((!item.isSend) && (!item.trySending)) {
                                isData = true;
                            }
                        }
                    }
                    if (isData && inetAddress != null) { // data
                        try {
                            serverSocket = new DatagramSocket(port);
                            serverSocket.setSoTimeout(timeout);
                        } catch (Exception e) {}
                        isSending = true;
                        DataDBHelper dataDBHelper = new DataDBHelper(context);
                        devices = dataDBHelper.getDevices(isBLE ? new String[] {"LB-518"} : new String[] {"LB-523", "LB-533"});
                        reports = dataDBHelper.getReports(isBLE ? new String[] {"LB-518"} : new String[] {"LB-523", "LB-533"});
                        dataDBHelper.close();
                        byte[] message = createFrameActualData(frame, devices, values);
                        sendData(message);
                    }
                    long timestampID = System.currentTimeMillis();
                    if (!isSending && timestampID - lastTimestamp >= lbxWakeUp * 1000) { //wake up server
                        DataDBHelper dataDBHelper = new DataDBHelper(context);
                        devices = dataDBHelper.getDevices(isBLE ? new String[] {"LB-518"} : new String[] {"LB-523", "LB-533"});
                        reports = dataDBHelper.getReports(isBLE ? new String[] {"LB-518"} : new String[] {"LB-523", "LB-533"});
                        dataDBHelper.close();
                        byte[] message = createFrameActualData(frame, devices, values);
                        sendData(message);
                        isSending = true;
                    }
                    if (isSending) {
                        getData(packet);
                    }
                    if (!isSending) {
                        sleep(500);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            logE("SEND TO LBX ENDED");
        }

        private void responseCommandMetadata(byte[] message, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            if (message.length < 13) {
                responseCommandError();
                return;
            }
            int index = message.length - 1;
            int report_ID = LBData.fourBytesToInt(message, index - 12);
            int from = LBData.fourBytesToInt(message, index - 8);
            int to = LBData.fourBytesToInt(message, index - 4);
            int fromTime = from + 1420070400;
            int toTime = to + 1420070400;
            if (to == 0) {
                toTime = (int) (System.currentTimeMillis()/1000);
            }
            logE("responseCommandMetadata reportId: " + report_ID + " Time: --> " + simpleDateFormat.format(new Date(fromTime * 1000L)) + " - " +  simpleDateFormat.format(new Date(toTime * 1000L)));
            LBReport reportMetadata = getLastReport(report_ID);
            byte[] finalFrame;
            if (reportMetadata != null) {
                DataDBHelper dataDBHelper = new DataDBHelper(context); // get here the first data
                int firstTimestamp = dataDBHelper.getFirstTimestampAfterTime(reportMetadata.tableName, fromTime);
                int lastTimestamp = dataDBHelper.getLastTimestampBeforeTime(reportMetadata.tableName, toTime);
                dataDBHelper.close();
                finalFrame = createFrameMetadata(frame, Data6, Data13, reportMetadata, firstTimestamp, lastTimestamp);
            } else {
                logE("responseCommandMetadata NO report with reportId: " + report_ID);
                finalFrame = createFrameMetadataEnd(frame, Data6, Data13);
            }
            sendData(finalFrame);
        }

        private void responseCommandData(byte[] message, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte)0);
            if (message.length < 13) {
                responseCommandError();
                return;
            }
            int index = message.length - 1;
            int report_ID = LBData.fourBytesToInt(message, index - 12);
            int date0 = LBData.fourBytesToInt(message, index - 8);
            int date1 = LBData.fourBytesToInt(message, index - 4);
            date0 = date0 + 1420070400;
            date1 = date1 + 1420070400;
            logE("responseCommandData data ID: " + report_ID + " " + simpleDateFormat.format( new Date(date0 * 1000L)) + " - " +  simpleDateFormat.format(new Date(date1 * 1000L)));
            LBReport reportMetadata = getReport(report_ID);
            if (reportMetadata != null) {
                byte[] finalFrame = createReportFrame(frame, Data6, Data13,  reportMetadata, date0, date1, false);
                sendData(finalFrame);
            }
        }

        private void responseCommandConfig(byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            byte[] finalFrame = createFrameConfig(frame,Data6, Data13);
            sendData(finalFrame);
        }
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
        private void responseCommandError() {
            Arrays.fill(frame, (byte)0);
            int countCurrentValues = values.size();
            for (int i = 0; i < countCurrentValues; i++) {
                LBData item = (LBData) values.values().toArray()[i];
                item.trySending = false;
            }
            logE("ERROR");
            isSending = false;
            if (serverSocket != null) {
                serverSocket.close();
            }
            serverSocket = null;
        }
        private void responseCommandSleep(boolean isNormalSleep) {
            Arrays.fill(frame, (byte)0);
            int countCurrentValues = values.size();
            for (int i = 0; i < countCurrentValues; i++) {
                LBData item = (LBData) values.values().toArray()[i];
                if (item.trySending) {
                    item.isSend = true;
                }
                item.trySending = false;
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

        private void responseCommandDeviceName(int commandType, byte[] Data6, byte[] Data13) {
            Arrays.fill(frame, (byte) 0);
            byte[] finalFrame = createTextFrame(commandType, frame, Data6, Data13, deviceName);
            sendData(finalFrame);
        }
    }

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

    private MaxSizeHashMap<String, ArrayList<LBSimpleData>> cacheValues = new MaxSizeHashMap<>(1);

    public void close() {
        logE("Close");
        release();
    }
    private void release() {
        logE("Release");
        if (callback != null) callback.serverReleased();
        isActive = false;
        if (serverSocket != null) serverSocket.close();
        serverSocket = null;
    }
}
