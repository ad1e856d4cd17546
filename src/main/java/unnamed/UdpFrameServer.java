/*
 * Runs a UDP exchange with a remote server for the current track. A ListenerThread, started by the
 * constructor, resolves the server address, periodically builds a data frame from the track's
 * devices, their latest readings and recent stored samples, and sends it. It then blocks on one
 * reply at a time and answers each command code with its own frame (metadata, sensor names,
 * archived samples, GPS points, configuration or a text field), or ends the session. Every frame
 * is assembled in the one shared buf and copied out before sending. The sendingData flag switches
 * the thread between sending and receiving; handleError and stopSession clear it, and finish
 * followed by stopSession tears the whole server down.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Incoming frames carry the command in byte 1 and their length at byte 2; replies to commands set
 * byte 0 to 'A' and byte 1 to the command code, and every frame ends in a checksum byte.
 * Timestamps on the wire are Unix seconds minus 1420070400.
 */
public class UdpFrameServer extends SenderBase
{
    /**
     * Loop condition of ListenerThread; only stop clears it, and the loop then ends after its
     * current pass.
     */
    public boolean running = true;
    /**
     * Serves both as the receive buffer and as the build area for every outgoing frame, so each
     * builder copies its frame with Arrays.copyOf before buf is cleared or refilled. The data
     * frame alone takes its header offset plus 933 bytes of it.
     */
    public byte[] buf = new byte[2048];
    /**
     * Time of the last packet received; passed with the status flag to setLbxStatus both on
     * success and on a timeout.
     */
    public long lastReceiveTime = 0;
    public boolean connected = false;
    public int errorCount = 0;
    /**
     * Receive timeout applied when sendPacket creates the socket; a reply that takes longer sends
     * getData down its timeout path.
     */
    public int socketTimeoutMs = 10000;
    /**
     * Filled by ListenerThread: once for a literal IP, or again every five minutes for a host
     * name.
     */
    public InetAddress serverAddress;
    public DatagramSocket socket = null;
    public Context context;
    public LBTrack track;
    /**
     * The constructor sets exactly one of ipAddress and hostname, depending on whether the
     * configured address matches Patterns.IP_ADDRESS.
     */
    public String ipAddress;
    public String hostname;
    public int port;
    public String deviceName;
    /**
     * Devices of the current track, reloaded from the database before each data frame; the 0x84
     * and 0x86 replies reuse the list from the latest load.
     */
    public ArrayList<DeviceConfig> devices;
    /**
     * All tracks from the latest load; findTrackById and the 0x81 reply search it.
     */
    public ArrayList<LBTrack> tracks;
    /**
     * Latest reading per device, keyed by deviceId; a device without an entry is reported as
     * having no data, and the sending and sent flags of the entries are updated by handleError and
     * stopSession.
     */
    public HashMap<Integer, LBData> dataMap = new HashMap<>();
    /**
     * Time of the last host name lookup, compared against a 300000 ms (five minute) refresh
     * window.
     */
    public long lastResolveTime = 0;
    /**
     * True from the moment a data frame is sent until handleError or stopSession runs; while it is
     * set, ListenerThread receives instead of sending, so only one data frame is outstanding at a
     * time.
     */
    public boolean sendingData = false;
    /**
     * Set by finish; the next stopSession sees it, clears it and stops the whole server.
     */
    public boolean sessionActive;
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stamped on every received reply, so the send interval counts from the last answer;
     * setFastMode sets it to 0 to force an immediate send.
     */
    public long lastSendTime = 0;
    public Callback callback;
    public StoreDataService service;
    /**
     * When non-null, its position goes into slots 84 to 87 of each data frame; otherwise those
     * slots stay 0.
     */
    public Location lastLocation;
    /**
     * Holds the full sample list of the one archive table read last, keyed by
     * "deviceId_sensorType"; with capacity 1, reading another table replaces it, and a 0x81
     * request clears it.
     */
    public LruCache<String, ArrayList<Sample>> archiveCache = new LruCache<String, ArrayList<Sample>>(1);

    //--------------------------------------------------------------------------------------
    public UdpFrameServer(Context context, LBTrack track, StoreDataService service, Callback callback, SettingManager settingManager)
    {
        this.context = context;
        this.track = track;
        this.service = service;

        this.callback = callback;

        // Proxy credentials go into base-class fields; buildDataFrame adds them to the header only
        // if both are non-empty.
        proxyLogin = settingManager.proxyLogin;
        proxyPassword = settingManager.proxyPassword;
        // Integer.parseInt throws NumberFormatException for a non-numeric guid or port, so
        // construction fails before any thread starts.
        guid = Integer.parseInt(settingManager.guid);
        this.deviceName = settingManager.name;

        String serverAddress = settingManager.lbxIp;
        int serverPort = Integer.parseInt(settingManager.lbxPort);

        // With no address, or a port of 0 or less, no ListenerThread is started and the object
        // never sends anything.
        if(serverAddress != null && serverPort > 0)
        {
            this.port = serverPort;
            if(Patterns.IP_ADDRESS.matcher(serverAddress).matches())
                this.ipAddress = serverAddress;
            else
                this.hostname = serverAddress;
            // The thread does the resolving and sending, so the constructor returns without doing
            // any network work.
            new ListenerThread().start();
        }
    }

    //--------------------------------------------------------------------------------------
    @Override
    public void finish()
    {
        // Marks the session as ending: whichever stopSession runs next, after the server's reply
        // or a receive timeout, will then call stop and broadcast "end-ending".
        sessionActive = true;

        // Reloads the track's devices and the track list so the final frame and any follow-up
        // replies use current data; with no track the device list is empty.
        StoreDatabase db = new StoreDatabase(context);

        if(track != null)
            devices = db.listTrackDevices(track.id);
        else
            devices = new ArrayList<>();
        tracks = db.queryTracks(null);
        db.close();

        // Sends one last data frame right away instead of waiting for the interval.
        byte[] responseLastData = buildDataFrame(buf, devices, dataMap, null, null);
        sendPacket(responseLastData);

        // Puts ListenerThread into receive mode so it waits for the server's answer to this frame
        // rather than sending another.
        sendingData = true;

        // The start-ending broadcast is skipped in fast mode; callback must be a StoreDataService
        // here, since the cast would otherwise throw ClassCastException.
        if(callback != null && !this.fastMode)
        {
            StoreDataService sd = (StoreDataService) callback;
            sd.log("serverStartEnding");

            Intent broadcastIntent = new Intent("event-data");
            broadcastIntent.putExtra("command", "start-ending");
            BroadcastHub.getInstance(sd.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void shutdown()
    {
        // Stops at once: turns off a running hotspot, ends the loop and closes the socket, without
        // the final frame that finish sends.
        stop(this);
    }

    @Override
    public void setFastMode(boolean fast)
    {
        this.fastMode = fast;

        // Fast mode sends every 15 seconds and normal mode every 60; the value also goes into slot
        // 76 of each data frame.
        if(fast)
            intervalSeconds = 15;
        else
            intervalSeconds = 60;

        // Zero makes the elapsed time exceed any interval, so the next loop pass sends at once
        // unless a reply is still awaited.
        lastSendTime = 0;
    }

    //--------------------------------------------------------------------------------------
    public final byte[] buildDataFrame(byte[] rb, ArrayList<DeviceConfig> devices, HashMap<Integer, LBData> dataMap, byte[] f1, byte[] f2)
    {
        // Slot numbers passed to putWordAt and putDwordAt count from frameStartOffset, and a dword
        // occupies two slots, which is why slot 77 is followed by 79. The layout is: alarm words
        // from slot 0, no-data words from slot 8, two slots per device from slot 16, fixed fields
        // 76 to 89, the record count at 90, and records from 91.
        int frameStartOffset;
        int trackId = (track != null) ? track.id : 0;
        log("createFrameActualData trackId: " + trackId + " ---> " + StoreDataService.configId + "/" + StoreDataService.recordId + "/" + StoreDataService.reportId);

        // Proxy credentials go into the header only when both login and password are present.
        boolean addProxy = !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword);
        frameStartOffset = writeHeader(rb, f1, f2, addProxy, "TLB");

        // Zeroes the payload so that slots this frame does not write (missing devices, no
        // location, unused records) read as 0 rather than as leftovers of an earlier frame in the
        // shared buffer.
        for(int i = frameStartOffset; i < rb.length; i++)
            rb[i] = 0;

        // Each device takes 4 bits of an alarm word and 2 bits of a no-data word, so one word of
        // each kind holds 4 devices. Devices 0 to 3 go to alarm slot 0 and no-data slot 8, devices
        // 4 to 7 to slots 1 and 9, and so on; alarmPos and noDataBit track the position inside the
        // word being filled.
        int alarmPos = 0;
        int alarmWord = 0;
        int noDataBit = 0;
        int noDataSlot = 8;
        int alarmSlot = 0;
        int noDataWord = 0;
        int index = 0;
        for(; index < devices.size(); index++)
        {
            // A fresh word starts whenever the previous one was just flushed.
            if(alarmPos == 0)
                alarmWord = 0;
            if(noDataBit == 0)
                noDataWord = 0;
            DeviceConfig config = devices.get(index);
            LBData data = dataMap.get(config.deviceId);

            // A device without a reading keeps its 4 alarm bits at 0 but still advances the
            // position, and it sets both of its no-data bits; for example, a missing first device
            // gives a no-data word of 0b11.
            if(data == null)
            {
                alarmPos++;
                if(alarmPos == 4)
                {
                    putWordAt(rb, frameStartOffset, alarmSlot, alarmWord);
                    // alarmSlot advances here, after the word was stored in the current slot, so
                    // the logged label counts from 1.
                    log("A" + ++alarmSlot + " " + Integer.toString(alarmWord, 2));

                    alarmPos = 0;
                }
                noDataWord += (1 << noDataBit);
                noDataWord += (1 << (noDataBit + 1));
                noDataBit += 2;
                if(noDataBit == 8)
                {
                    putWordAt(rb, frameStartOffset, noDataSlot++, noDataWord);
                    log("E" + noDataSlot + " " + Integer.toString(noDataWord, 2));
                    noDataBit = 0;
                }
            }
            else
            {
                // Only the first channel of each alert array is reported.
                int lowAlert = data.lowAlerts[0] ? 1 : 0;
                int highAlert = data.highAlerts[0] ? 1 : 0;
                int levelLowAlert = data.levelLowAlert ? 1 : 0;
                int levelHighAlert = data.levelHighAlert ? 1 : 0;
                int doorAlert = data.doorAlerts[0] ? 1 : 0;

                // The bits of one device, from low to high, are: low alert, high alert, then
                // either the door alert in mode 2 or the level-low and level-high alerts in mode
                // 1. Example: a high alert on the device at position 2 adds 1 << 9 = 512.
                alarmWord += lowAlert << alarmPos * 4;
                alarmWord += highAlert << (alarmPos * 4 + 1);
                if(data.mode == 2)
                    alarmWord += doorAlert << (alarmPos * 4 + 2);
                if(data.mode == 1)
                {
                    alarmWord += levelLowAlert << (alarmPos * 4 + 2);
                    alarmWord += levelHighAlert << (alarmPos * 4 + 3);
                }

                alarmPos++;
                if(alarmPos == 4)
                {
                    putWordAt(rb, frameStartOffset, alarmSlot, alarmWord);
                    log("A" + ++alarmSlot + " " + Integer.toString(alarmWord, 2));

                    alarmPos = 0;
                }

                // A device with data leaves its two no-data bits at 0 but still takes their place.
                noDataBit += 2;
                if(noDataBit == 8)
                {
                    putWordAt(rb, frameStartOffset, noDataSlot++, noDataWord);
                    log("E" + noDataSlot + " " + Integer.toString(noDataWord, 2));
                    noDataBit = 0;
                }

                // Temperature is sent in tenths, truncated toward zero: 23.47 becomes 234 and
                // -5.06 becomes -50.
                int value = (int) (data.temperatures[0] * 10F);
                value = value == 0 ? 0 : value;

                // Two slots per device from slot 16, so device 29 uses slots 74 and 75, the last
                // ones before the fixed field at 76.
                int baseIndex = 16 + index * 2;
                putWordAt(rb, frameStartOffset, baseIndex, value);

                // The second slot holds the counter in mode 2 or the level in tenths in mode 1; in
                // any other mode it stays 0.
                if(data.mode == 2)
                    putWordAt(rb, frameStartOffset, baseIndex + 1, data.counters[0]);
                if(data.mode == 1)
                    putWordAt(rb, frameStartOffset, baseIndex + 1, (int) (data.level * 10F));
            }
        }

        // Flushes a partly filled word; with 6 devices, for example, alarm slot 1 ends up holding
        // devices 4 and 5.
        if(alarmPos != 0)
        {
            putWordAt(rb, frameStartOffset, alarmSlot, alarmWord);
            log("A" + alarmSlot + " " + Integer.toString(alarmWord, 2));
        }

        if(noDataBit != 0)
        {
            putWordAt(rb, frameStartOffset, noDataSlot, noDataWord);
            log("E" + noDataSlot + " " + Integer.toString(noDataWord, 2));
        }

        // The fixed fields follow the device area: interval, time, ids, position and distance.
        putWordAt(rb, frameStartOffset, 76, intervalSeconds); //TRANSMISSION INTERVAL

        // The current time in seconds is also the reference for the ages of every sample and
        // location below.
        int seconds = (int) (System.currentTimeMillis() / 1000);
        // Sent relative to the fixed offset 1420070400, as are all wire timestamps in this class.
        putDwordAt(rb, frameStartOffset, 77, seconds - 1420070400);  //SERVER TIME

        putWordAt(rb, frameStartOffset, 79, StoreDataService.configId);
        putDwordAt(rb, frameStartOffset, 80, trackId);
        putWordAt(rb, frameStartOffset, 82, StoreDataService.recordId);
        putWordAt(rb, frameStartOffset, 83, StoreDataService.reportId);

        if(lastLocation != null)
        {
            // Coordinates are narrowed to float and sent as their raw IEEE 754 bits.
            putDwordAt(rb, frameStartOffset, 84, Float.floatToRawIntBits((float) lastLocation.getLatitude()));
            putDwordAt(rb, frameStartOffset, 86, Float.floatToRawIntBits((float) lastLocation.getLongitude()));
        }

        if(track != null)
            putDwordAt(rb, frameStartOffset, 88, track.gpsDistance);

        // Records of three slots each (age in seconds, channel, value) start at slot 91; at most
        // 120 sample records are written in total, and slot 90 receives the count once all records
        // are written.
        int samplesTransmitted = 0;
        int dataPtr = 91;

        for(int idx = 0; idx < devices.size(); idx++)
        {
            DeviceConfig config = devices.get(idx);
            LBData lbData = dataMap.get(config.deviceId);
            if(lbData != null)
            {
                // The 120 records are shared out by device count, but at least 3 samples are read
                // per channel; 8 devices give a quota of 15 each, while 50 devices give a quota of
                // 2 with 3 still read.
                int maxSampleStore = 120 / devices.size();
                int max = Math.max(3, maxSampleStore);
                // Marks the reading as in flight; stopSession later turns that into sent, and
                // handleError resets it to false.
                lbData.sending = true;
                ArrayList<Sample> dataSamples1;
                ArrayList<Sample> dataSamples2 = null;

                StoreDatabase db = new StoreDatabase(context);
                // Reads samples since the track start, so track must be non-null whenever dataMap
                // holds a reading for a listed device.
                dataSamples1 = db.loadRecentSamples(lbData.deviceId, 1, 0, max, this.track.timestampStart);
                // A second channel is read for devices whose deviceType is not 0: sensor type 3
                // for type 1 and 10 otherwise, the same mapping the 0x83 reply uses.
                if(config.deviceType != 0)
                    dataSamples2 = db.loadRecentSamples(lbData.deviceId, config.deviceType == 1 ? 3 : 10, 0, max, this.track.timestampStart);
                db.close();

                int samplesOnSensor = 0;
                int limit = dataSamples1.size();
                for(int n = 0; n < limit; n++)
                {
                    Sample sample = dataSamples1.get(n);
                    // The channel number is idx * 2 for the first channel and idx * 2 + 1 for the
                    // second, matching the input field that a 0x83 request sends back.
                    putWordAt(rb, frameStartOffset, dataPtr++, seconds - sample.timestamp);
                    putWordAt(rb, frameStartOffset, dataPtr++, idx * 2);
                    putWordAt(rb, frameStartOffset, dataPtr++, sample.value);
                    samplesOnSensor++;

                    if(dataSamples2 != null)
                    {
                        // Pairs the n-th sample of both channels, so the second list must have at
                        // least as many entries as the first, or get throws
                        // IndexOutOfBoundsException.
                        Sample dataSample2 = dataSamples2.get(n);
                        // Type 2 values are sent divided by 10; all others are sent as stored.
                        int val2 = config.deviceType == 2 ? dataSample2.value / 10 : (int) dataSample2.value;
                        putWordAt(rb, frameStartOffset, dataPtr++, seconds - dataSample2.timestamp);
                        putWordAt(rb, frameStartOffset, dataPtr++, idx * 2 + 1);
                        putWordAt(rb, frameStartOffset, dataPtr++, val2);
                        samplesTransmitted++;
                        samplesOnSensor++;
                    }
                    samplesTransmitted++;
                    // samplesOnSensor counts both channels, so a device with a second channel and
                    // a quota of 15 stops after 8 pairs, that is, 16 records.
                    if(samplesOnSensor >= maxSampleStore || samplesTransmitted == 120)
                        break;
                }
                // Reaching the global cap also ends the outer device loop.
                if(samplesTransmitted == 120)
                    break;
            }
        }

        StoreDatabase db = new StoreDatabase(context);
        ArrayList<Location> locations = new ArrayList<>();
        int numLocations2 = 0;
        if(this.track != null)
        {
            // GPS points fill the space the samples left: with 40 samples written, (120 - 40) / 4
            // + 5 = 25 points are queried, but only 2 when all 120 sample records were used. The
            // query returns the newest points since the track start.
            numLocations2 = (samplesTransmitted == 120) ? 2 : (120 - samplesTransmitted) / 4 + 5;
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? ORDER BY timestamp DESC LIMIT ?",
                    new String[]{"" + this.track.timestampStart, "" + numLocations2});
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                Location location = new Location("GPS");
                // Columns 1, 2 and 3 of gpsTrack are read as latitude, longitude and time in
                // seconds.
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));
                location.setTime(cursor.getInt(3) * 1000L);
                if(locations.size() < numLocations2)
                    locations.add(location);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();

        int totalLocs2 = locations.size();

        for(int m = 0; m < totalLocs2; m++)
        {
            Location location = locations.get(m);
            // A location record takes six slots: its age, the marker 65535 in the channel slot,
            // then latitude and longitude as dwords. It is counted in samplesTransmitted just like
            // a sample.
            putWordAt(rb, frameStartOffset, dataPtr++, (int) (seconds - location.getTime() / 1000));
            putWordAt(rb, frameStartOffset, dataPtr++, 65535);
            putDwordAt(rb, frameStartOffset, dataPtr, Float.floatToRawIntBits((float) location.getLatitude()));
            putDwordAt(rb, frameStartOffset, dataPtr + 2, Float.floatToRawIntBits((float) location.getLongitude()));
            dataPtr += 4;
            samplesTransmitted++;
        }
        putWordAt(rb, frameStartOffset, 90, (int) samplesTransmitted);

        // The frame has a fixed size whatever was written: 932 bytes after the header offset, then
        // one checksum byte, so frameLen is frameStartOffset + 933.
        frameStartOffset = frameStartOffset + 932;
        int frameLen = frameStartOffset + 1;
        // The length is stored before the checksum is computed, so the checksum covers it.
        putFrameLength(rb, frameLen);
        rb[frameStartOffset] = checksum(rb, frameLen);
        // Returns a copy because rb is the shared buffer and will be overwritten by the next frame
        // or receive.
        return Arrays.copyOf(rb, frameLen);
    }

    public final int sensorTypeCode(DeviceConfig s)
    {
        // Maps model name and deviceType to the type code sent in config and metadata frames. For
        // the first model name, deviceType 0, 1 and 2 give 2, 1 and 3; for the second, 0 and 1
        // give 5 and 4; everything else gives 0. The first case falls through into the second for
        // other types, where the checks also fail and 0 results. A null typeName makes the string
        // switch throw NullPointerException.
        if(s == null)
            return 0;
        switch(s.typeName)
        {
            case "LB-523":
                if(s.deviceType == 0)
                    return 2;
                else if(s.deviceType == 1)
                    return 1;
                else if(s.deviceType == 2)
                    return 3;
            case "LB-518":
                if(s.deviceType == 0)
                    return 5;
                else if(s.deviceType == 1)
                    return 4;
        }
        return 0;
    }

    public final void sendPacket(byte[] frame)
    {
        // The socket is created lazily and bound to the same local port number as the server port.
        // If creation fails, the frame is dropped after a printed stack trace; send errors are
        // printed too rather than thrown, so callers cannot tell whether a frame left.
        DatagramPacket packet = new DatagramPacket(frame, frame.length, serverAddress, port);
        if(socket == null)
        {
            try
            {
                socket = new DatagramSocket(port);
                // Makes the later receive in getData give up after socketTimeoutMs instead of
                // blocking forever.
                socket.setSoTimeout(socketTimeoutMs);
            }
            catch(SocketException e)
            {
                e.printStackTrace();
            }
        }
        if(socket == null)
            return;
        try
        {
            socket.send(packet);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------
    public class ListenerThread extends Thread
    {
        @Override
        public void run()
        {
            // The loop alternates two phases: while sendingData is false it sends a data frame
            // once the interval has passed and otherwise sleeps 500 ms; once a frame is out, it
            // blocks in getData for the reply. The packet object is reused and pointed at buf on
            // each receive.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while(running)
            {
                long currentTimeMillis;
                try
                {
                    // A literal IP is looked up once; a host name is looked up again when no
                    // address is known yet or the last lookup is older than five minutes.
                    if(ipAddress != null)
                    {
                        if(serverAddress == null)
                            serverAddress = InetAddress.getByName(ipAddress);
                    }
                    else
                    {
                        currentTimeMillis = System.currentTimeMillis();
                        if(serverAddress == null || currentTimeMillis - lastResolveTime > 300000)
                        {
                            try
                            {
                                // The name is parsed as a URL so that any scheme, port or path
                                // around the host is stripped; "host.example:8080/x" yields
                                // "host.example". If the https form fails, the http form is tried.
                                if(!hostname.contains("https://"))
                                    serverAddress = InetAddress.getByName(new URL("https://" + hostname).getHost());
                                else
                                    serverAddress = InetAddress.getByName(new URL(hostname).getHost());
                            }
                            catch(Exception e)
                            {
                                if(!hostname.contains("http://") && !hostname.contains("https://"))
                                    serverAddress = InetAddress.getByName(new URL("http://" + hostname).getHost());
                                else
                                    serverAddress = InetAddress.getByName(new URL(hostname).getHost());
                            }
                            // Rebuilds the address from its numeric form, so the stored
                            // InetAddress carries only the IP.
                            String str = serverAddress.getHostAddress();
                            serverAddress = InetAddress.getByName(str);
                            lastResolveTime = currentTimeMillis;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any lookup failure waits 500 ms and retries; nothing is sent until an
                    // address is known.
                    e.printStackTrace();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                    continue;
                }

                try
                {
                    currentTimeMillis = System.currentTimeMillis();

                    // lastSendTime starts at 0, so the first frame goes out on the first pass;
                    // after that, a full interval of 15 or 60 seconds must pass since the last
                    // reply.
                    long lastSend = (currentTimeMillis - lastSendTime);
                    if(!sendingData && lastSend >= (intervalSeconds * 1000))
                    {
                        StoreDatabase db = new StoreDatabase(context);

                        if(track != null)
                            devices = db.listTrackDevices(track.id);
                        else
                            devices = new ArrayList<>();
                        tracks = db.queryTracks(null);
                        db.close();

                        byte[] responseLastData = buildDataFrame(buf, devices, dataMap, null, null);
                        sendPacket(responseLastData);

                        sendingData = true;
                    }

                    // getData blocks for up to socketTimeoutMs; a missing socket makes receive
                    // throw, which getData handles like a timeout.
                    if(sendingData)
                        getData(packet);
                    if(!sendingData)
                        Thread.sleep(500);
                }
                catch(Exception e)
                {
                    // Errors from building, sending or handling are only logged, and the loop
                    // carries on.
                    log(e.toString());
                }
            }
        }

        //--------------------------------------------------------------------------------------
        public final boolean getData(DatagramPacket packet)
        {
            // Clears the buffer so that bytes of an earlier, longer packet cannot be mistaken for
            // part of this one.
            Arrays.fill(buf, (byte) 0);
            packet.setData(buf);

            try
            {
                socket.receive(packet);
            }
            catch(Exception e)
            {
                // Any receive failure ends up here, including the socket timeout and a socket
                // closed by stop.
                log("getData TIMEOUT");

                // In fast mode the server is stopped once timeoutCount already stood at 3, that
                // is, on the fourth counted timeout. The service then drops this session, restarts
                // location updates and broadcasts "event-lbx" with error "1".
                if(fastMode)
                {
                    if(timeoutCount++ >= 3)
                    {
                        UdpFrameServer.stop(UdpFrameServer.this);

                        StoreDataService sd = (StoreDataService) callback;
                        sd.lbxSession = null;

                        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(sd) == 0)
                            sd.startLocationUpdates();
                        else
                            sd.startLocationUpdates();

                        Intent broadcastIntent = new Intent("event-lbx");
                        broadcastIntent.putExtra("error", "1");
                        BroadcastHub.getInstance(sd.getApplicationContext()).sendBroadcast(broadcastIntent);
                        return false;
                    }
                }

                // Otherwise the session ends with a 5 s pause, and the service is told the link is
                // down, along with the time of the last good reply.
                stopSession(true);
                connected = false;
                ((StoreDataService) callback).setLbxStatus(false, lastReceiveTime);
                return false;
            }

            // Both stamps are set on every reply, so the next periodic data frame waits a full
            // interval after it.
            lastReceiveTime = System.currentTimeMillis();
            lastSendTime = System.currentTimeMillis();

            connected = true;
            ((StoreDataService) callback).setLbxStatus(true, lastReceiveTime);

            // The length field must be at least 4 and no more than was received; otherwise the
            // frame is rejected and the socket reset.
            int command = (buf[1] & 0xff);
            int dataLength = LBData.readUnsignedShort(buf, 2, true);
            if(dataLength < 4 || dataLength > packet.getLength())
            {
                handleError();

                log("getData WRONG LENGTH");
                return true;
            }

            // Copies the frame before buf is cleared, because buf is reused for the response.
            byte[] data = Arrays.copyOf(buf, dataLength);
            Arrays.fill(buf, (byte) 0);

            // The last byte is the checksum of all bytes before it.
            byte sum = data[data.length - 1];
            if(checksum(data, data.length - 1) != sum)
            {
                handleError();

                log("getData WRONG SUM");
                return true;
            }

            // Picks out two optional fields to echo in the response header: a 13 followed by 2
            // starts f2, the next two bytes, and a 6 followed by 4 starts f1, the next four. Only
            // the first match of each is kept, and a field cut off by the end of the frame is
            // padded with zeros by copyOfRange.
            byte[] f1 = new byte[0];
            byte[] f2 = new byte[0];
            for(int i = 0; i < data.length - 1; i++)
            {
                if(data[i] == 13 && data[i + 1] == 2 && f2.length == 0)
                    f2 = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff));
                if(data[i] == 6 && data[i + 1] == 4 && f1.length == 0)
                    f1 = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff));
            }

            String commandName;
            // The name is only used for the log line below; 0x84 and 0x86 are logged under the
            // same name.
            switch(command)
            {
                case 0x80:
                    commandName = "<<<CMD current data>>>";
                    break;
                case 0x81:
                    commandName = "<<<CMD metadata>>>";
                    break;
                case 0x82:
                    commandName = "<<<CMD sensors names>>>";
                    break;
                case 0x83:
                    commandName = "<<<CMD data>>>";
                    break;
                case 0x84:
                    commandName = "<<<CMD config>>>";
                    break;
                case 0x85:
                    commandName = "<<<CMD sleep>>>";
                    break;
                case 0x87:
                    commandName = "<<<CMD device name>>>";
                    break;
                case 0x88:
                    commandName = "<<<CMD ssid>>>";
                    break;
                case 0x89:
                    commandName = "<<<CMD track name>>>";
                    break;
                case 0x8a:
                    commandName = "<<<CMD car name>>>";
                    break;
                case 0x8b:
                    commandName = "<<<CMD gps>>>";
                    break;
                case 0x86:
                    commandName = "<<<CMD config>>>";
                    break;
                default:
                    commandName = "<<<CMD ERROR>>>";
                    break;
            }
            AppLog.log("[" + UdpFrameServer.class.getSimpleName() + "]" + "[ACTION] RECEIVE " + commandName);

            // 0x80 asks for current data: the devices are reloaded and a data frame is sent with
            // the echoed fields.
            if(command == 0x80)
            {
                StoreDatabase db = new StoreDatabase(context);

                if(track != null)
                    devices = db.listTrackDevices(track.id);
                else
                    devices = new ArrayList<>();
                tracks = db.queryTracks(null);
                db.close();

                byte[] responseLastData = buildDataFrame(buf, devices, dataMap, f1, f2);
                sendPacket(responseLastData);
            }
            else if(command == 0x83)
            {
                int trackId, input, periodStart, periodEnd;
                // The request fields fill the 13 bytes before the checksum: a 4-byte track id, a
                // 1-byte input and two 4-byte times. The shortest accepted request is 15 bytes.
                if(data.length < 15)
                {
                    handleError();
                    return true;
                }
                Arrays.fill(buf, (byte) 0);
                trackId = LBData.readBigEndianInt(data, data.length - 1 - 13);
                input = (data[data.length - 1 - 9] & 0xff);
                periodStart = LBData.readBigEndianInt(data, data.length - 1 - 8);
                periodEnd = LBData.readBigEndianInt(data, data.length - 1 - 4);
                // Times arrive relative to 1420070400 and are converted back to Unix seconds here.
                periodStart = periodStart + 1420070400;

                // an end time of 0 means up to now
                if(periodEnd == 0)
                    periodEnd = (int) (System.currentTimeMillis() / 1000);
                else
                    periodEnd = periodEnd + 1420070400;

                log("[ACTION] SEND responseCommandData data ID: " + trackId + " input " + input + " " + timeFormat.format(new Date(periodStart * 1000L)) + " - " + timeFormat.format(new Date(periodEnd * 1000L)));
                // An unknown track id gets no reply at all.
                LBTrack lbTrack = findTrackById(UdpFrameServer.this, trackId);
                if(lbTrack != null)
                {
                    // The period is clamped to the track: it never starts before the track, and
                    // for a finished track (start before end) it never ends after it.
                    if(periodStart < lbTrack.timestampStart)
                        periodStart = lbTrack.timestampStart;
                    if(lbTrack.timestampStart < lbTrack.timestampEnd && periodEnd > lbTrack.timestampEnd)
                        periodEnd = lbTrack.timestampEnd;

                    byte[] rb = buf;
                    // Archive replies never carry proxy credentials, unlike the periodic data
                    // frame.
                    int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");

                    rb[0] = 'A';
                    rb[1] = (byte) 0x83;

                    StoreDatabase db = new StoreDatabase(context);
                    ArrayList<DeviceConfig> configs = db.listTrackDevices(lbTrack.id);
                    db.close();

                    // input packs the device index and channel: input 5 means device 2, second
                    // channel. An index beyond the track's devices is rejected.
                    if(input / 2 >= configs.size())
                    {
                        handleError();
                        return true;
                    }

                    ArrayList<Sample> dataSamples = new ArrayList<>();

                    DeviceConfig config = configs.get(input / 2);
                    // Samples are only read for a connected device; otherwise the reply carries a
                    // count of 0.
                    if(service.isDeviceConnected(config.deviceId))
                    {
                        // The first channel is sensor type 1; the second is 10 for deviceType 2
                        // and 3 otherwise.
                        int sensorType = input % 2 == 1 ? (config.deviceType == 2 ? 10 : 3) : 1;
                        String path = config.deviceId + "_" + sensorType;

                        dataSamples = new ArrayList<>();
                        // The whole table is read once and cached, so repeated requests for the
                        // same channel with different periods only filter in memory.
                        ArrayList<Sample> cachedSamples = archiveCache.get(path);
                        if(cachedSamples == null)
                        {
                            StoreDatabase dbArchive = new StoreDatabase(context);
                            cachedSamples = new ArrayList<>();
                            SQLiteDatabase dbRead = dbArchive.getReadableDatabase();
                            // Reads every visible row of the table named "deviceId_sensorType_0"
                            // in timestamp order, taking column 0 as time, column 2 as value and
                            // column 3 as step.
                            String sql = "SELECT * FROM '" + (config.deviceId + "_" + sensorType + "_0") + "' AS t WHERE hide = 0 ORDER BY timestamp";
                            Cursor cursor = dbRead.rawQuery(sql, new String[]{});
                            cursor.moveToFirst();
                            while(!cursor.isAfterLast())
                            {
                                Sample ds = new Sample();
                                ds.timestamp = cursor.getInt(0);
                                ds.value = (short) cursor.getInt(2);
                                ds.step = (short) cursor.getInt(3);
                                cachedSamples.add(ds);
                                cursor.moveToNext();
                            }
                            cursor.close();
                            dbArchive.close();
                            archiveCache.put(path, cachedSamples);
                        }
                        int dscLen = cachedSamples.size();
                        // Keeps samples inside the period and stops at 151, one more than can be
                        // sent, so the count byte can signal an overflow.
                        for(int z = 0; z < dscLen; z++)
                        {
                            Sample ds = cachedSamples.get(z);
                            if(ds.timestamp >= periodStart && ds.timestamp <= periodEnd)
                                dataSamples.add(ds);
                            if(dataSamples.size() > 150)
                                break;
                        }
                    }
                    else
                    {
                        log("createReportFrame archive in progress");
                    }

                    Sample s = null;
                    int counter = 0;
                    int limit = dataSamples.size();
                    // The count byte holds the number of records, or 255 when more than 150
                    // matched; in that case only the first 150 are sent.
                    int offset = limit > 150 ? 255 : limit;
                    int index = putByte(rb, frameStartOffset, offset);

                    limit = limit > 150 ? 150 : limit;
                    for(int idx = 0; idx < limit; idx++)
                    {
                        s = dataSamples.get(idx);
                        // Each record is a 4-byte offset time followed by a 2-byte value.
                        index = putInt(rb, index, s.timestamp - 1420070400);
                        index = putShort(rb, index, s.value);
                        counter++;
                    }

                    // An empty reply carries an extra zero byte after the count.
                    if(counter == 0)
                        index = putByte(rb, index, 0);

                    // Reserves the last byte for the checksum; len includes it.
                    index = index + 1;
                    int len = index;
                    putFrameLength(rb, len);
                    rb[index - 1] = checksum(rb, len);

                    log((s != null ? lbTrack.userCarId + " " : "") + "createReportFrame deviceId: " + config.deviceId + " Input:" + input + " length " + counter + "/" + limit + " " + timeFormat.format(periodStart * 1000L) + " - " + timeFormat.format(periodEnd * 1000L));

                    byte[] response = Arrays.copyOf(rb, index);
                    sendPacket(response);
                }
            }
            else if(command == 0x8b)
            {
                int deviceId, periodStart, periodEnd;
                // The request carries a device id and two times in the 12 bytes before its
                // checksum; the device id is only logged, because points are chosen by time alone.
                if(data.length < 13)
                {
                    handleError();
                    return true;
                }
                deviceId = LBData.readBigEndianInt(data, data.length - 1 - 12);
                periodStart = LBData.readBigEndianInt(data, data.length - 1 - 8);
                periodEnd = LBData.readBigEndianInt(data, data.length - 1 - 4);
                long periodStart2 = (periodStart + 1420070400L) * 1000;
                long periodEnd2 = (periodEnd + 1420070400L) * 1000;

                // An end time of 0 means up to now.
                if(periodEnd == 0)
                    periodEnd2 = System.currentTimeMillis();

                StoreDatabase dbGps = new StoreDatabase(context);
                ArrayList<Location> locations = dbGps.loadGpsTrack((int) (periodStart2 / 1000), (int) (periodEnd2 / 1000));
                dbGps.close();
                log("responseCommandGPSData ID: " + deviceId + " --> " +
                        timeFormat.format(new Date(periodStart2)) + " - " + timeFormat.format(new Date(periodEnd2)) +
                        " Count: " + locations.size());

                byte[] rb = buf;
                int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");

                rb[0] = 'A';
                rb[1] = (byte) 0x8b;

                // At most 65 points are sent, each as three 4-byte values: offset time, latitude
                // bits and longitude bits.
                int index = putByte(rb, frameStartOffset, locations.size() > 65 ? 65 : locations.size());

                int limit = locations.size() > 65 ? 65 : locations.size();
                for(int idx = 0; idx < limit; idx++)
                {
                    Location l = locations.get(idx);
                    int time = (int) (l.getTime() / 1000 - 1420070400);

                    index = putInt(rb, index, time);
                    index = putInt(rb, index, Float.floatToRawIntBits((float) l.getLatitude()));
                    index = putInt(rb, index, Float.floatToRawIntBits((float) l.getLongitude()));
                }

                index = index + 1;
                int len = index;
                putFrameLength(rb, len);
                rb[index - 1] = checksum(rb, len);

                byte[] response = Arrays.copyOf(rb, index);
                // Checks that all bytes of the frame, checksum included, sum to 0 modulo 256; a
                // mismatch is only logged, and the frame is still sent.
                int total = 0;
                for(int t = 0; t < response.length; t++)
                    total += response[t];
                total = total & 0xff;
                total = total == 0 ? 1 : 0;
                if(total == 0)
                    log("createReportGPSFrame SUM TEST FAILED");

                sendPacket(response);
            }
            else if(command == 0x82)
            {
                // The request needs a 4-byte track id before the checksum; an unknown id is only
                // logged and gets no reply.
                if(data.length < 5)
                {
                    handleError();
                    return true;
                }
                Arrays.fill(buf, (byte) 0);
                int trackId = LBData.readBigEndianInt(data, data.length - 1 - 4);
                LBTrack lbTrack = findTrackById(UdpFrameServer.this, trackId);

                if(lbTrack != null)
                {
                    StoreDatabase db = new StoreDatabase(context);
                    ArrayList<DeviceConfig> configs = db.listTrackDevices(lbTrack.id);
                    db.close();

                    byte[] rb = buf;
                    int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");

                    rb[0] = 'A';
                    rb[1] = (byte) 0x82;

                    int index = frameStartOffset;
                    // The names follow one another as strings, and 30 zero bytes end the list.
                    for(DeviceConfig config : configs)
                        index = putString(rb, index, config.name);
                    for(int i = 0; i < 30; i++)
                        index = putByte(rb, index, 0);

                    index = index + 1;
                    int len = index;
                    putFrameLength(rb, len);
                    rb[index - 1] = checksum(rb, len);

                    byte[] response = Arrays.copyOf(rb, index);
                    sendPacket(response);
                    log("[ACTION] SEND responseCommandSensorsName " + trackId);
                }
                else
                {
                    log("[ACTION] EMPTY responseCommandSensorsName trackId " + trackId);
                }
            }
            else if(command == 0x81)
            {
                // The request carries a track id and a period in the 12 bytes before its checksum;
                // the period is only used for logging.
                if(data.length < 13)
                {
                    handleError();
                    return true;
                }
                // Dropping the cache makes later 0x83 requests read the archive tables afresh.
                archiveCache.clear();
                Arrays.fill(buf, (byte) 0);
                int trackId = LBData.readBigEndianInt(data, data.length - 1 - 12);
                int periodStart = LBData.readBigEndianInt(data, data.length - 1 - 8);
                int periodEnd = LBData.readBigEndianInt(data, data.length - 1 - 4);

                LBTrack tmpTrack = null;
                // Takes the first loaded track whose id is at least the requested one, unlike the
                // exact match in findTrackById: with tracks 3, 7 and 9, a request for 4 gets track
                // 7. tracks is always set here, because getData only runs after a data frame was
                // built.
                int limit = tracks.size();
                for(int idx = 0; idx < limit; idx++)
                {
                    tmpTrack = tracks.get(idx);
                    if(tmpTrack.id >= trackId)
                        break;
                    tmpTrack = null;
                }

                byte[] responseData;
                if(tmpTrack != null)
                {
                    log("[ACTION] SEND responseCommandMetadata trackId: " + tmpTrack.id + " Time: --> " + timeFormat.format(new Date((periodStart + 1420070400) * 1000L)) + " - " + timeFormat.format(new Date((periodEnd + 1420070400) * 1000L)));

                    StoreDatabase db = new StoreDatabase(context);
                    ArrayList<DeviceConfig> configs = db.listTrackDevices(tmpTrack.id);
                    db.close();

                    byte[] rb = buf;
                    int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");

                    rb[0] = 'A';
                    rb[1] = (byte) 0x81;

                    int index = frameStartOffset;
                    // The payload is the track id, the two name strings, then the same device
                    // tables as the 0x86 reply, and finally the track's status and times.
                    index = putInt(rb, index, tmpTrack.id);
                    index = putString(rb, index, tmpTrack.userTrackId);
                    index = putString(rb, index, tmpTrack.userCarId);

                    // Type codes for the devices, padded with zeros to 30; idx carries on from the
                    // real entries into the padding loop, so with more than 30 devices the padding
                    // adds nothing and the table grows longer.
                    int idx = 0;
                    limit = configs.size();
                    for(; idx < limit; idx++)
                    {
                        DeviceConfig deviceConfig = configs.get(idx);
                        index = putByte(rb, index, sensorTypeCode(deviceConfig));
                    }

                    limit = 30;
                    for(; idx < limit; idx++)
                        index = putByte(rb, index, 0);

                    // Then the device ids as 4-byte values, padded to 30 in the same way.
                    idx = 0;
                    limit = configs.size();
                    for(; idx < limit; idx++)
                    {
                        DeviceConfig deviceConfig = configs.get(idx);
                        index = putInt(rb, index, deviceConfig.deviceId);
                    }

                    limit = 30;
                    for(; idx < limit; idx++)
                        index = putInt(rb, index, 0);

                    // Two devices share each 2-byte value, the first in the low byte; deviceType
                    // 0, 1 and 2 give 1, 49 and 161. Devices of types 0 and 1 give 1 + (49 << 8) =
                    // 12545. The table is padded to 15 values.
                    int counter = 0;
                    int a1 = 0;
                    int b1 = 0;
                    for(idx = 0; idx < configs.size(); idx++)
                    {
                        DeviceConfig deviceConfig = configs.get(idx);
                        if(counter == 0)
                            a1 = 0;
                        if(deviceConfig.deviceType == 0)
                            a1 += (1 << counter * 8);
                        else if(deviceConfig.deviceType == 1)
                            a1 += (49 << counter * 8);
                        else if(deviceConfig.deviceType == 2)
                            a1 += (161 << counter * 8);
                        counter++;
                        if(counter == 2)
                        {
                            index = putShort(rb, index, a1);
                            b1++;
                            counter = 0;
                        }
                    }

                    if(counter != 0)
                    {
                        index = putShort(rb, index, a1);
                        b1++;
                    }

                    for(; b1 < 15; b1++)
                        index = putShort(rb, index, 0);

                    // Four 2-byte thresholds per device, in tenths: temperature low and high, then
                    // humidity low and high for type 1, the door alarm and 0 for type 2, or two
                    // zeros for type 0. A low limit of -2.5 is sent as -25. Padded to 30 devices.
                    limit = configs.size();
                    for(idx = 0; idx < limit; idx++)
                    {
                        DeviceConfig deviceConfig = configs.get(idx);
                        index = putShort(rb, index, (int) (deviceConfig.alarmTemperatureLow[0] * 10f));
                        index = putShort(rb, index, (int) (deviceConfig.alarmTemperatureHigh[0] * 10f));

                        if(deviceConfig.deviceType == 0)
                        {
                            index = putShort(rb, index, 0);
                            index = putShort(rb, index, 0);
                        }
                        else if(deviceConfig.deviceType == 1)
                        {
                            index = putShort(rb, index, (int) (deviceConfig.alarmHumidityLow * 10f));
                            index = putShort(rb, index, (int) (deviceConfig.alarmHumidityHigh * 10f));
                        }
                        else if(deviceConfig.deviceType == 2)
                        {
                            index = putShort(rb, index, (int) deviceConfig.alarmDoor[0]);
                            index = putShort(rb, index, 0);
                        }
                    }

                    limit = 30;
                    for(; idx < limit; idx++)
                    {
                        index = putShort(rb, index, 0);
                        index = putShort(rb, index, 0);
                        index = putShort(rb, index, 0);
                        index = putShort(rb, index, 0);
                    }

                    // An open track (start equals end) is flagged 1, and its end time and distance
                    // are sent as 0.
                    index = putShort(rb, index, tmpTrack.timestampStart == tmpTrack.timestampEnd ? 1 : 0);
                    index = putInt(rb, index, tmpTrack.timestampStart - 1420070400);                                   //start time
                    index = putInt(rb, index, tmpTrack.timestampStart == tmpTrack.timestampEnd ? 0 : tmpTrack.timestampEnd - 1420070400); //end time
                    index = putInt(rb, index, tmpTrack.timestampStart == tmpTrack.timestampEnd ? 0 : tmpTrack.gpsDistance);

                    log("createFrameMetadata id: " + tmpTrack.id + " ConfigId: " + (tmpTrack.timestampStart == tmpTrack.timestampEnd ? 1 : 0) + " Time: " + timeFormat.format(new Date(tmpTrack.timestampStart * 1000L)) + " - " + timeFormat.format(new Date(tmpTrack.timestampEnd * 1000L)));

                    index = index + 1;
                    int len = index;
                    putFrameLength(rb, len);
                    rb[index - 1] = checksum(rb, len);

                    responseData = Arrays.copyOf(rb, index);
                }
                else
                {
                    // When no track has an id at or above the requested one, the reply's payload
                    // is a single zero byte.
                    log("responseCommandMetadata NO report with trackId: " + trackId);

                    byte[] rb = buf;

                    log("createFrameMetadataEnd");

                    int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");

                    rb[0] = 'A';
                    rb[1] = (byte) 0x81;

                    int index = frameStartOffset;
                    // Advances past the payload byte and sets it to 0.
                    index = index + 1;
                    rb[index - 1] = 0;

                    index = index + 1;
                    int len = index;
                    putFrameLength(rb, len);
                    rb[index - 1] = checksum(rb, len);

                    responseData = Arrays.copyOf(rb, index);
                }
                sendPacket(responseData);
            }
            else if(command == 0x84)
            {
                Arrays.fill(buf, (byte) 0);
                // The sensor index is the byte just before the checksum; an index beyond the
                // device list from the latest load gets an empty name.
                int sensorIdx = data[data.length - 1 - 1] & 0xff;
                log("[ACTION] SEND responseCommandSensorName " + sensorIdx + "/" + devices.size());
                String sensorName = sensorIdx < devices.size() ? devices.get(sensorIdx).name : "";
                byte[] response = buildTextFrame(UdpFrameServer.this, command, buf, f1, f2, sensorName);
                sendPacket(response);
            }
            else if(command == 0x86)
            {
                // Uses the same device tables as the 0x81 reply, built from the current devices
                // list, without a track header or times.
                Arrays.fill(buf, (byte) 0);
                byte[] rb = buf;
                int frameStartOffset = writeHeader(rb, f1, f2, false, "TLB");
                log("createFrameConfig " + frameStartOffset + " devices " + devices.size());

                rb[0] = 'A';
                rb[1] = (byte) 0x86;

                int idx = 0;
                int limit = devices.size();
                int index = frameStartOffset;
                for(; idx < limit; idx++)
                    index = putByte(rb, index, sensorTypeCode(devices.get(idx)));
                limit = 30;
                for(; idx < limit; idx++)
                    index = putByte(rb, index, 0);

                idx = 0;
                limit = devices.size();
                for(; idx < limit; idx++)
                    index = putInt(rb, index, devices.get(idx).deviceId);
                limit = 30;
                for(; idx < limit; idx++)
                    index = putInt(rb, index, 0);

                int counter = 0;
                int a1 = 0;
                int b1 = 0;
                for(idx = 0; idx < devices.size(); idx++)
                {
                    DeviceConfig config = devices.get(idx);
                    if(counter == 0)
                        a1 = 0;
                    if(config.deviceType == 0)
                        a1 += (1 << counter * 8);
                    else if(config.deviceType == 1)
                        a1 += (49 << counter * 8);
                    else if(config.deviceType == 2)
                        a1 += (161 << counter * 8);
                    counter++;
                    if(counter == 2)
                    {
                        index = putShort(rb, index, a1);
                        b1++;
                        counter = 0;
                    }
                }
                if(counter != 0)
                {
                    index = putShort(rb, index, a1);
                    b1++;
                }
                for(; b1 < 15; b1++)
                    index = putShort(rb, index, 0);

                idx = 0;
                limit = devices.size();
                for(; idx < limit; idx++)
                {
                    DeviceConfig deviceConfig = devices.get(idx);

                    index = putShort(rb, index, (int) (deviceConfig.alarmTemperatureLow[0] * 10f));
                    index = putShort(rb, index, (int) (deviceConfig.alarmTemperatureHigh[0] * 10f));

                    if(deviceConfig.deviceType == 0)
                    {
                        index = putShort(rb, index, 0);
                        index = putShort(rb, index, 0);
                    }
                    else if(deviceConfig.deviceType == 1)
                    {
                        index = putShort(rb, index, (int) (deviceConfig.alarmHumidityLow * 10f));
                        index = putShort(rb, index, (int) (deviceConfig.alarmHumidityHigh * 10f));
                    }
                    else if(deviceConfig.deviceType == 2)
                    {
                        index = putShort(rb, index, (int) deviceConfig.alarmDoor[0]);
                        index = putShort(rb, index, 0);
                    }
                }

                limit = 30;
                for(; idx < limit; idx++)
                {
                    index = putShort(rb, index, 0);
                    index = putShort(rb, index, 0);
                    index = putShort(rb, index, 0);
                    index = putShort(rb, index, 0);
                }

                index = index + 1;
                int len = index;
                putFrameLength(rb, len);
                rb[index - 1] = checksum(rb, len);
                byte[] response = Arrays.copyOf(rb, index);
                sendPacket(response);

                log("[ACTION] SEND responseCommandConfig");
            }
            else if(command == 0x87)
            {
                Arrays.fill(buf, (byte) 0);
                // Replies with the configured device name as a text frame.
                byte[] response = buildTextFrame(UdpFrameServer.this, command, buf, f1, f2, deviceName);
                sendPacket(response);
                log("[ACTION] SEND responseCommandDeviceName");
            }
            else if(command == 0x88)
            {
                Arrays.fill(buf, (byte) 0);
                // The SSID reply always carries an empty string.
                byte[] response = buildTextFrame(UdpFrameServer.this, command, buf, f1, f2, "");
                sendPacket(response);
                log("[ACTION] SEND responseCommandSSID");
            }
            else if(command == 0x89)
            {
                Arrays.fill(buf, (byte) 0);
                // track must be non-null here and in the car name reply; otherwise the
                // NullPointerException is caught and logged by run, and no reply is sent.
                byte[] response = buildTextFrame(UdpFrameServer.this, command, buf, f1, f2, track.userTrackId);
                sendPacket(response);
                log("[ACTION] SEND responseCommandTrackName");
            }
            else if(command == 0x8a)
            {
                Arrays.fill(buf, (byte) 0);
                byte[] response = buildTextFrame(UdpFrameServer.this, command, buf, f1, f2, track.userCarId);
                sendPacket(response);
                log("[ACTION] SEND responseCommandCarName");
            }
            else if(command == 0x85)
            {
                // A sleep request: if the service asked for this link and is not active, its
                // current session is finished and dropped, and location updates restart. When that
                // session is this server, finish sends a final frame and sets sessionActive, so
                // the stopSession below stops the server.
                StoreDataService sd = (StoreDataService) callback;
                if(sd.lbxRequested && !sd.active)
                {
                    SenderBase session = sd.lbxSession;
                    if(session != null)
                    {
                        session.finish();
                        sd.lbxSession = null;
                    }
                    if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(sd) == 0)
                        sd.startLocationUpdates();
                    else
                        sd.startLocationUpdates();
                }
                Intent broadcastIntent = new Intent("event-lbx");
                BroadcastHub.getInstance(sd.getApplicationContext()).sendBroadcast(broadcastIntent);
                stopSession(true);
            }
            else
            {
                // Unknown commands reset the link, just like a malformed frame.
                handleError();
            }
            return true;
        }

        public final void handleError()
        {
            // Aborts the exchange: readings marked as in flight go back to unsent, the socket is
            // closed so sendPacket opens a fresh one, and sendingData is cleared so run sends a
            // new data frame after the interval.
            Arrays.fill(buf, (byte) 0);
            int length = dataMap.size();
            for(int i = 0; i < length; i++)
            {
                LBData lbData = (LBData) dataMap.values().toArray()[i];
                lbData.sending = false;
            }

            log("ERROR");
            sendingData = false;
            if(socket != null)
                socket.close();
            socket = null;
        }

        public final void stopSession(boolean delay)
        {
            // Ends one exchange: readings that were in flight count as delivered, the socket is
            // closed and, after an optional 5 s pause, sending resumes. Only when finish has set
            // sessionActive does it also stop the server and broadcast "end-ending".
            Arrays.fill(buf, (byte) 0);
            int length = dataMap.size();
            for(int i = 0; i < length; i++)
            {
                LBData lbData = (LBData) dataMap.values().toArray()[i];
                if(lbData.sending)
                    lbData.sent = true;
                lbData.sending = false;
            }
            if(socket != null)
                socket.close();
            socket = null;

            if(delay)
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            sendingData = false;

            if(sessionActive)
            {
                sessionActive = false;
                if(callback != null)
                {
                    UdpFrameServer.stop(UdpFrameServer.this);

                    StoreDataService sd = (StoreDataService) callback;
                    sd.log("serverEnded");

                    Intent broadcastIntent = new Intent("event-data");
                    broadcastIntent.putExtra("command", "end-ending");
                    BroadcastHub.getInstance(sd.getApplicationContext()).sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    public static LBTrack findTrackById(UdpFrameServer server, int id)
    {
        // Exact id search over the tracks loaded last; returns null when none matches.
        LBTrack track;
        int len = server.tracks.size();
        for(int idx = 0; idx < len; idx++)
        {
            track = server.tracks.get(idx);
            if(track.id == id)
                return track;
        }
        return null;
    }

    public static void stop(UdpFrameServer server)
    {
        // Turns off a running Wi-Fi hotspot through the hidden isWifiApEnabled and
        // setWifiApEnabled methods, which are found by reflection; any failure there is printed,
        // and the server still stops.
        log("Release");

        if(server.callback != null)
        {
            StoreDataService sd = (StoreDataService) server.callback;

            boolean isWifiApEnabled = false;

            WifiManager wifiManager = sd.wifiManager;
            try
            {
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                isWifiApEnabled = (Boolean) method.invoke(wifiManager);
            }
            catch(NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex)
            {
                ex.printStackTrace();
            }

            if(isWifiApEnabled)
            {
                WifiManager stateManager = sd.wifiManager;
                AppLog.log("Utils setWifiTetheringEnabled " + false);
                // Wi-Fi is switched off before the hotspot is disabled.
                stateManager.setWifiEnabled(false);
                try
                {
                    Method method = stateManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    method.invoke(stateManager, null, false);
                }
                catch(NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // Ends the listener loop after its current pass; closing the socket makes a receive
        // blocked on another thread fail at once.
        server.running = false;
        if(server.socket != null)
            server.socket.close();
        server.socket = null;
    }

    public static byte[] buildTextFrame(UdpFrameServer server, int command, byte[] buf, byte[] f1, byte[] f2, String value)
    {
        // Builds a reply carrying one string: a header without proxy fields, 'A' and the command
        // code in bytes 0 and 1, the string, and a trailing checksum byte. A copy is returned
        // because buf is shared.
        log("createTextFrame " + command + " --> " + value);

        int frameStartOffset = server.writeHeader(buf, f1, f2, false, "TLB");

        buf[0] = 'A';
        buf[1] = (byte) (command & 0xff);
        int index = server.putString(buf, frameStartOffset, value);
        index = index + 1;
        int len = index;
        server.putFrameLength(buf, len);
        buf[index - 1] = server.checksum(buf, len);
        return Arrays.copyOf(buf, index);
    }

    public static void log(String msg)
    {
        // Prefixes every message with the class name.
        AppLog.log("[" + UdpFrameServer.class.getSimpleName() + "]" + msg);
    }

    public class LruCache<K, V> extends LinkedHashMap<K, V>
    {
        /**
         * LinkedHashMap calls removeEldestEntry after each put, and returning true once the size
         * exceeds capacity drops the entry put longest ago. The map uses the default insertion
         * order, so reading an entry does not keep it from eviction.
         */
        public final int capacity;

        public LruCache(int maxCapacity)
        {
            capacity = maxCapacity;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            return size() > capacity;
        }
    }
}
