/*
 * Runs a background UDP receive loop that decodes each datagram into an LBData record, decides per
 * device whether to accept it, and answers the sender with command frames: clock sync, name
 * change, wake-up interval, alarm settings, archive page requests or sleep. Live packets drive
 * that reply sequence, while archive packets are checked off against a per-device set of missing
 * pages; when the set empties the download is reported finished and the device is put to sleep.
 * The device maps, pending alarm configs and socket are shared between the worker thread and
 * callers, and most listener callbacks are posted to the main looper. Construction starts the
 * thread at once, and close() ends the loop and releases the socket.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBPage;

/**
 * Each server instance owns its own device bookkeeping, so a new instance starts with empty
 * device, skip and missing-page maps.
 */
public class UdpServer {
    /**
     * Sizes the threads array; with a value of 1 exactly one receive loop runs.
     */
    private static final int THREAD_COUNT = 1;
    /**
     * Receive timeout in milliseconds; receive() throws on timeout, so the loop rechecks running
     * at least this often even with no traffic.
     */
    private static final int TIMEOUT = 100;
    /**
     * Upper bound on how many distinct device ids are admitted into devices; packets from further
     * unknown ids are dropped.
     */
    private int maxDevices;
    private int serverPort;
    /**
     * Set when an archive request goes out and read only to log how long the download took.
     */
    private long timeArchiveStart;

    /**
     * Stays false until the first live (non-archive) packet, and until then validateArchiveData
     * ignores archive packets.
     */
    private boolean firstCorrectData = false;

    public void log(String message) {
        AppLog.write("[UdpServer]  " + message);
    }

    /**
     * UDP Server listener.
     */
    public interface DataListener {
        void onServerStopped();
        void onDeviceNameChanged();
        void onDataReceive(LBData data);
        void onDataArchiveBegin(LBData data);
        void onDataArchiveReceiveEnded(LBData data);
        void onDataArchiveError(int deviceNumber);
        void onDataArchiveProgressChanged(int endId, int beginId);
        void onDeviceNameError(String name, int number);
    }

    /**
     * Loop flag for the receive thread; createThread sets it before starting the thread and
     * close() clears it.
     */
    public boolean running = false;
    private Context context;
    /**
     * Holds the started threads so callers can reach them.
     */
    public UDPServerThread[] threads = new UDPServerThread[THREAD_COUNT];
    public DataListener listener;

    /**
     * One pass of the loop handles one datagram from receive to the replies sent back to its
     * sender.
     */
    private class UDPServerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Raises the Linux thread priority in addition to the Java priority set in
            // createThread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            log("start");
            // If binding fails, onServerStopped is posted and socket stays null, so the loop below
            // is skipped and the thread only logs its stop.
            try {
                initSocket();
            } catch (SocketException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null)
                        listener.onServerStopped();
                    }
                });
            }
            if(socket != null) {
                // Datagrams longer than 512 bytes are truncated to the buffer size.
                byte[] buffer = new byte[512];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (running) {
                    try {
                        // The whole buffer is handed to LBData.fromBytes regardless of packet
                        // length, so zeroing keeps bytes from an earlier, longer packet out of the
                        // parse.
                        Arrays.fill(buffer, (byte) 0);
                        // setData also resets the packet length to the full buffer; receive()
                        // shrinks it to the last datagram's size, which would cap the next read.
                        packet.setData(buffer);
                        try {
                            if(socket != null)
                                socket.receive(packet);
                        } catch (IOException e) {
                            // A receive timeout lands here too, sending control back to the
                            // running check.
                            continue;
                        }

                        // Recreates the socket if it was cleared while the server is still marked
                        // running.
                        if(running && socket == null) {
                            initSocket();
                        }

                        LBData lbData = LBData.fromBytes(buffer);
                        if(lbData == null) {
                            log("[DATA] EMPTY");
                            continue;
                        }
                        // InetAddress.toString puts a slash before the literal address; removing
                        // it leaves the address text for display.
                        lbData.ipAddress = packet.getAddress().toString().replace("/", "");
                        if (running) {
                            boolean numberError = false;
                            // For an id not yet admitted while there is still room, its name is
                            // compared with every device known to StoreDataService; a match flags
                            // a name error and the packet is not processed further.
                            if (devices.get(lbData.deviceId, -1) == -1 && devices.size() < maxDevices) {
                                for(int i = 0; i < StoreDataService.devices.size(); ++i) {
                                    LBData data = StoreDataService.devices.valueAt(i);
                                    if (TextUtils.equals(lbData.name, data.name)) {
                                        numberError = true;
                                        listener.onDeviceNameError(lbData.name, lbData.deviceId);
                                        break;
                                    }
                                }
                            }
                            // Ids added to skippedDevices are ignored for the life of this server.
                            if (!numberError && skippedDevices.get(lbData.deviceId, -1) == -1) {
                                // A device removed in the database is dropped from devices and
                                // skipped from then on; this opens the database for every packet
                                // of a non-skipped device.
                                if (isDeviceDeleted(lbData.deviceId)) {
                                        devices.remove(lbData.deviceId);
                                        skippedDevices.append(lbData.deviceId, lbData.deviceId);
                                    continue;
                                }

                                // When the device limit is reached, packets from ids not already
                                // admitted are dropped.
                                if (devices.size() >= maxDevices && devices.get(lbData.deviceId, -1) == -1)
                                    continue;
                                if (devices.size() < maxDevices && devices.get(lbData.deviceId, -1) == -1) {
                                    devices.put(lbData.deviceId, 1);
                                }

                                boolean archiveChanged = false;

                                // Live packets run the replies in a fixed order: time sync, then
                                // name, then wake-up, then alarms; a sync or name reply ends
                                // handling of this packet, leaving the rest to later packets.
                                if(!lbData.isArchiveData) {
                                    firstCorrectData = true;
                                    if(synchronizeTime(packet, lbData))
                                        continue;

                                    if(setDeviceName(packet, lbData)) {
                                        // After a rename, any saved or in-memory archive error for
                                        // the device is cleared, so the next live packet
                                        // re-evaluates the archive from scratch.
                                        removeSavedArchiveDataError(lbData.deviceId);
                                        devicesArchivePagesError.remove(lbData.deviceId);
                                        continue;
                                    }
                                    // Its result is ignored, so a wake-up command can go out in
                                    // the same round as an alarm or archive request.
                                    setWakeupWifi(packet, lbData);
                                    // If alarm settings were sent, the device is put to sleep
                                    // instead of being asked for its archive.
                                    archiveChanged = changeAlarms(packet, lbData);
                                    if (!archiveChanged)
                                        getArchiveDataFromDevice(lbData, packet);
                                    else
                                        sleepDevice(packet, lbData);
                                }

                                // Archive packets only update the missing-page set and may trigger
                                // the next page request.
                                if (lbData.isArchiveData) {
                                    validateArchiveData(lbData, packet);
                                }

                                // The listener is not told about packets that triggered an alarm
                                // change, nor about archive packets with zero records.
                                if(!archiveChanged && (!lbData.isArchiveData || lbData.recordCount != 0)) {
                                    // Posting at the front of the queue lets received data
                                    // overtake archive-begin or archive-end callbacks already
                                    // waiting on the main thread.
                                    handler.postAtFrontOfQueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                // Computed when the runnable runs, so it reflects
                                                // archive state at delivery time, not at receipt.
                                                lbData.archiveEnded = archiveRequested.get(lbData.deviceId, 0) == 1;
                                                listener.onDataReceive(lbData);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while handling one packet is printed and the loop goes on
                        // with the next datagram.
                        e.printStackTrace();
                    }
                }
            }
            log("stop");
        }
    }

    /**
     * Admitted device ids, each mapped to 1; its size is checked against maxDevices.
     */
    public SparseArray<Integer> devices = new SparseArray<>();
    /**
     * Device ids found deleted in the database; their packets are ignored from then on.
     */
    public SparseIntArray skippedDevices = new SparseIntArray();
    /**
     * An entry, always stored as 1, marks that the archive download for a device has finished or
     * was not needed; it is removed when a new download starts.
     */
    public SparseArray<Integer> archiveRequested = new SparseArray<>();
    /**
     * Per device, the archive pages still missing, keyed by page number; pages are removed as
     * archive packets arrive.
     */
    private SparseArray<SparseArray<LBPage>> devicesArchivePagesError = new SparseArray<>();
    /**
     * Shared between the receive thread, the send helpers and close(), which nulls it.
     */
    public DatagramSocket socket = null;
    /**
     * Runs listener callbacks and preference cleanup on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The thread starts before the caller can assign listener, which is why every callback site
     * checks for null.
     */
    public UdpServer(Context context, int port, int maxDevices) {
        this.context = context;
        this.maxDevices = maxDevices;
        this.serverPort = port;
        createThread();
    }

    /**
     * Create network threads and start it.
     */
    public void createThread() {
        // Must be set before start(), or the new thread would see false and leave the loop at
        // once.
        running = true;

        for(int i = 0; i < THREAD_COUNT; ++i) {
            UDPServerThread serverThread = new UDPServerThread();
            serverThread.setPriority(Thread.MAX_PRIORITY);
            serverThread.setName("UDPServerThread" + (i + 1));
            serverThread.start();

            threads[i] = serverThread;
        }
    }

    /**
     * Pending settings per device id; an entry stays until a packet shows the device already
     * matches it, and its presence drives the name, wake-up and alarm replies.
     */
    public SparseArray<AlarmConfig> alarmConfigs = new SparseArray<>();

    /**
     * Change alarms configuration of a device.
     * @param config - alarm config
     */
    public void changeAlarmsConfig(AlarmConfig config) {
        alarmConfigs.put(config.id, config);
    }

    /**
     * True when any value is stored for the device, i.e. its download finished or was judged
     * unnecessary.
     */
    public boolean isArchiveDataEnded(int deviceNumber) {
        return archiveRequested.get(deviceNumber, -1) != -1;
    }

    /**
     * Opens and closes a database helper on every call.
     */
    private boolean isDeviceDeleted(int number) {
        StoreDatabase dbHelper = new StoreDatabase(context);
        boolean deleted = dbHelper.isDeviceRemoved(number);
        dbHelper.close();

        return deleted;
    }

    /**
     * Init server socket.
     * @throws SocketException
     */
    private void initSocket() throws SocketException {
        // Does nothing when a socket exists; binds to serverPort on all local addresses, the same
        // port replies are sent to.
        if (socket == null) {
            socket = new DatagramSocket(new InetSocketAddress(serverPort));
            socket.setSoTimeout(TIMEOUT);
            socket.setTrafficClass(0x10); // minimum delay
        }
    }

    /**
     * Stop UDP server.
     */
    public void close() {
        log("Stop");
        // Cleared first so the loop exits; closing the socket makes a blocked receive() throw,
        // which sends control back to the running check.
        running = false;
        if (socket != null) {
            socket.close();
            socket.disconnect();
        }
        socket = null;
    }

    /**
     * Persists a per-device flag in the "archive" preferences keyed by the device number as text,
     * so an unfinished download is retried after a restart; commit() writes synchronously.
     */
    private void saveArchiveDataError(int deviceNumber) {
        SharedPreferences preferences = context.getSharedPreferences("archive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(deviceNumber+"", true);
        editor.commit();
    }

    /**
     * Defaults to false for devices with no flag.
     */
    private boolean getSavedArchiveDataError(int deviceNumber) {
        SharedPreferences preferences = context.getSharedPreferences("archive", Context.MODE_PRIVATE);
        return preferences.getBoolean(deviceNumber+"", false);
    }

    /**
     * Called once the archive download for the device is complete or after a rename.
     */
    private void removeSavedArchiveDataError(int deviceNumber) {
        SharedPreferences preferences = context.getSharedPreferences("archive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(deviceNumber+"");
        editor.commit();
    }

    /**
     * Get data archive from device in specified time stamp.
     * @param lbData - last data
     * @param packet - udp packet
     */
    private void getArchiveDataFromDevice(LBData lbData, DatagramPacket packet) {
        // Newest timestamp already stored for this device, or 0 if none.
        int timeStamp = getLastTimestamp(lbData);
        // Newest timestamp in this packet is the last of its recordCount timestamps, or 0 when it
        // carries no records.
        int newTimeStamp = lbData.recordCount == 0 ? 0 : lbData.timestamps[lbData.recordCount - 1];
        // Archive page range depends on the title: with "533" pages 2..255 (254 pages), otherwise
        // pages 4..511 (508 pages).
        int firstPage = lbData.title.contains("533") ? 2 : 4;
        int totalPages = lbData.title.contains("533") ? 256 - firstPage : 512 - firstPage;

        long difference = newTimeStamp - timeStamp;
         // The log labels the difference as seconds.
         log("ACP " + lbData.currentPage + " --> " + newTimeStamp + "/" + timeStamp + "    DIFF " + difference + "sec. " + (archiveRequested.get(lbData.deviceId, -1) != -1));
        // With no records in the packet the gap is forced to 1, so it alone never triggers a
        // break.
        if (newTimeStamp == 0) difference = 1;
        // A break means the gap exceeds one interval (interval * 60), or neither side has any
        // timestamp; e.g. interval 5 gives a limit of 300, so a gap of 301 is a break.
        boolean breakRecord = difference > lbData.interval * 60 || timeStamp == 0 && newTimeStamp == 0;
        // Pages still missing from an earlier download also force a new request.
        boolean receiveError = devicesArchivePagesError.indexOfKey(lbData.deviceId) >= 0 && devicesArchivePagesError.get(lbData.deviceId).size() > 0;
        // The saved flag survives restarts, so a download cut off in a previous run is resumed.
        boolean receiverErrorSaved = getSavedArchiveDataError(lbData.deviceId);
        int neededPages = 0;
        if (breakRecord) {
            // The gap is divided by twenty intervals; e.g. interval 5 and a gap of 7000 give 7000
            // / 6000 = 1.17, so 2 pages, then 5 after the margin below.
            float divider = (float) difference / (float)(lbData.interval * 60f * 20f);
            neededPages = (int) Math.ceil(1f * divider);
            // Adds three pages of margin; with both timestamps 0 the gap of 1 still rounds up to 1
            // page, giving 4.
            if (neededPages > 0) neededPages += 3;
            log("NEED DOWNLOAD PAGES COUNT = " + neededPages);
        }
        // Set before requesting so a download that is interrupted is retried later; it is removed
        // only when the download ends.
        if (breakRecord || receiveError || receiverErrorSaved) saveArchiveDataError(lbData.deviceId);
        log("[ARCHIVE] " + lbData.deviceId + " Break record = " + breakRecord + " / Last error = " + receiveError + " / saved error = " + receiverErrorSaved);
        // Nothing is missing: the device is marked finished, the listener told once, and the
        // device put to sleep.
        if (!breakRecord && !receiveError && !receiverErrorSaved) {
            log("[ARCHIVE] getArchiveDataFromDevice NO NEEDED " + lbData.deviceId);
            // Only the first packet since the last download began triggers the callback, so
            // repeated live packets do not repeat it.
            if (archiveRequested.get(lbData.deviceId, -1) == -1) {
                archiveRequested.append(lbData.deviceId, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            removeSavedArchiveDataError(lbData.deviceId);
                            listener.onDataArchiveReceiveEnded(lbData);
                        }
                    }
                });
            }
            sleepDevice(packet, lbData);
        } else {
            // Removing the entry marks the download as in progress, so isArchiveDataEnded returns
            // false until it completes.
            archiveRequested.remove(lbData.deviceId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onDataArchiveBegin(lbData);
                }
            });

            // The missing-page set is created lazily and kept across packets until pages arrive.
            SparseArray<LBPage> devicePages = devicesArchivePagesError.get(lbData.deviceId);
            if(devicePages == null) {
                devicePages = new SparseArray<>();
                devicesArchivePagesError.put(lbData.deviceId, devicePages);
            }

            boolean fastRefresh = false;
            // A partial range is built only when the gap needs fewer pages than the whole memory;
            // one contiguous run into an empty set allows a single range request.
            if (breakRecord && neededPages > 0 && neededPages < totalPages) {
                boolean isEmpty = devicePages.size() == 0;
                boolean created = createPages(lbData.currentPage, neededPages, devicePages, firstPage, firstPage + totalPages - 1);
                if (isEmpty && created)
                    fastRefresh = true;
            }

            timeArchiveStart = System.currentTimeMillis();
            // With missing pages and no full-memory gap, only the missing pages are requested;
            // otherwise the whole memory is fetched.
            if(devicePages.size() != 0 && (!breakRecord || neededPages < totalPages)) {
                log("[ARCHIVE] getArchiveDataFromDevice NEEDED COUNT " + devicePages.size() + " --> " + lbData.deviceId);
                // Scattered or leftover pages are requested one at a time; used flags are reset so
                // getPages starts again from the lowest page, and each later end-of-batch packet
                // pulls the next one.
                if (!fastRefresh && devicePages.size() != totalPages) {
                    int pagesSize = devicePages.size();
                    for(int i = 0; i < pagesSize; ++i) {
                        LBPage page = devicePages.valueAt(i);
                        page.used = false;
                    }
                    getPages(lbData, packet);
                } else {
                    // SparseArray keeps keys ascending, so the range starts at the lowest page;
                    // e.g. current page 100 and 5 needed pages give keys 96..100 and one request
                    // for 5 pages.
                    getArchiveData(packet, lbData, devicePages.valueAt(0).id, devicePages.size());
                }
            } else {
                // A full download rebuilds the set with every page so each arriving page can be
                // checked off.
                devicePages.clear();
                for (int i = firstPage; i < firstPage + totalPages; i++) {
                    LBPage page = new LBPage(i);
                    devicePages.put(i, page);
                }
                log("[ARCHIVE] getArchiveDataFromDevice NEEDED FULL COUNT " + totalPages + " --> " + lbData.deviceId);
                // The start page equals firstPage; e.g. without "533" this requests 508 pages
                // starting at page 4.
                getArchiveData(packet, lbData, lbData.title.contains("533") ? 2 : 4, totalPages);
            }
        }
    }

    /**
     * Uses the cached value from StoreDatabase.lastTimestamps when present; otherwise it queries
     * the database, and with a "533" title takes the largest positive result over the flagged
     * sensor slots, e.g. results 0, 500, 300 give 500.
     */
    private int getLastTimestamp(LBData lbData) {
        Integer cachedTimestamp = StoreDatabase.lastTimestamps.get(lbData.deviceId + "");
        int lastTimestamp = 0;
        if (cachedTimestamp == null) {
            StoreDatabase dbHelper = new StoreDatabase(context);
            try {
                if (lbData.title.contains("533")) {
                    for (int j = 0; j < 4; j++) {
                        if (lbData.sensorFlags[j]) {
                            int saveTimestamp = dbHelper.findLastTimestamp(lbData.deviceId, 1, j);
                            if (lastTimestamp == 0 || saveTimestamp > 0 && saveTimestamp > lastTimestamp)
                                lastTimestamp = saveTimestamp;
                        }
                    }
                } else
                    lastTimestamp = dbHelper.findLastTimestamp(lbData.deviceId, 1, 0);
            } catch (Exception e) {
                // keep the timestamp found so far
            } finally {
                dbHelper.close();
            }
        } else {
            lastTimestamp = cachedTimestamp;
        }

        return lastTimestamp;
    }

    /**
     * Adds neededPages pages ending at actualPage and returns true only when they fit without
     * wrapping; e.g. page 6, 5 needed, first page 4, last 511 gives pages 4..6 plus 510 and 511
     * and returns false.
     */
    private boolean createPages(int actualPage, int neededPages, SparseArray<LBPage> pages, int firstPage, int lastPage) {
        if (actualPage - neededPages >= firstPage) {
            for (int i = 0; i < neededPages; i++) {
                LBPage page = new LBPage(actualPage - i);
                pages.put(actualPage - i, page);
            }

            return true;
        }

        if (actualPage - neededPages < firstPage) {
            // Takes pages down to firstPage, counting each against neededPages so the remainder is
            // taken from the top of memory.
            for(; actualPage >= firstPage; --actualPage) {
                LBPage page = new LBPage(actualPage);
                pages.put(actualPage, page);
                --neededPages;
            }

            // wrap around to the end of the device memory
            for (int i = lastPage; i > lastPage - neededPages; --i) {
                LBPage page = new LBPage(i);
                pages.put(i, page);
            }
        }

        return false;
    }

    /**
     * Request the next archive page that was not requested yet.
     * @param lbData - device data
     * @param packet - udp packet
     */
    private void getPages(LBData lbData, DatagramPacket packet) {
        // Sends a request for the lowest page not yet requested in this round and marks it used;
        // when every page is used, nothing is sent.
        SparseArray<LBPage> array = devicesArchivePagesError.get(lbData.deviceId);
        if(array == null) return;
        for(int i = 0, c = array.size(); i < c; ++i) {
            LBPage page = array.get(array.keyAt(i));
            if(!page.used) {
                page.used = true;
                getArchiveData(packet, lbData, page.id, 1);
                break;
            }
        }
    }

    /**
     * Validate archive data from device.
     * Removes the received page from the missing pages, requests the next one
     * and, when no pages are missing, finishes the archive download.
     * @param lbData - device data
     * @param packet - udp packet
     */
    private void validateArchiveData(final LBData lbData, DatagramPacket packet) {
        // Archive packets are ignored until a live packet has been handled by this server
        // instance.
        if(!firstCorrectData) return;
        if(devicesArchivePagesError.indexOfKey(lbData.deviceId) >= 0 && devicesArchivePagesError.get(lbData.deviceId).size() > 0) {
            SparseArray<LBPage> array = devicesArchivePagesError.get(lbData.deviceId);
            for(int i = 0, c = array.size(); i < c; ++i) {
                // The received page is checked off; a page that is not in the set changes nothing.
                if(array.keyAt(i) == lbData.archivePage) {
                    array.removeAt(i);
                    break;
                }
            }
        }
        // When a packet has lastPage equal to 1, the next missing page is requested, and if none
        // remain the download is marked finished once.
        if(lbData.lastPage == 1) {
            getPages(lbData, packet);
            // Finishes when the device has no set at all, or its set is empty and it is not
            // already marked finished.
            if(devicesArchivePagesError.indexOfKey(lbData.deviceId) < 0 ||
                    (devicesArchivePagesError.get(lbData.deviceId).size() == 0 && archiveRequested.get(lbData.deviceId, -1) == -1)) {
                archiveRequested.append(lbData.deviceId, 1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            log("[ARCHIVE] onDataArchiveReceiveEnded " + lbData.name + " after " + (System.currentTimeMillis() - timeArchiveStart) + "ms");
                            removeSavedArchiveDataError(lbData.deviceId);
                            listener.onDataArchiveReceiveEnded(lbData);
                        }
                    }
                });
                // Sleep is sent only when the download is marked finished here.
                sleepDevice(packet, lbData);
            }
        }
    }

    /**
     * Synchronize time from devices difference more than 60 sec.
     * @param packet - udp packet
     * @param lbData - device data
     * @return - true - time synchronized
     */
    private boolean synchronizeTime(DatagramPacket packet, LBData lbData) {
        // Compares the device's baseTime in seconds with local time; more than 60 seconds of drift
        // sends a sync frame and returns true so the caller skips the rest of the packet.
        boolean actual = true;
        if(Math.abs(lbData.baseTime * 1000l - System.currentTimeMillis()) > 60 * 1000l) {
            actual = false;
        }
        if(packet.getAddress() != null && !actual) {
            String ipAddress = packet.getAddress().getHostAddress();
            DatagramPacket responsePacket = null;
            try {
                byte[] setTimeCommand = createTimeSyncFrame(lbData);
                // Replies go to the sender's address at serverPort, not to the source port of the
                // received packet.
                responsePacket = new DatagramPacket(setTimeCommand,
                        setTimeCommand.length, InetAddress.getByName(ipAddress), serverPort);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                socket.send(responsePacket);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return !actual;
    }

    /**
     * Check alarms intervals.
     * @param config - alarms config
     * @param lbData - device data
     * @return - true - alarms intervals different
     */
    private boolean checkAlarm(AlarmConfig config, LBData lbData) {
        // Returns true on the first mismatch: with a "533" title all four low/high limit pairs and
        // two door times are compared, otherwise only index 0 of each.
        boolean difAlarm = true;
        if (lbData.title.contains("533")) {
            for (int i = 0; i < 4; i++) {
                if (config.lowLimits[i] != lbData.minValues[i] ||
                        config.highLimits[i] != lbData.maxValues[i]) {
                    AppLog.printLog(" i " + i);

                    return true;
                }
            }

            for (int i = 0; i < 2; i++) {
                if (config.alarmDoorTime[i] != lbData.limits[i]) {
                    return true;
                }
            }
            difAlarm = false;
        } else {
            if (!(config.alarmDoorTime[0] == lbData.limits[0] &&
                    config.lowLimits[0] == lbData.minValues[0] &&
                    config.highLimits[0] == lbData.maxValues[0])) {

                return true;
            }
            difAlarm = false;
        }
        return difAlarm;
    }

    /**
     * Detect if alarms require change.
     * @param config - alarms config
     * @param lbData - device data
     * @return - true - device configuration differs from the requested one
     */
    private boolean isConfigChanged(AlarmConfig config, LBData lbData) {
        // Humidity levels are compared only in mode 1, both sides scaled by 10; e.g. 45.0 becomes
        // 450 against a device value of 45 times 10.
        int humLow = (int) (config.levelLow * 10);
        int humHigh = (int) (config.levelHigh * 10);

        boolean isStepSampChanged;
        isStepSampChanged = checkAlarm(config, lbData);

        boolean isHum = false;
        if(lbData.mode == 1) {
            if(humLow != lbData.levelLow * 10 || humHigh != lbData.levelHigh * 10) {
                isHum = true;
            }
        }

        // Sample period and interval are compared with samp and step; with a "533" title the low
        // byte of inputConfigs is compared as well.
        boolean isConfigChanged = lbData.period != config.samp || lbData.interval != config.step;
        if (lbData.title.contains("533")) {
            if ((lbData.inputConfigs & 0xFF) != config.inputConfigs)
                isConfigChanged = true;
        }
        return isConfigChanged || isStepSampChanged || isHum;
    }

    /**
     * Try to update devices alarm configuration.
     * @param packet - udp packet
     * @param lbData - device data
     * @return - true - if changed
     */
    private boolean changeAlarms(DatagramPacket packet, LBData lbData) {
        // When a pending config already matches the device, the config is dropped, the device
        // saved and StoreDataService told with the "configId" command; otherwise the matching
        // alarm frame is sent.
        AlarmConfig config = alarmConfigs.get(lbData.deviceId);
        if(config != null) {
            // Limits are sent as integers in tenths, truncated toward zero; e.g. 4.5 becomes 45
            // and -2.55 becomes -25.
            int tempLow = (int)(config.lowLimits[0] * 10);
            int tempHigh = (int)(config.highLimits[0] * 10);
            int humLow = (int) (config.levelLow * 10);
            int humHigh = (int) (config.levelHigh * 10);
            int doorTime = config.alarmDoorTime[0];

            boolean changed = isConfigChanged(config, lbData);
            if(!changed) {
                alarmConfigs.remove(lbData.deviceId);
                StoreDatabase dbHelper = new StoreDatabase(context);
                dbHelper.saveDevice(lbData, 0);
                dbHelper.close();
                Intent serviceIntent = new Intent(context, StoreDataService.class);
                serviceIntent.putExtra("command", "configId");
                context.startService(serviceIntent);
            }

            if(packet.getAddress() != null && changed) {
                String ipAddress = packet.getAddress().getHostAddress();
                DatagramPacket responsePacket = null;
                try {
                    byte[] setAlarmCommand = null;
                    // Titles without "533" get the short single-channel frame, the others the
                    // four-channel frame.
                    if (!lbData.title.contains("533"))
                        setAlarmCommand = createSetAlarmFrame(lbData, tempLow, tempHigh, humLow, humHigh, doorTime, config.step, config.samp);
                    else
                        setAlarmCommand = createSetAlarmFrame(lbData, config);
                    // Integer division truncates these logged values to whole units.
                    if (lbData.mode == 0) log("UDPServer setting alarm ( " + tempLow / 10 + "oC " + tempHigh / 10 + "oC ) " + lbData.deviceId);
                    if (lbData.mode == 1) log("UDPServer setting alarm ( " + tempLow / 10 + "oC " + tempHigh / 10 + "oC " + humLow / 10 + "% " + humHigh / 10 + "% ) " + lbData.deviceId);
                    if (lbData.mode == 2) log("UDPServer setting alarm ( " + tempLow / 10 + "oC " + tempHigh / 10 + "oC " + doorTime + "sec. ) " + lbData.deviceId);
                    responsePacket = new DatagramPacket(setAlarmCommand,
                            setAlarmCommand.length, InetAddress.getByName(ipAddress), serverPort);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                try {
                    socket.send(responsePacket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return changed;
        }

        return false;
    }

    /**
     * The config holds minutes and the device reports milliseconds, e.g. 5 compares with 300000;
     * on mismatch the frame carries seconds and true is returned even when no address is known.
     */
    private boolean setWakeupWifi(DatagramPacket packet, LBData lbData) {
        AlarmConfig config = alarmConfigs.get(lbData.deviceId);
        if(config == null) return false;

        if (lbData.wakeupMs != config.wakeup * 60 * 1000) {
            if(packet.getAddress() != null) {
                String ipAddress = packet.getAddress().getHostAddress();
                DatagramPacket responsePacket = null;
                try {
                    byte[] setSampCommand = createSetWifiWakeup(lbData, config.wakeup);
                    responsePacket = new DatagramPacket(setSampCommand, setSampCommand.length,
                            InetAddress.getByName(ipAddress), serverPort);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                try {
                    socket.send(responsePacket);
                } catch (Exception e) {
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Update device name.
     * @param packet - udp packet
     * @param lbData - device data
     * @return - true - name replaced
     */
    private boolean setDeviceName(DatagramPacket packet, LBData lbData) {
        // Sends a rename when the names differ and returns true only if the send succeeded; with
        // equal names and a fully matching config it clears the pending config like changeAlarms.
        AlarmConfig config = alarmConfigs.get(lbData.deviceId);
        if(config == null) return false;

        if(packet.getAddress() != null) {
            if(!TextUtils.equals(lbData.name, config.name)) {
                String ipAddress = packet.getAddress().getHostAddress();
                DatagramPacket responsePacket = null;
                try {
                    byte[] setSampCommand = createSetNameFrame(lbData, config.name);
                    responsePacket = new DatagramPacket(setSampCommand, setSampCommand.length,
                            InetAddress.getByName(ipAddress), serverPort);
                    if(listener != null) {
                        // This callback runs on the receive thread before the frame is actually
                        // sent.
                        listener.onDeviceNameChanged();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                try {
                    socket.send(responsePacket);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {
                if(!isConfigChanged(config, lbData)) {
                    alarmConfigs.remove(lbData.deviceId);
                    StoreDatabase dbHelper = new StoreDatabase(context);
                    dbHelper.saveDevice(lbData, 0);
                    dbHelper.close();
                    Intent serviceIntent = new Intent(context, StoreDataService.class);
                    serviceIntent.putExtra("command", "configId");
                    context.startService(serviceIntent);
                }
            }

        }
        return false;
    }

    /**
     * Request data archive from device.
     * @param packet - udp packet
     * @param data - device data
     * @param startPage - requested page
     * @param pages - requested page count
     */
    private void getArchiveData(DatagramPacket packet, LBData data, int startPage, int pages) {
        // Asks the device for pages starting at startPage; errors building or sending the frame
        // are printed and ignored.
        if(packet.getAddress() != null) {
            log("[ARC] " + data.deviceId + " getArchiveData  PAGES " + startPage + " / " + pages);
            String ipAddress = packet.getAddress().getHostAddress();

            try {
                byte[] command = createPagesFrame(data, startPage, pages);
                DatagramPacket responsePacket = new DatagramPacket(command, command.length, InetAddress.getByName(ipAddress), serverPort);
                socket.send(responsePacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the sleep command to the sender's address; errors are printed and ignored.
     */
    private void sleepDevice(DatagramPacket packet, LBData data) {
        if(packet.getAddress() != null) {
            String ipAddress = packet.getAddress().getHostAddress();
            DatagramPacket responsePacket = null;
            try {
                byte[] setSampCommand = createSleepFrame(data);
                responsePacket = new DatagramPacket(setSampCommand, setSampCommand.length,
                        InetAddress.getByName(ipAddress), serverPort);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                socket.send(responsePacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // COMMANDS

    private int preapareFrame(int commandId, LBData data, byte[] frame, int length) {
        // Writes a fixed 26-byte header with the command at index 1, the low byte of the total
        // length at index 3 and the first four raw bytes of the device record at 6..9, and returns
        // 26, where every payload starts.
        int pos = 0;
        frame[pos++] = (byte) 0x01;
        frame[pos++] = (byte) (commandId & 0xFF);
        frame[pos++] = (byte) 0x00;
        frame[pos++] = (byte) (length & 0xFF);
        frame[pos++] = (byte) 0x06;
        frame[pos++] = (byte) 0x04;
        frame[pos++] = data.raw[0];
        frame[pos++] = data.raw[1];
        frame[pos++] = data.raw[2];
        frame[pos++] = data.raw[3];
        frame[pos++] = (byte) 0x0D;
        frame[pos++] = (byte) 0x02;
        frame[pos++] = (byte) 0x0E;
        frame[pos++] = (byte) 0x29;
        frame[pos++] = (byte) 0x0C;
        frame[pos++] = (byte) 0x02;
        frame[pos++] = (byte) 0x00;
        frame[pos++] = (byte) 0x01;

        frame[pos++] = (byte) 0x0F;
        frame[pos++] = (byte) 0x05;
        frame[pos++] = (byte) 0x05;
        frame[pos++] = (byte) 0x6C;
        frame[pos++] = (byte) 0x62;
        frame[pos++] = (byte) 0x78;
        frame[pos++] = (byte) 0x73;

        frame[pos++] = (byte) 0x00; // end data

        return pos;
    }

    /**
     * Sums every byte except the last modulo 256 and returns its negation, so all bytes including
     * the checksum add to 0; e.g. a sum of 0x130 gives 0xD0, and 0x30 + 0xD0 = 0x100.
     */
    public static byte checksum(byte[] frame) {
        byte sum = (byte) 0x00;
        for(int i = 0; i < frame.length - 1; ++i) {
            sum += frame[i];
        }

        return (byte) (0x00 - sum);
    }

    /**
     * Puts the current Unix time minus the constant ts, in seconds, at bytes 26..29 low byte
     * first, with the checksum in byte 30.
     */
    private byte[] createTimeSyncFrame(LBData data) {
        log("send command 0x82");
        byte[] frame = new byte[31];
        preapareFrame(0x82, data, frame, 31);

        int ts = 1325376000;
        long unix = (System.currentTimeMillis() / 1000) - ts;
        frame[26] = (byte) (unix & 0xFF);
        frame[27] = (byte) ((unix >> 8) & 0xFF);
        frame[28] = (byte) ((unix >> 16) & 0xFf);
        frame[29] = (byte) (unix >> 24 & 0xFf);

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * Mode 0 frames are 36 bytes, other modes 40 to fit four more payload bytes; the temperature
     * limits go out as 16-bit values low byte first, followed by humidity limits in mode 1 or the
     * door time in mode 2.
     */
    private byte[] createSetAlarmFrame(LBData data, int tempAlarmLow, int tempAlarmHigh, int humLow, int humHigh, int doorOpen, int step, int samp) {
        log("send command 0x85");
        int length = 36;
        if(data.mode != 0) {
            length += 2 + 2;
        }

        byte[] frame = new byte[length];
        int pos = preapareFrame(0x85, data, frame, length);
        frame[pos++] = (byte) 5;
        int len = 7;
        if(data.mode != 0) len = 11;
        frame[pos++] = (byte) len;
        int setting = 20;
        if(data.mode == 1) setting = 29;
        if(data.mode == 2) setting = 28;

        frame[pos++] = (byte) (setting & 0xff);
        frame[pos++] = (byte) (step & 0xFF);
        frame[pos++] = (byte) (samp & 0xFF);

        frame[pos++] = (byte) (tempAlarmLow & 0xFF);
        frame[pos++] = (byte) (tempAlarmLow >> 8 & 0xFF);
        frame[pos++] = (byte) (tempAlarmHigh & 0xFF);
        frame[pos++] = (byte) (tempAlarmHigh >> 8 & 0xFF);

        if(data.mode == 1) {
            frame[pos++] = (byte) (humLow & 0xFF);
            frame[pos++] = (byte) (humLow >> 8 & 0xFF);
            frame[pos++] = (byte) (humHigh & 0xFF);
            frame[pos++] = (byte) (humHigh >> 8 & 0xFF);
        }

        if (data.mode == 2) {
            frame[pos++] = (byte) 0x00; // LowTime1
            frame[pos++] = (byte) 0x00;
            frame[pos++] = (byte) (doorOpen & 0xFF);
            frame[pos++] = (byte) (doorOpen >> 8 & 0xFF);
        }

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * Fixed 69-byte frame: 4 bytes of header, four 4-byte limit pairs, four 4-byte time slots of
     * which only the first two carry door times, 6 closing bytes, then the checksum at 68.
     */
    private byte[] createSetAlarmFrame(LBData data, AlarmConfig config) {
        log("send command 0x85");
        int length = 69;
        byte[] frame = new byte[length];
        int pos = preapareFrame(0x85, data, frame, length);

        frame[pos++] = (byte) 6;
        frame[pos++] = (byte) 40;
        frame[pos++] = (byte) (config.step & 0xFF);
        frame[pos++] = (byte) (config.samp & 0xFF);

        for (int i = 0; i < 4; i++) {
            frame[pos++] = (byte) (((int)(config.lowLimits[i] * 10)) & 0xFF);
            frame[pos++] = (byte) (((int)(config.lowLimits[i] * 10)) >> 8 & 0xFF);
            frame[pos++] = (byte) (((int)(config.highLimits[i] * 10)) & 0xFF);
            frame[pos++] = (byte) (((int)(config.highLimits[i] * 10)) >> 8 & 0xFF);
        }

        for (int i = 0; i < 4; i++) {
            frame[pos++] = (byte) 0x00;
            frame[pos++] = (byte) 0x00;
            if (i < 2) {
                frame[pos++] = (byte) (config.alarmDoorTime[i] & 0xFF);
                frame[pos++] = (byte) (config.alarmDoorTime[i] >> 8 & 0xFF);
            } else {
                frame[pos++] = (byte) 0;
                frame[pos++] = (byte) 0;
            }
        }

        frame[pos++] = (byte) 0x00;
        frame[pos++] = (byte) 0x00;
        frame[pos++] = (byte) 0x00;
        frame[pos++] = (byte) 0x00;

        frame[pos++] = (byte) 0xFF;
        frame[pos++] = (byte) (config.inputConfigs & 0xFF);

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * The name is encoded as cp1250 and cut or zero-padded to exactly 32 bytes, so the frame is
     * always 61 bytes; if that encoding is unavailable, 32 zero bytes are sent.
     */
    private byte[] createSetNameFrame(LBData data, String name) {
        log("send command 0x85 createSetName " + name);
        int length = 61;
        byte[] nameBytes = new byte[0];
        try {
            nameBytes = name.getBytes("cp1250");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] frame = new byte[length];
        int pos = preapareFrame(0x85, data, frame, length);

        frame[pos++] = (byte) -128;
        frame[pos++] = (byte) 32;
        for (int i = 0; i < nameBytes.length && i < 32; i++) {
            frame[pos++] = (byte) (nameBytes[i]& 0xFF);
        }
        for (int i = nameBytes.length; i < 32; i++) {
            frame[pos++] = (byte) 0;
        }

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * Start page and page count go out as 16-bit values low byte first, e.g. start 96 and count 5
     * give 60 00 05 00.
     */
    private byte[] createPagesFrame(LBData data, int startPage, int pages) {
        byte[] frame = new byte[31];
        preapareFrame(0x89, data, frame, 31);

        frame[26] = (byte) (startPage & 0xFF);
        frame[27] = (byte) (startPage >> 8 & 0xFF);
        frame[28] = (byte) (pages & 0xFF);
        frame[29] = (byte) (pages >> 8 & 0xFF);

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * The value is sent in seconds as 16 bits, e.g. 5 minutes gives 300, sent as 2C 01; only
     * values up to 65535 seconds fit.
     */
    private byte[] createSetWifiWakeup(LBData data, int wakeup) {
        log("send command 0x85 createSetWifiWakeup");
        int value = wakeup * 60;
        byte frame[] = new byte[2 + 2 + 27];
        preapareFrame(0x85, data, frame, frame.length);

        int pos = 26;
        frame[pos++] = (byte) ((0) & 0xFF);
        frame[pos++] = (byte) ((2) & 0xFF);
        frame[pos++] = (byte) (value & 0xFF);
        frame[pos++] = (byte) (value >> 8 & 0xFF);

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }

    /**
     * A 29-byte frame whose two payload bytes are 1 and 0, followed by the checksum in byte 28.
     */
    private byte[] createSleepFrame(LBData data) {
        log("send command 0x84");
        byte frame[] = new byte[2 + 2 + 25];
        preapareFrame(0x84, data, frame, frame.length);

        int pos = 26;
        frame[pos++] = (byte) (1 & 0xFF);
        frame[pos++] = (byte) (0 >> 8 & 0xFF);

        byte sum = checksum(frame);
        frame[frame.length - 1] = sum;
        return frame;
    }
}
