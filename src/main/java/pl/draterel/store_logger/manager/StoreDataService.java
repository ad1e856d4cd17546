/*
 * Runs as a service that takes logger readings over UDP on Wi-Fi or over Bluetooth LE, saves them
 * to SQLite, raises and clears alarms and records location for the current track. onStartCommand
 * dispatches string commands. "start" runs startRegistration, which opens a track, takes locks and
 * creates the transport and location sources; "stop" runs finishTrack and then stopRegistration to
 * undo it. Readings arrive through the listener callbacks, which update the static devices map,
 * save off the main thread, check alarms and re-arm per-device timeouts. broadcastStatus publishes
 * a Status snapshot after each change, and counters and the active flag persist in the "error"
 * preferences for onCreate.
 */
package pl.draterel.store_logger.manager;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;
import pl.draterel.store_logger.model.Status;

import unnamed.AlarmDelayRunnable;
import unnamed.AlarmManager;
import unnamed.AlarmRepeatRunnable;
import pl.draterel.store_logger.model.Alarm;
import unnamed.AppLog;
import unnamed.ArchiveTimeoutRunnable;
import unnamed.BleServer;
import unnamed.BroadcastHub;
import unnamed.DeviceConfig;
import unnamed.DeviceUtils;
import unnamed.LastLocationCallback;
import unnamed.SenderBase;
import unnamed.ServiceLocationListener;
import unnamed.ServicePostTask;
import unnamed.StoreDatabase;
import unnamed.TextBuilder;
import unnamed.TimeoutRunnable;
import unnamed.UdpFrameServer;
import unnamed.UdpServer;

/**
 * Implements the callbacks of UdpServer, SenderBase and BleServer, and passes itself to the
 * transports and the LBX session it creates, so their events come back into onDataReceive, the
 * archive callbacks and onServerStopped on this same instance.
 */
public class StoreDataService
        extends Service
        implements UdpServer.DataListener, SenderBase.Callback, BleServer.ConnectionListener {
    /**
     * Incremented once per accepted live reading and once per finished archive, and sent to the UI
     * as Status.count.
     */
    public static int eventCount = 0;
    /**
     * Track row created by startRegistration. processLocation and saveDataWithRetry move its end
     * timestamp and GPS distance forward, and finishTrack writes its final end time.
     */
    public LBTrack currentTrack;
    /**
     * Created in startRegistration to run ServicePostTask every 60 s, and cancelled and nulled in
     * stopRegistration.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Partial wake lock acquired in startRegistration with no timeout; only stopRegistration
     * releases it.
     */
    public PowerManager.WakeLock wakeLock;
    public AlarmManager alarmHelper;
    /**
     * Static, so it outlives the instance. onCreate reloads it when the saved active flag is set,
     * "start" replaces it from the intent parcel and "sendToLBX" reloads it from SettingManager.
     */
    public static SettingManager settings;
    /**
     * Incremented for each unknown device accepted under the device limit and for each finished
     * archive.
     */
    public static int newDeviceCount = 0;
    /**
     * These counters wrap to 0 once an increment passes 65535. configId, logId, oldLogId and
     * reportId are restored from the "error" preferences in onCreate; recordId lives only in
     * memory.
     */
    public static int configId = 0;
    public static int logId = 0;
    public static int oldLogId = 0;    
    public static int reportId = 0;    
    public static int recordId = 0;
    /**
     * Both come from the "start" command extras and are written into the new track row as
     * userCarId and userTrackId.
     */
    public String carId;
    public String trackId;
    
    public final IBinder binder = new LocalBinder();
    /**
     * Last live reading per device id, shared statically. stopRegistration clears it, and
     * onDataReceive caps its size at settings.devicesCount.
     */
    public static SparseArray<LBData> devices = new SparseArray<>();
    /**
     * A value of 0 means not loaded yet; saveDataWithRetry then fills it from SettingManager's
     * clearValue.
     */
    public static int settingValue = 0;

    
    /**
     * Edge-trigger state for updateAlarms: a key holds 1 while its alarm is started and is deleted
     * when the alarm stops. Multi-channel kinds key on deviceId + 1000000 * channel, so device 42,
     * channel 2 uses key 2000042.
     */
    public SparseIntArray sensorAlarmStates = new SparseIntArray();
    public SparseIntArray humidityAlarmStates = new SparseIntArray();
    public SparseIntArray doorAlarmStates = new SparseIntArray();
    public SparseIntArray batteryAlarmStates = new SparseIntArray();
    
    /**
     * True from the end of startRegistration until stopRegistration. It gates wifiReceiver and is
     * persisted as "active" so a restarted service resumes registration.
     */
    public boolean active = false;
    /**
     * Set by the "sendToLBX" command before it starts a session.
     */
    public boolean lbxRequested;

    /**
     * Written only through setLbxStatus and reported in Status as busy and timestamp.
     */
    public boolean lbxConnected = false;
    public long lbxTimestamp = 0;    
    
    public UdpServer wifiDevice;
    public BleServer bleManager;
    public WifiManager wifiManager;
    /**
     * Counts consecutive connections to a network other than the configured SSID. Reaching a
     * correct network or a successful check resets it, and handleWifiConnectionError stops
     * registration once it exceeds 4.
     */
    public int wifiErrorCount = 0;
    /**
     * Handlers built with no looper argument attach to the thread that constructs the service.
     * timeoutHandler holds per-device TimeoutRunnables, alarmHandler the 10 s alarm repeat and
     * alarmDelayHandler the delayed alarm start.
     */
    public Handler timeoutHandler = new Handler();
    public Handler alarmHandler = new Handler();
    public Handler alarmDelayHandler = new Handler();
    /**
     * Device id to its pending TimeoutRunnable, kept so that the next reading from the same device
     * can cancel the earlier timeout.
     */
    public HashMap<Integer, Runnable> timeoutTasks = new HashMap<>(15);
    /**
     * triggerAlarm repeats only while this is true. updateAlarms, the "alarm-off" command and
     * stopRegistration set it back to false.
     */
    public boolean alarmActive = false;
    
    /**
     * Set once startRegistration has configured the fused provider; stopGpsUpdates uses it to
     * remove the callback only after a start.
     */
    public boolean locationUpdatesActive;
    public FusedLocationProviderClient fusedClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;
    /**
     * Always created as a UdpFrameServer in startLbxSession, which is why the code casts it back
     * to reach dataMap, lastLocation and deviceName.
     */
    public SenderBase lbxSession;
    public LocationListener locationListener;
    public LocationManager locationManager;
    /**
     * savedLocation is the last point written to gpsTrack, latestLocation the newest accepted fix
     * and distanceLocation the anchor that travelled distance is measured from.
     */
    public Location savedLocation;
    public Location latestLocation;    
    public Location distanceLocation;
      
    /**
     * Device id to the wall-clock millis when its archive began; onDataArchiveReceiveEnded reads
     * it to log how long the transfer took.
     */
    public SparseArray<Long> archiveStartTimes = new SparseArray<>();
    
    /**
     * Static handler for each location fix, run with the owning service. Fixes within 20 m
     * accuracy add travelled distance; fixes within 120 m may become track points. Example: the
     * anchor is set, and a 10 m-accuracy fix 60 m away adds 60 to gpsDistance and becomes the new
     * anchor. A fix 40 m away adds nothing and leaves the anchor in place, so small moves only
     * count once they add up to 50 m from the anchor.
     */
    public static void processLocation(StoreDataService service, Location location) {
        if (location.getAccuracy() <= 20.0F) {
            float distance;
            if (service.distanceLocation != null) {
                distance = location.distanceTo(service.distanceLocation);
            } else {
                // The first accurate fix only sets the anchor, with a distance of 0.
                service.distanceLocation = location;
                distance = 0.0F;
            }
            service.log(TextBuilder.begin("[GPS_SAVE]  ").append(location.getAccuracy())
                    .append(" -- ").append(distance).toString());
            LBTrack track = service.currentTrack;
            if (track != null && distance >= 50.0F) {
                track.gpsDistance = (int) (track.gpsDistance + distance);
                try {
                    // A failed database write is ignored, but the anchor still moves, so that
                    // distance is not counted again.
                    StoreDatabase db = new StoreDatabase(service.getApplicationContext());
                    db.updateTrackTimestamp(service.currentTrack.id, (int) (System.currentTimeMillis() / 1000L),
                            service.currentTrack.gpsDistance);
                    db.close();
                    service.broadcastStatus();
                } catch (Exception ignored) {
                }
                service.distanceLocation = location;
            }
        }
        // Fixes worse than 120 m skip storage entirely but still reach the LBX hand-off at the
        // end, which then gets the previous latestLocation.
        if (location.getAccuracy() <= 120.0F) {
            service.latestLocation = location;
            // skip saving when the previous point is recent or close
            if (service.savedLocation != null
                    && (location.getTime() - service.savedLocation.getTime() < 60000L
                    || service.latestLocation.distanceTo(service.savedLocation) < 150.0F)) {
                service.log(TextBuilder.begin("[GPS] onLocationChanged time < 60s distance ")
                        .append(service.latestLocation.distanceTo(service.savedLocation)).toString());
                // Even a skipped fix refreshes the gpsTimestamp preference and the track end time.
                // Example: a saved point 30 s old is skipped; one 90 s old but only 100 m away is
                // skipped; one 90 s old and 200 m away is stored. The early return also skips the
                // LBX hand-off.
                service.saveGpsTimestamp();
                LBTrack track = service.currentTrack;
                if (track != null) {
                    track.timestampEnd = (int) (System.currentTimeMillis() / 1000L);
                }
                return;
            }
            // Becomes the reference for the next time and distance check whether or not a track
            // exists.
            service.savedLocation = location;
            if (service.currentTrack != null) {
                service.saveGpsTimestamp();
                service.log("[GPS] saveLocation");
                SQLiteOpenHelper helper = new StoreDatabase(service.getApplicationContext());
                int id = service.currentTrack.id;
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // The row links the point to the current track and stores its time in whole
                // seconds from the fix's own time.
                values.put("trackId", Integer.valueOf(id));
                values.put("lat", Double.valueOf(location.getLatitude()));
                values.put("lng", Double.valueOf(location.getLongitude()));
                values.put("timestamp", Integer.valueOf((int) (location.getTime() / 1000L)));
                writableDatabase.insert("gpsTrack", null, values);
                helper.close();
                service.currentTrack.timestampEnd = (int) (System.currentTimeMillis() / 1000L);
                service.latestLocation = location;
            } else {
                // With no track open, latestLocation is cleared, so the LBX session is handed
                // null.
                service.latestLocation = null;
            }
        }
        // Passes the newest accepted fix to the LBX session, which is always a UdpFrameServer.
        if (service.lbxSession != null) {
            ((UdpFrameServer) service.lbxSession).lastLocation = service.latestLocation;
        }
    }

    /**
     * Undoes startRegistration: clears the persisted active flag, drops the notification, releases
     * the wake and Wi-Fi locks, stops the timer, transports, LBX session and location sources,
     * then resets the alarm state and pending handlers. It does not close the track; callers run
     * finishTrack for that, and onDestroy writes the original active flag back afterwards.
     */
    public final void stopRegistration() {
        log("stopRegistration");
        // Clears the static per-series timestamp cache in StoreDatabase so the next registration
        // starts without it.
        StoreDatabase.lastSeriesTimestamps.clear();
        SharedPreferences.Editor editor = getErrorPreferences().edit();
        editor.putBoolean("active", false);
        editor.apply();
        active = false;
        wifiErrorCount = 0;
        // Passing true removes the notification posted by startForeground.
        stopForeground(true);
        devices.clear();
        if (alarmHelper != null) {
            // The alarm helper owns a TextToSpeech engine, which is shut down before the helper is
            // dropped.
            if (alarmHelper.textToSpeech != null) {
                alarmHelper.textToSpeech.shutdown();
            }
            alarmHelper = null;
        }
        
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        
        DeviceUtils.setWifiLock(getApplicationContext(), false);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (wifiDevice != null) {
            
            wifiDevice.log("Stop");
            // Clearing running and closing the socket stops the UDP server before the reference is
            // dropped.
            wifiDevice.running = false;
            if (wifiDevice.socket != null) {
                wifiDevice.socket.close();
                wifiDevice.socket.disconnect();
            }
            wifiDevice.socket = null;
            wifiDevice = null;
        }

        if (bleManager != null) {
            bleManager.log("BLE close");
            // Iterates over a copy of the GATT values; any exception thrown by a close is ignored.
            ArrayList<BluetoothGatt> gatts = new ArrayList<>(bleManager.gattMap.values());
            try {
                for (BluetoothGatt gatt : gatts) {
                    gatt.close();
                }
            } catch (Exception ignored) {
            }
            bleManager.running = false;
            bleManager.setScanning(false);
            // Removing every posted callback keeps BLE work from running after the server is
            // dropped.
            bleManager.handler.removeCallbacksAndMessages(null);
            bleManager = null;
        }
        if (lbxSession != null) {
            lbxSession.shutdown();
            lbxSession = null;
        }
        
        // The same Play Services check as in startRegistration picks which location source to
        // stop, so the one that was started is the one stopped. An LBX session starts the
        // LocationManager updates in either case, so with Play Services those stop as well.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            stopGpsUpdates();
            stopLocationUpdates();
        } else {
            stopLocationUpdates();
        }
        
        // Clearing every alarm state map means the next registration treats all alarms as not
        // started, and emptying the three handlers stops pending timeouts, delayed starts and
        // alarm repeats.
        sensorAlarmStates.clear();
        humidityAlarmStates.clear();
        doorAlarmStates.clear();
        batteryAlarmStates.clear();
        alarmActive = false;
        timeoutHandler.removeCallbacksAndMessages(null);
        alarmDelayHandler.removeCallbacksAndMessages(null);
        alarmHandler.removeCallbacksAndMessages(null);
        // Sends the now offline status, with an empty device list.
        broadcastStatus();
    }

    /**
     * Writes the reading's samples and the track's end timestamp in one transaction. On an
     * exception it waits 10 ms and calls itself with i + 1, up to i = 5, so at most six attempts
     * run. After the last failure only the AppLog lines remain.
     */
    public final void saveDataWithRetry(LBData data, int i) {
        float firstReading = data.temperatures[0];
        
        boolean success = true;
        if (settingValue == 0)
            settingValue = SettingManager.load(this).clearValue;
        
        StoreDatabase db = new StoreDatabase(this);
        // Both writes commit together or not at all; getWritableDatabase returns the helper's
        // cached database, so each call reaches the same transaction.
        db.getWritableDatabase().beginTransaction();
        try {
            db.storeSamples(data);
            if (currentTrack != null) {
                db.updateTrackTimestamp(currentTrack.id, (int) (System.currentTimeMillis() / 1000), currentTrack.gpsDistance);
            }
            db.getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.write("[ERROR] DATABASE");
            AppLog.write(e.getMessage());
            success = false;
        } finally {
            // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
            db.getWritableDatabase().endTransaction();
        }
        db.close();
        
        if (!success && i < 5) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveDataWithRetry(data, i + 1);
        }
    }

    
    /**
     * Builds a DeviceConfig from a live reading and stores it, linked to the current track when
     * one exists. It uses the same transaction and up-to-six-attempt retry as saveDataWithRetry.
     * Archive readings return at once, so only live readings update the stored configuration.
     */
    public final void saveConfigWithRetry(LBData data, int i) {
        if (data.isArchiveData) {
            return;
        }

        DeviceConfig config = new DeviceConfig();        
        config.deviceId = data.deviceId;
        config.deviceType = data.mode;
        config.name = data.name;
        // Copies four temperature limit pairs and two door limits for every device type, so the
        // reading's arrays must hold at least four and two entries.
        for (int j =0; j<4; ++j) {
            config.alarmTemperatureLow[j] = data.minValues[j]; 
            config.alarmTemperatureHigh[j] = data.maxValues[j];
        }
        config.alarmHumidityLow = data.levelLow;
        config.alarmHumidityHigh = data.levelHigh;
        for (int j =0; j<2; ++j) {
        config.alarmDoor[j] = data.limits[j];
        }
        config.typeName = data.title;
        config.ipAddress = data.ipAddress;
        config.inputConfigs = data.inputConfigs;

        
        
        boolean success = true;
        StoreDatabase db = new StoreDatabase(this);
        db.getWritableDatabase().beginTransaction();
        try {
            db.saveDeviceConfig(config);
            if (currentTrack != null) {
                db.saveTrackDevice(currentTrack.id, config);
            }
            db.getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.write("[ERROR] DATABASE");
            AppLog.write(e.getMessage());
            success = false;
        } finally {
            db.getWritableDatabase().endTransaction();
        }
        db.close();

        if (!success && i < 5) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveConfigWithRetry(data, i + 1);
        }
    }

    /**
     * Alarms are edge-triggered per device and channel: a start fires only when no state is stored
     * and the condition holds, and a stop only when state is stored and the condition has cleared,
     * so repeated readings do not start or stop again. A title containing "533" gives 4
     * temperature and 2 door channels, otherwise 1 each.
     */
    public final void updateAlarms(LBData data) {
        /* sprawdza alarm zakresowy
         * czyta ostatnie dane z sensorAlarmStates
         * aktualnie pobrane dane
         * */
        
        boolean multiSensor = data.title.contains("533");
        int sensors = multiSensor ? 4 : 1;
        int start = 0;
        int stop = 0;
        
        
        for (int i = 0; i < sensors; ++i) {
            // Example: device 42, sensor 2 reads key 2000042, and 0 means no alarm started.
            int value = sensorAlarmStates.get(data.deviceId + (1000000 * i),
                    0);

            // A start needs the sensor flag set, no error flag and a high or low alert, while a
            // stop depends only on both alerts clearing.
            if (data.sensorFlags[i] && value == 0
                    && !data.errorFlags[i] && (data.highAlerts[i]
                    || data.lowAlerts[i])) {
                sensorAlarmStates.append(data.deviceId + (1000000 * i), 1);
                alarmHelper.startAlarm(data, settings.name, Alarm.ALARM_TEMPERATURE, i);
                start++;
            }

            if (!data.highAlerts[i]
                    && !data.lowAlerts[i]
                    && value != 0) {
                sensorAlarmStates.delete(data.deviceId + (1000000 * i));
                alarmHelper.stopAlarm(data, settings.name, Alarm.ALARM_TEMPERATURE, i);
                
                stop++;
            }
        }

         // Humidity alarm, kind 1: active while levelLowAlert or levelHighAlert is set.
         int value = humidityAlarmStates.get(data.deviceId,
                0);
        if (value == 0 && (data.levelLowAlert || data.levelHighAlert)) {
            humidityAlarmStates.append(data.deviceId, 1);
            alarmHelper.startAlarm(data, settings.name, Alarm.ALARM_HUMIDITY, 0);
            start++;
        }

        if (!data.levelLowAlert && !data.levelHighAlert && value != 0) {
            humidityAlarmStates.delete(data.deviceId);
            alarmHelper.stopAlarm(data, settings.name, Alarm.ALARM_HUMIDITY, 0);

            stop++;
        }
        
        // Door alarm, kind 2: it starts only when both flags are set and stops when the range
        // flag clears.
        int doors = multiSensor ? 2 : 1;
        // szok
        for (int i = 0; i < doors; ++i) {

            value = doorAlarmStates.get(data.deviceId + (1000000 * i),
                    0);

            if (data.doorFlags[i] && value == 0
                    && data.doorAlerts[i]) {
                doorAlarmStates.append(data.deviceId + (1000000 * i),1);
                alarmHelper.startAlarm(data, settings.name, Alarm.ALARM_DOOR, i);
                start++;
            }

            if (!data.doorAlerts[i] && value != 0) {
                doorAlarmStates.delete(data.deviceId + (1000000 * i));
                alarmHelper.stopAlarm(data, settings.name, Alarm.ALARM_DOOR, i);

                stop++;
            }
        }

        boolean vibrate = false;
        // Battery alarm, kind 3: it follows the batteryAlarm flag.
        value = batteryAlarmStates.get(data.deviceId, 0);
        if (value == 0 && data.batteryAlarm) {
            batteryAlarmStates.append(data.deviceId, 1);
            alarmHelper.startAlarm(data, settings.name, Alarm.ALARM_BATTERY, 0);
            start++;
        }
        if (!data.batteryAlarm && value != 0) {
            alarmHelper.stopAlarm(data, settings.name, Alarm.ALARM_BATTERY, 0);
            stop++;
            batteryAlarmStates.delete(data.deviceId);
        }

        // After any start or stop, LBX leaves fast mode and the alarm presentation is decided.
        if (start > 0 || stop > 0) {
            disableLbx();
            boolean enabled = false;
            // enabled becomes true when any alarm kind 0 to 4 has sound turned on in the
            // preferences named after the Alarm class.
            for (int q = 0; q < 5; q++) {
              
                String title = "";
                switch (q) {
                    case 0:
                        title = this.getString(R.string.alarm_temperature);
                        break;
                    case 1:
                        title = this.getString(R.string.alarm_humidity);
                        break;
                    case 2:
                        title = this.getString(R.string.alarm_doors);
                        break;
                    case 3:
                        title = this.getString(R.string.alarm_low_battery);
                        break;
                    case 4:
                        title = this.getString(R.string.alarm_sensor);
                        break;
                    case 5:
                        title = this.getString(R.string.alarm_sensor_time);
                        break;
                }
                
                
                SharedPreferences sharedPref = getSharedPreferences(Alarm.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
                boolean enabledA = sharedPref.getBoolean("enabled" + q, false);
                boolean soundEnabledA = sharedPref.getBoolean("soundEnabled" + q, false);
                boolean smsEnabledA = sharedPref.getBoolean("smsEnabled" + q, false);
                boolean emailEnabledA = sharedPref.getBoolean("emailEnabled" + q, false);
                boolean ttsEnabledA = sharedPref.getBoolean("ttsEnabled" + q, false);

                if (soundEnabledA) {
                    enabled=true;
                    break;
                }
            }
            
            // A new alarm with sound enabled posts AlarmDelayRunnable after the configured delay;
            // for example 2 minutes gives 120000 ms. Otherwise alarmActive is cleared, pending
            // delayed starts are cancelled, and triggerAlarm then only empties alarmHandler.
            if (start>0 && enabled) {
                 vibrate = true;
                 int delay = AlarmManager.getDelayMinutes(getApplicationContext()) * 60*1000;
                 alarmDelayHandler.postDelayed(new AlarmDelayRunnable(this,vibrate), delay);
            } else {
            alarmActive = false;
            alarmDelayHandler.removeCallbacksAndMessages(null);
            triggerAlarm();
            }
        
        
        }
    }

    /**
     * Writes the current track's end time, lets an existing LBX session finish and bumps recordId.
     * "stop" runs it before stopRegistration, while the error paths run it after.
     */
    public final void finishTrack() {
        StoreDatabase db = new StoreDatabase(this);
        if (currentTrack != null) {
            db.updateTrackEnd(currentTrack.id, (int) (System.currentTimeMillis() / 1000));
        }
        db.close();
        if (lbxSession != null) {
            lbxSession.finish();
        }
        incrementRecordId();
    }

    /**
     * Runs only in Wi-Fi mode with settings loaded. If the connected SSID does not contain the
     * configured one, or the dotted IP differs from settings.ip, it asks DeviceUtils to connect to
     * the configured network; otherwise it resets the error count. Exceptions are only printed.
     */
    public final void checkWifiConnection() {
        if (settings == null) {
            return;
        }

        if (settings.moduleType == 1) {
            return;
        }
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            boolean wrongSSID = !info.getSSID().contains(settings.ssid);
            // Formatter.formatIpAddress turns the integer address into dotted form, for comparison
            // with the configured string.
            boolean wrongIP = !TextUtils.equals(
                    Formatter.formatIpAddress(info.getIpAddress()),
                    settings.ip);
            String ssid = info.getSSID();

            if (wrongSSID || wrongIP) {
                log(new StringBuilder().append("WiFiChecher WiFi is enable --> ")
                        .append(wrongSSID ? "WRONG_SSID " : " ")
                        .append(wrongIP ? "WRONG_IP " : " ")
                        .append("--> try connect to ")
                        .append(settings.ssid).toString());

                DeviceUtils.connectToSSID(this.wifiManager,
                        settings.ssid,
                        settings.password,
                        settings.ip,
                        settings.gateway);
            } else {
                wifiErrorCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells listeners that the password change ended, carrying the device id in the "status"
     * extra.
     */
    public void sendPasswordChangeEnd(int deviceID) {
        Intent intent = new Intent("event-change-password");
        intent.putExtra("command","end");
        intent.putExtra("status",deviceID);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }

    /**
     * Used when alarms change and when an unknown device appears.
     */
    public final void disableLbx() {
       if (lbxSession != null) {
            lbxSession.setFastMode(false);
        }
    }

    /**
     * Holds the counters and the active flag; MODE_MULTI_PROCESS is passed so other processes
     * reading the file see the same values.
     */
    public final SharedPreferences getErrorPreferences() {
        return getSharedPreferences("error", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Wraps after 65535, so 65535 becomes 0, and commits synchronously so the value is on disk
     * before returning.
     */
    public void incrementConfigId() {
        if (++configId > 65535) {
            configId = 0;
        }
        SharedPreferences.Editor editor = getErrorPreferences().edit();
        editor.putInt("configId", configId);
        editor.commit();
    }

    /**
     * Same wrap as configId but kept only in memory.
     */
    public void incrementRecordId() {
        if (++recordId > 65535) {
            recordId = 0;
        }
    }

    /**
     * Keeps at most one session, and needs a non-empty LBX IP and port. Starting it also starts
     * LocationManager updates, even when the fused provider is in use.
     */
    public final void startLbxSession(LBTrack track) {
        if (lbxSession != null) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (!TextUtils.isEmpty(settings.lbxIp)
                && !TextUtils.isEmpty(settings.lbxPort)) {
            lbxSession = new UdpFrameServer(this, track, this, this, settings);
            startLocationUpdates();
        }
    }

    /**
     * In Wi-Fi mode a device counts as connected when archiveRequested holds an entry for it other
     * than -1. In BLE mode it reports whether the archive for the device's MAC has ended. Every
     * other case, including no transport or an unknown device, returns true.
     */
    public boolean isDeviceConnected(int deviceID) {
        if (settings.moduleType == 0) {
            if (wifiDevice != null) {
                return wifiDevice.archiveRequested.get(deviceID, -1) != -1;
            }
        } else {
            if (bleManager != null) {
                
                LBData lbData = devices.get(deviceID);
                if(lbData != null) {
                    return bleManager.isArchiveDataEnded(lbData.macAddress);
                }
            }
        }
        return true;
    }

    public final void log(String message) {
        AppLog.write("[StoreDataService] " + message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder, which exposes no methods of its own.
        return binder;
    }

    /**
     * Restores the persisted counters and registers wifiReceiver for four Wi-Fi actions. When the
     * previous instance left the active flag set, as onDestroy does when it restarts the service,
     * it loads settings first, because startRegistration reads settings.moduleType. It then
     * prepares the LocationManager listener.
     */
    @Override
    public void onCreate() {
        SharedPreferences sharedPreferences = getErrorPreferences();
        configId = sharedPreferences.getInt("configId", configId);
        logId = sharedPreferences.getInt("logId", logId);
        oldLogId = sharedPreferences.getInt("oldLogId", oldLogId);
        reportId = sharedPreferences.getInt("reportId", reportId);
        
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);

        registerReceiver(wifiReceiver, intentFilter);
        
        boolean wasActive = sharedPreferences.getBoolean("active", false);
        if (wasActive) {
            settings = SettingManager.load(this);
            startRegistration();
        }
        
        // This runs after startRegistration, which on the non-fused path fetches the
        // LocationManager itself.
        locationManager =  (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationListener == null) {
            locationListener = new ServiceLocationListener(this);
        }
        
        log("onCreate " + wasActive);
    }

     /**
      * Records when the archive began and hides the device until onDataArchiveReceiveEnded shows
      * it again. The archive "start" event is broadcast only in BLE mode.
      */
     @Override
    public void onDataArchiveBegin(LBData lbData) {
        if (lbData != null) {
            log(new StringBuilder().append("onDataArchiveBegin ").append(lbData.deviceId).toString());

            archiveStartTimes.append(lbData.deviceId, System.currentTimeMillis());
            if (devices.get(lbData.deviceId) != null) {
                devices.get(lbData.deviceId).visible =false;
            }
        }
        broadcastStatus();
        sendArchiveStatus("start");
    }
    
    @Override
    public void onDataArchiveError(int deviceId) {
        // Broadcasts an archive error with the device id in the value extra.
        broadcastArchiveEvent("error", deviceId, 0);
    }

    @Override
    public void onDataArchiveProgressChanged(int progress, int count) {
       
        broadcastArchiveEvent("progress", progress, count);
    }
    @Override
    public void onDataArchiveReceiveEnded(LBData workingData) {
        // Without a recorded start, the default is the current time, so delta logs as 0.
        long time = archiveStartTimes.get(workingData.deviceId, System.currentTimeMillis());
        long delta = System.currentTimeMillis() - time;
        log(new StringBuilder().append("onDataArchiveReceiveEnded ")
                .append(workingData.deviceId).append(" after ").append(delta)
                .append("ms --> Archive = ")
                .append(workingData.isArchiveData).toString());

        // The counters, report configs and LBX map only change for devices already in the devices
        // map; unknown devices just count, broadcast and end.
        ++newDeviceCount;
        LBData data = devices.get(workingData.deviceId);
        if (data != null) {
            if (++oldLogId > 65535) {
                oldLogId = 0;
            }
            SharedPreferences.Editor editor = getErrorPreferences().edit();
            editor.putInt("oldLogId", oldLogId);
            editor.apply();

            incrementRecordId();
            StoreDatabase storeDatabase = new StoreDatabase(this);
            // For "533" titles report configs are incremented for four channels with type 1 and
            // two with type 10. Other devices get type 1, plus type 3 when mode is 1 or type 10
            // when mode is 2.
            if (workingData.title.contains("533")) {
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 1, 0)
                );
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 1, 1)
                );
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 1, 2)
                );
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 1, 3)
                );
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 10, 0)
                );
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 10, 1)
                );
            } else {
                storeDatabase.incrementReportConfig(
                        storeDatabase.findReportId(data.name, 1, 0)
                );
                if (data.mode == 1) {
                    storeDatabase.incrementReportConfig(
                            storeDatabase.findReportId(data.name, 3, 0)
                    );
                }
                if (data.mode == 2) {
                    storeDatabase.incrementReportConfig(
                            storeDatabase.findReportId(data.name, 10, 0)
                    );
                }
            }
            storeDatabase.close();
            
          // Re-adds the stored reading to the LBX map and makes it visible again.
          storeDevice(data);
          data.visible = true;
        }
        
        ++eventCount;
        broadcastStatus();
        sendArchiveStatus("end");
    }
    
    /**
     * Main path for a reading. It enforces the device limit, saves off the main thread, and for
     * live readings stores the device, checks alarms and re-arms the device timeout, then
     * broadcasts status.
     */
    @Override
    public void onDataReceive(LBData lbData) {
         try {
            // When the map already holds settings.devicesCount devices, a reading from an unknown
            // device is dropped entirely, without being saved.
            boolean isGoodDevice = devices.indexOfKey(lbData.deviceId) >= 0;
            if (devices.size() == settings.devicesCount && !isGoodDevice) {
                log(lbData.deviceId + " MAX DEVICES");
                return;
            }

            if (devices.size() < settings.devicesCount && !isGoodDevice) {
                ++newDeviceCount;
            }

            // The database save runs off the main thread for every reading, including profile
            // records, whose name is filled in first: the save needs it.
            SaveDataTask saveDataTask = new SaveDataTask();

            // Archive readings with an empty name take it from the stored device, with an
            // underscore and the device id for moduleType 1; for example name "Cold1" and id 17
            // give "Cold1_17". They return before the device map, alarms and timeouts are touched.
            if (lbData.isArchiveData) {
                if (lbData.name.length() == 0) {
                    LBData temp = devices.get(lbData.deviceId);
                    if (temp != null) {
                        lbData.name = temp.name;
                        if (lbData.moduleType == 1) {
                            lbData.name = temp.name + "_" + temp.deviceId;
                        }
                    }
                }
                saveDataTask.execute(lbData);
                
                Intent intent = new Intent("event-archive-data");
                BroadcastHub.getInstance(getApplicationContext()).send(intent);
                return;
            } else {
              // Live readings are saved and pushed into the LBX map before the device map is
              // updated.
              saveDataTask.execute(lbData);
              storeDevice(lbData);
            }


            if (!isGoodDevice) {
                disableLbx();
            }
            
            // Both ids change only the first time a device appears, since the put below fills the
            // slot.
            if (devices.get(lbData.deviceId) == null) {
                incrementConfigId();
                incrementRecordId();
            }
            
            LBData lastData = devices.get(lbData.deviceId);
            // A previous reading with hasHistory set stops the sensor-status alarm, and the new
            // reading then replaces it with hasHistory cleared.
            if (lastData != null && lastData.hasHistory) {
                alarmHelper.stopAlarm(lbData, settings.name, Alarm.ALARM_SENSOR_STATUS, 0);
            }
            devices.put(lbData.deviceId, lbData);
            ++eventCount;
            lbData.hasHistory = false;

            // Cancelling the old task first leaves at most one pending timeout per device.
            Runnable timeoutTask = this.timeoutTasks.get(lbData.deviceId);
            if (timeoutTask != null) {
                this.log(new StringBuilder().append("[TIMEOUT] remove task ")
                        .append(lbData.deviceId).append(" timeout").toString());
                timeoutHandler.removeCallbacks(timeoutTask);
            }

            updateAlarms(lbData);
            // The timeout is the expected duration plus 5 minutes, plus 1 more minute for moduleType 1.
            // For example, wakeupMs 60000 gives 360000 ms, or 420000 ms for moduleType 1.
            if (lbData.timeWakeUp) {
                TimeoutRunnable timeoutRunnable = new TimeoutRunnable(this, lbData);
                long additionalTime = lbData.wakeupMs + 300000 + (lbData.moduleType == 1 ? 60000 : 0);
                timeoutHandler.postDelayed(timeoutRunnable, additionalTime);
                this.timeoutTasks.put(lbData.deviceId, timeoutRunnable);
                log("[TIMEOUT] add task " + lbData.deviceId + " timeout");
            }
            
            if (lbData.name.length()==0) {
                LBData saved = devices.get(lbData.deviceId);            
                lbData.name = saved.name;
                if (lbData.moduleType == 1) {
                    lbData.name = saved.name + "_" + saved.deviceId;            }
            }
            broadcastStatus();
        } catch (Exception e) {
            log(e.getLocalizedMessage());
        }
    }

    /**
     * Keeps the active flag from before stopRegistration clears it, and stores it with the
     * counters. On Android 8 and above the service restarts itself as a foreground service only
     * when it was active; below that it always restarts, and onCreate resumes registration from
     * the stored flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log(new StringBuilder().append("onDestroy ").append(active).toString());
        boolean _active = active;
        stopRegistration();
        SharedPreferences.Editor edit = getErrorPreferences().edit();
        edit.putInt("configId", configId);
        edit.putInt("logId", logId);
        edit.putInt("oldLogId", oldLogId);
        
        // Overwrites the false written by stopRegistration, so the restarted instance sees the
        // earlier state.
        edit.putBoolean("active", _active);
        edit.apply();
        unregisterReceiver(wifiReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (_active) {
                startForegroundService(new Intent(getApplicationContext(), StoreDataService.class));
            }
        } else {
            startService(new Intent(getApplicationContext(), StoreDataService.class));
        }
    }

    @Override
    public void onDeviceNameChanged() {
        incrementConfigId();
    }

    /**
     * Lets the UI report a naming problem with the name and number supplied by the transport.
     */
    @Override
    public void onDeviceNameError(String name, int number) {
        Intent intent = new Intent("event-data");
        intent.putExtra("command","nameError");
        intent.putExtra("name",name);
        intent.putExtra("number",number);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }

    /**
     * The transport has stopped, so registration and the track are closed. The btError extra tells
     * the UI whether BLE mode was in use.
     */
    @Override
    public void onServerStopped() {
        log("onServerStopped");
        boolean isBle = settings.moduleType == 1;
        stopRegistration();
        finishTrack();
        timeoutHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent("event-data");
        intent.putExtra("command","error");
        intent.putExtra("btError", isBle);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }

    /**
     * Always returns START_STICKY. A null intent, as after a sticky restart, or a missing or null
     * command changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null || !intent.hasExtra("command")) {
            return START_STICKY;
        }
        String command = intent.getStringExtra("command");
        if (command == null) {
            return START_STICKY;
        }
        switch (command) {
            // Hands the password for that address to the BLE server.
            case "ble-password": {
                String address = intent.getStringExtra("address");
                String password = intent.getStringExtra("password");
                if (bleManager != null) {
                    
                    bleManager.savePassword(address, password);
                }
                break;
            }
            // Broadcasts "start" to the password-change listeners when a state listener is set,
            // then stores a PasswordTask at step 0 as the BLE server's pending password.
            case "ble-password-change": {
                String address = intent.getStringExtra("address");
                String password = intent.getStringExtra("password");
                if (bleManager != null) {
                    BleServer.ConnectionListener stateListener = bleManager.stateListener;
                    if (stateListener != null) {
                        Service service = (StoreDataService) stateListener;
                        Intent startIntent = new Intent("event-change-password");
                        startIntent.putExtra("command", "start");
                        BroadcastHub.getInstance(service.getApplicationContext()).send(startIntent);
                    }
                    BleServer.PasswordTask passwordTask = bleManager.new PasswordTask(null);
                    bleManager.pendingPassword = passwordTask;
                    passwordTask.address = address;
                    passwordTask.password = password;
                    passwordTask.step = 0;
                }
                break;
            }
            // Removes the device id from the UDP server's skipped set.
            case "restore": {
                int deviceId = intent.getIntExtra("deviceId", 0);
                if (wifiDevice != null) {
                    wifiDevice.skippedDevices.delete(deviceId);
                }
                break;
            }
            // Wi-Fi mode stores the alarm config by its id. BLE mode does the same and also sets
            // the sensor's connectTimes entry to 1.
            case "new-config": {
                AlarmConfig alarmConfig = intent.getParcelableExtra("config");
                if (settings.moduleType == 0) {
                    if (wifiDevice != null) {
                        wifiDevice.alarmConfigs.put(alarmConfig.id, alarmConfig);
                    }
                } else if (bleManager != null) {
                    
                    bleManager.alarmConfigsBySensor.put(alarmConfig.id, alarmConfig);
                    bleManager.connectTimes.put(alarmConfig.sensorId, 1);
                }
                break;
            }
            // BLE only: marks an archive as waiting for the address. With no last reading for it,
            // archive error 1 is raised and the pending fields are cleared. Otherwise the archive
            // is marked not ended, onDataArchiveBegin is called through the listener, and
            // ArchiveTimeoutRunnable is posted for 60 s. Without a BLE server the case falls
            // through to an archive "error" broadcast.
            case "getArchiveData": {
                if (bleManager != null) {
                    String deviceAddress = intent.getStringExtra("deviceAddress");
                    boolean clear = intent.getBooleanExtra("clear", false);
                    BleServer bleServer = bleManager;
                    Objects.requireNonNull(bleServer);
                    bleServer.log(new StringBuilder().append("getArchiveData ").append(deviceAddress).toString());
                    bleServer.routed = clear;
                    bleServer.archiveWaiting = true;
                    bleServer.pendingAddress = deviceAddress;
                    LBData lbData = bleServer.lastDataByAddress.get(deviceAddress);
                    if (lbData == null) {
                        bleServer.archiveError(1, deviceAddress);
                        bleServer.archiveWaiting = false;
                        bleServer.pendingAddress = null;
                        bleServer.archiveAddress = null;
                        break;
                    } else {
                        bleServer.devicesArchiveEnded.put(deviceAddress, false);
                        UdpServer.DataListener dataListener = bleServer.dataListener;
                        if (dataListener != null) {
                            
                            dataListener.onDataArchiveBegin(lbData);
                        }
                        bleServer.archiveHandler.postDelayed(new ArchiveTimeoutRunnable(bleServer, deviceAddress), 60000L);
                        break;
                    }
                }
                sendArchiveStatus("error");
                break;
            }
            case "sendToLBX": {
                if (lbxSession != null) {
                    lbxSession.setFastMode(false);
                    // An existing session only leaves fast mode here.
                    return START_STICKY;
                }
                // Uses the current track, or else the last entry returned by queryTracks. A
                // started session goes into fast mode; if none could be started, for example with
                // no LBX IP or port, an "event-lbx" error "1" is broadcast.
                settings = SettingManager.load(this);
                lbxRequested = true;
                LBTrack lastTrack = currentTrack;
                if (lastTrack == null) {
                    StoreDatabase storeDatabase = new StoreDatabase(getApplicationContext());
                    ArrayList<LBTrack> queryTracks = storeDatabase.queryTracks(null);
                    if (queryTracks.size() > 0) {
                        lastTrack = queryTracks.get(queryTracks.size() - 1);
                    }
                    storeDatabase.close();
                }
                startLbxSession(lastTrack);
                if (lbxSession != null) {
                    lbxSession.setFastMode(true);
                    return START_STICKY;
                } else {
                    Intent lbx = new Intent("event-lbx");
                    lbx.putExtra("error", "1");
                    BroadcastHub.getInstance(getApplicationContext()).send(lbx);
                    break;
                }
            }
            case "delete": {
                int deviceId = intent.getIntExtra("deviceId", 0);
                // Ids of 0 or less, including the missing-extra default, are ignored.
                if (deviceId > 0) {
                    LBData lbData = devices.get(deviceId);
                    devices.remove(deviceId);
                    if (lbData != null && lbxSession != null) {
                        UdpFrameServer frameServer = (UdpFrameServer) lbxSession;
                        frameServer.dataMap.remove(lbData.deviceId);
                    }
                    incrementConfigId();
                    StoreDatabase storeDatabase2 = new StoreDatabase(this);
                    storeDatabase2.markDeviceRemoved(deviceId);
                    storeDatabase2.close();
                    broadcastStatus();
                    break;
                }
                break;
            }
            case "alarm-off": {
                // Stops the 10 s alarm repetition and reports the state as not paused.
                alarmActive = false;
                alarmHandler.removeCallbacksAndMessages(null);
                broadcastStatus();
                break;
            }
            case "configId": {
                incrementConfigId();
                break;
            }
            case "name": {
                String str = intent.getStringExtra("name");
                if (lbxSession != null) {
                    UdpFrameServer frameServer2 = (UdpFrameServer) lbxSession;
                    frameServer2.deviceName = str;
                }
                incrementConfigId();
                break;
            }
            case "logId": {
                // Same 65535 wrap as the other counters, written with apply.
                if (++logId > 65535) {
                    logId = 0;
                }
                SharedPreferences.Editor logEdit = getErrorPreferences().edit();
                logEdit.putInt("logId", logId);
                logEdit.apply();
                break;
            }

            case "status":
                broadcastStatus();
                break;
            case "start":
                // settings come from the intent parcel, and carId and trackId are stored before
                // startRegistration writes them into the new track.
                settings = intent.getParcelableExtra("settingManager");
                carId = intent.getStringExtra("carId");
                trackId = intent.getStringExtra("trackId");
                startRegistration();
                break;
            case "stop":
                // finishTrack runs first, while the LBX session still exists, so that session can
                // finish before stopRegistration shuts it down.
                finishTrack();
                stopRegistration();
                break;

        }

        return START_STICKY;
    }


    /**
     * Inactive: clears pending repeats and returns. Active: if the screen is off, a bright wake
     * lock with ACQUIRE_CAUSES_WAKEUP is acquired and released to turn the screen on, and
     * MainActivity is brought to the front. In both active cases AlarmRepeatRunnable is posted 10
     * s later.
     */
    public final void triggerAlarm() {
        if (!alarmActive) {
            alarmHandler.removeCallbacksAndMessages(null);
            return;
        }

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isScreenOn()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    , "DataService:WakeLock2");
            wl.acquire();
            wl.release();
   
     
     Intent i = new Intent(this, MainActivity.class);
     i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
     startActivity(i);
        }
        
        alarmHandler.postDelayed(new AlarmRepeatRunnable(this), 10000L);
    }

    
    /**
     * Stores the wall-clock millis of the last processed fix under gpsTimestamp; stopGpsUpdates
     * resets it to 0.
     */
    public final void saveGpsTimestamp() {
        SharedPreferences.Editor editor = getSharedPreferences("static", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong("gpsTimestamp", System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Archive status events are broadcast only in BLE mode.
     */
    public final void sendArchiveStatus(String command) {
        if (settings.moduleType == 1) {
            broadcastArchiveEvent(command, 0, 0);
        }
    }

    public final void broadcastArchiveEvent(String command, int value, int count) {
        Intent intent = new Intent("event-archive");
        intent.putExtra("command",command);
        intent.putExtra("value",value);
        intent.putExtra("count",count);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }

   
    /**
     * Mirrors the reading into the LBX session's map by device id; without a session nothing
     * happens.
     */
    public final void storeDevice(LBData lbData) {
        if (lbxSession != null) {
            UdpFrameServer frameServer = (UdpFrameServer) lbxSession;
            frameServer.dataMap.put(lbData.deviceId, lbData);
        }
    }
    
    
    /**
     * Acts only while registration is active in Wi-Fi mode, and only on network state changes.
     * Connecting to another network counts an error and, below the limit, retries the configured
     * network. Connecting to the configured SSID resets the count and broadcasts status.
     */
    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (settings == null || !active) {
                return;
            }
            if (settings.moduleType != 0) {
                return;
            }
            switch (intent.getAction()) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    
                    if (networkInfo == null) {
                        return;
                    }
                    
                    try {
                        WifiInfo info = wifiManager.getConnectionInfo();
                        String connectedSSID = info.getSSID();
                        // Android returns the SSID wrapped in quotes, so this is the contains check
                        // of checkWifiConnection.
                        boolean isConnectedToLBSSID = connectedSSID.contains(settings.ssid);
                        
                        if (networkInfo.isConnected() && !isConnectedToLBSSID) {
                            if (!handleWifiConnectionError(StoreDataService.this)) {
                                checkWifiConnection();
                            }
                        } else  if (networkInfo.isConnected() && isConnectedToLBSSID) {
                            wifiErrorCount = 0;
                            broadcastStatus();
                        }

                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Example: starting from 0, the fifth consecutive call makes the count 5, which exceeds 4.
     * While active, it then broadcasts "wifi-error", stops registration, closes the track and
     * returns true, so the receiver skips the reconnect.
     */
    public static boolean handleWifiConnectionError(StoreDataService storeDataService) {
      storeDataService.wifiErrorCount++;
            storeDataService.log(TextBuilder.begin("checkConnectionError ")
                    .append(storeDataService.wifiErrorCount).toString());
            if (storeDataService.active && storeDataService.wifiErrorCount > 4) {
                Intent intent = new Intent("event-data");
                intent.putExtra("command", "wifi-error");
                BroadcastHub.getInstance(storeDataService.getApplicationContext()).send(intent);
                storeDataService.stopRegistration();
                storeDataService.finishTrack();
                return true;
            }
      return false;
    }
    
    /**
     * Send current status via broadcast
     **/
    public final void broadcastStatus() {
        // The Status carries the event count, the online flag, the LBX state, alarmActive as
        // paused, the current track, and the devices copied into a list.
        Intent intent = new Intent("event-data");
        intent.putExtra("command", "status");
        Status status = new Status();
        status.count = eventCount;
        status.online = active;
        status.busy = lbxConnected;
        status.timestamp = lbxTimestamp;

        ArrayList<LBData> data = new ArrayList<>();
        int size = devices.size();
        // SparseArray.valueAt walks the entries in ascending key order, so records are sorted by
        // device id.
        for (int i = 0; i < size; ++i) {
           data.add(devices.valueAt(i));
        }
        status.records = data;
        status.paused = alarmActive;
        status.track = currentTrack;
        intent.putExtra("status", status);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }


    /**
     * Resets both stored locations. Without fine location permission it returns before any
     * request. GPS, network and passive providers are each asked for fixes every 20 s with no
     * minimum distance, each in its own try so a missing provider does not block the others.
     */
    public final void startLocationUpdates(){
        latestLocation = savedLocation = null;
        try {
            if (ContextCompat.checkSelfPermission(this, 
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationListener == null) {
                locationListener = new ServiceLocationListener(this);
            }
        } catch (Exception ignored) {
            
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, locationListener);
        } catch (Exception ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 0, locationListener);
        } catch (Exception ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 20000, 0, locationListener);
        } catch (Exception ignored) {
        }
    }


    
    /**
     * When already active, Wi-Fi mode only rechecks the connection and BLE mode does nothing.
     * Otherwise it bumps configId, closes open tracks, inserts and reads back a new track, then
     * acquires locks, goes foreground, creates the transport, LBX session, timer and location
     * source, and marks itself active.
     */
    public final void startRegistration() {
        log("begin startRegistration");
        if ((active && settings.moduleType == 0)) {
            checkWifiConnection();
            return;
        }

        if ((active && settings.moduleType == 1)) {
            return;
        }

        incrementConfigId();
        /*
         * finish previous
         * */
        StoreDatabase db = new StoreDatabase(this);
        SQLiteDatabase database = db.getReadableDatabase();
        // Open tracks are those whose end still equals their start. Each is closed by setting its
        // end one second later; for example start 1000 and end 1000 becomes end 1001.
        Cursor cursor = database.rawQuery("SELECT * FROM track WHERE timestampStart == timestampEnd", new String[0]);
        cursor.moveToFirst();
        ArrayList<LBTrack> result = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            LBTrack track = db.readTrack(cursor);
            result.add(track);
            cursor.moveToNext();
        }
        cursor.close();

        for (LBTrack track : result) {
            db.updateTrackEnd(track.id,
                    track.timestampStart == track.timestampEnd ? track.timestampEnd + 1 : track.timestampEnd);
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userCarId", carId);
        values.put("userTrackId", trackId);
        values.put("timestampStart", Integer.valueOf(now));
        values.put("timestamp", Integer.valueOf(now));
        // The new track starts with every timestamp equal to now, which is the open-track state
        // the query above looks for.
        values.put("timestampEnd", Integer.valueOf(now));
        values.put("gpsDistance", Integer.valueOf(0));
        writableDatabase.insert("track", null, values);
        
        // The inserted row is read back through findLastTrack to get its id, which is also
        // committed to the settings preferences as lastTrackId.
        LBTrack track = db.findLastTrack();
        int lastTrackId = track.id;
        AppLog.write("[TRACK ID] save " + lastTrackId);
        SharedPreferences.Editor edit = db.context.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit();
        edit.putInt("lastTrackId", lastTrackId);
        edit.commit();
        AppLog.write("[TRACK ID] created " + track.id);

        currentTrack = track;
        db.close();
        // A fresh alarm helper per registration; stopRegistration shuts down its speech engine.
        alarmHelper = new AlarmManager(this);
        
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataService:WakeLock");
        wakeLock.acquire();

        DeviceUtils.setWifiLock(getApplicationContext(), true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(this.getString(R.string.app_name).toUpperCase());
        builder.setContentText(this.getString(R.string.notification_running));
        // Android 12+ requires the mutability flag; the intent is never filled in, so immutable.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Going foreground with a low-priority notification on the "general" channel keeps the
        // service running during registration.
        startForeground(45323543, builder.build());

        // moduleType 0 starts a UDP server on the configured port; any other value starts a BLE
        // server bound to the new track id.
        if (settings.moduleType == 0) {
            wifiDevice = new UdpServer(this,
                    Integer.parseInt(settings.port), settings.devicesCount);
            wifiDevice.listener = this;
        } else {
            bleManager = new BleServer(this,
                    settings.devicesCount,
                    currentTrack.id,
                    this,
                    this);
            
        }

        startLbxSession(currentTrack);
        
        active = true;
        wifiErrorCount = 0;
        // The first ServicePostTask run comes 60 s after start and then every 60 s.
        timer = new Timer();
        timerTask = new ServicePostTask(this);
        timer.schedule(timerTask, 60000, 60000);

        checkWifiConnection();
        broadcastStatus();

        // With Play Services available, fused updates are requested every 20 s, at most every 10
        // s, at high accuracy, delivered on the calling thread's looper and requested only with
        // fine location permission. Otherwise the LocationManager providers are used.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            
            latestLocation = savedLocation = null;
            fusedClient = LocationServices.getFusedLocationProviderClient(this);
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(20000L);
            locationRequest.setFastestInterval(10000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LastLocationCallback(this);

            if (DeviceUtils.hasPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
            locationUpdatesActive = true;
        } else {
           startLocationUpdates();
        }

        log("finish startRegistration");
    }

    /**
     * Stores the LBX connection state for later Status snapshots and broadcasts it at once as
     * "lbx_status".
     */
    public void setLbxStatus(boolean enable, long timestamp) {
        this.lbxConnected = enable;  
        lbxTimestamp = timestamp;
        Intent intent = new Intent("event-data");
        intent.putExtra("command","lbx_status");
        intent.putExtra("lbxConnected",lbxConnected);
        intent.putExtra("lbxTimestamp",lbxTimestamp);
        BroadcastHub.getInstance(getApplicationContext()).send(intent);
    }
    
    /**
     * Clears both stored locations before anything else. It does nothing without a LocationManager
     * or without fine location permission, and ignores any error from removing the listener.
     */
    public final void stopLocationUpdates() {
        latestLocation = savedLocation = null;
        if (locationManager == null) {
            return;
        }
        try {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
           
        }
    }


    /**
     * Clears the stored locations, and only when fused updates were started removes the callback
     * and resets gpsTimestamp to 0.
     */
    public final void stopGpsUpdates() {
        latestLocation = savedLocation = null;
        if (!locationUpdatesActive) {
            return;
        }
        fusedClient.removeLocationUpdates(locationCallback);
        locationUpdatesActive = false;
        SharedPreferences.Editor edit = getSharedPreferences("static", Context.MODE_MULTI_PROCESS).edit();
        edit.putLong("gpsTimestamp", 0L);
        edit.apply();
    }

    /**
     * Returned from onBind; it adds nothing to Binder.
     */
    public class LocalBinder
            extends Binder {
    }

    /**
     * Runs the database saves on an AsyncTask background thread so that readings from the
     * transport callbacks do not block.
     */
    public class SaveDataTask
            extends AsyncTask<LBData, Integer, Void> {

        @Override
        public Void doInBackground(LBData... params) {
            // The configuration is saved before the samples, and each save opens its own
            // StoreDatabase and retries on its own.
            saveConfigWithRetry(params[0], 0);
            saveDataWithRetry(params[0], 0);
            return null;
        }
    }


}
