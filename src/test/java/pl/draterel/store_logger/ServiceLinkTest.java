/*
 * Robolectric tests drive StoreDataService through a session and check its GPS tracking, Wi-Fi
 * supervision and location-listener handling. Each test builds the service itself, usually through
 * startSession. It then feeds in simulated fixes, Wi-Fi connection info or broadcasts, idling the
 * main looper between steps. Results are read back from the track and gpsTrack tables, from
 * service fields and from the event-data commands collected in eventData. setUp grants fine
 * location and registers the collector before any service exists. tearDown stops a session that is
 * still active, so its registrations do not carry into the next test.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.Alarm;
import pl.draterel.store_logger.model.LBData;
import unnamed.BroadcastHub;
import unnamed.StoreDatabase;
import unnamed.UdpFrameServer;

/**
 * The service core around a running session: GPS track (LocationManager path, since the Play
 * Services app is absent here), Wi-Fi link supervision and the audible alarm's screen wake
 * (AlarmDelayRunnable / AlarmRepeatRunnable / triggerAlarm).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest {

    private Application app;
    /**
     * Set by each test or by startSession; tearDown reads it, so a test that leaves it null skips
     * the stop.
     */
    private StoreDataService service;
    /**
     * Holds the "command" extra of every event-data broadcast the receiver gets during a test; the
     * Wi-Fi test looks for "wifi-error" here.
     */
    private final ArrayList<String> eventData = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any service is built, because the GPS tests expect a GPS-provider
        // listener to exist right after start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The receiver is registered with BroadcastHub, so it catches event-data intents delivered
        // through that hub.
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                eventData.add(intent.getStringExtra("command"));
            }
        }, new IntentFilter("event-data"));
    }

    @After
    public void tearDown() {
        // Only an active service is stopped, so a test whose session already ended, like the Wi-Fi
        // one after its fifth error, is left alone.
        if (service != null && service.active) {
            service.stopRegistration();
        }
    }

    /**
     * Creates the service, sends a start command carrying the settings, car id and track id, then
     * idles the looper so posted work runs before the check that the session is active.
     */
    private void startSession(SettingManager settings) {
        service = Robolectric.buildService(StoreDataService.class).create().get();
        Intent start = new Intent(app, StoreDataService.class).putExtra("command", "start")
                .putExtra("settingManager", settings).putExtra("carId", "WX 1234").putExtra("trackId", "kurs 7");
        service.onStartCommand(start, 0, 1);
        idle();
        assertTrue(service.active);
    }

    /**
     * Loads the stored settings and sets a Wi-Fi module (moduleType 0), port "0" and a name; each
     * test adds its SSID, address or LBX fields on top.
     */
    private static SettingManager wifiSettings() {
        SettingManager settings = SettingManager.load(RuntimeEnvironment.getApplication());
        settings.moduleType = 0;
        settings.port = "0";
        settings.name = "Chłodnia";
        return settings;
    }

    /**
     * Runs every task already queued on the paused main looper without advancing the clock;
     * idleFor is used where time has to pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fix at a fixed longitude whose time is a base millisecond value plus the given seconds, so
     * fix(300, …) has time 1700000300000, which the gpsTrack table later shows as 1700000300
     * seconds.
     */
    private static Location fix(long seconds, double lat, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(21.0);
        location.setAccuracy(accuracy);
        location.setTime(1700000000000L + seconds * 1000L);
        return location;
    }

    /**
     * Reads one integer column of the current track's row; the assert fails the test if the row is
     * missing.
     */
    private int trackInt(String column) {
        StoreDatabase database = new StoreDatabase(app);
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT " + column + " FROM track WHERE id = ?",
                new String[]{String.valueOf(service.currentTrack.id)});
        assertTrue(cursor.moveToFirst());
        int value = cursor.getInt(0);
        cursor.close();
        database.close();
        return value;
    }

    /**
     * Returns lat, lng and timestamp of the current track's stored points, oldest first; timestamp
     * is read as an int because it holds seconds.
     */
    private ArrayList<double[]> gpsRows() {
        ArrayList<double[]> rows = new ArrayList<>();
        StoreDatabase database = new StoreDatabase(app);
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT lat, lng, timestamp FROM gpsTrack WHERE trackId = ? ORDER BY timestamp",
                new String[]{String.valueOf(service.currentTrack.id)});
        while (cursor.moveToNext()) {
            rows.add(new double[]{cursor.getDouble(0), cursor.getDouble(1), cursor.getInt(2)});
        }
        cursor.close();
        database.close();
        return rows;
    }

    @Test
    public void gpsFixesBecomeTrackRowsAndDistance() {
        SettingManager settings = wifiSettings();
        // An LBX server on loopback, so the latest fix has a frame to reach.
        settings.lbxIp = "127.0.0.1";
        settings.lbxPort = "45999";
        settings.guid = "1234";
        startSession(settings);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        Location[] fixes = {
                fix(0, 52.0000, 10f),     // first point: saved, distance reference
                fix(30, 52.0009, 10f),    // ~100 m: adds distance, but only 30 s after the saved point
                fix(100, 52.0018, 10f),   // ~100 m more: adds distance; 100 s and ~200 m from the saved point
                fix(200, 52.0020, 10f),   // ~22 m: below 50 m and 150 m, nothing
                fix(300, 52.0040, 80f),   // too coarse for distance, fine for the track: saved
                fix(400, 52.0100, 200f),  // too coarse for anything
        };
        // Offset in ms of the previous fix, so each idleFor advances exactly the gap: 30000, then
        // 70000, then 100000 and 100000.
        long last = 0;
        for (Location location : fixes) {
            // The updates were asked for every 20 s, so the clock moves on as the fixes do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(location.getTime() - 1700000000000L - last));
            last = location.getTime() - 1700000000000L;
            // Stamps the fix with the shadow clock's elapsed realtime after the advance instead of
            // leaving it at zero.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(LocationManager.GPS_PROVIDER, location);
            idle();
        }

        // Only three of the six fixes are stored: the first, the one 100 s and about 200 m from
        // it, and the 80 m-accuracy one.
        ArrayList<double[]> rows = gpsRows();
        assertEquals(3, rows.size());
        assertEquals(52.0000, rows.get(0)[0], 1e-9);
        assertEquals(52.0018, rows.get(1)[0], 1e-9);
        assertEquals(52.0040, rows.get(2)[0], 1e-9);
        assertEquals(1700000300, (int) rows.get(2)[2]);

        // Built the way the service total is checked: each leg is truncated when added, so two
        // legs of roughly 100 m give a total between 190 and 210.
        int expected = (int) (fixes[1].distanceTo(fixes[0]));
        expected = (int) (expected + fixes[2].distanceTo(fixes[1]));
        assertEquals(expected, service.currentTrack.gpsDistance);
        // The same figure in the track row shows the distance is written to the database, not only
        // kept in memory.
        assertEquals(expected, trackInt("gpsDistance"));
        assertTrue(expected > 190 && expected < 210);

        // The latest usable fix is what the LBX frame carries.
        UdpFrameServer frameServer = (UdpFrameServer) service.lbxSession;
        // The 200 m-accuracy fix came later, but the frame keeps the one taken at 300 s.
        assertEquals(fixes[4].getLatitude(), frameServer.lastLocation.getLatitude(), 1e-9);
        assertEquals(fixes[4].getTime(), frameServer.lastLocation.getTime());

        // Stop leaves no location listener behind; the next start asks for updates again.
        service.onStartCommand(new Intent(app, StoreDataService.class).putExtra("command", "stop"), 0, 2);
        // Checked without idling, so the stop command removes the listener at once.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Restarts the same service instance with a new track id.
        service.onStartCommand(new Intent(app, StoreDataService.class).putExtra("command", "start")
                .putExtra("settingManager", settings).putExtra("carId", "WX 1234").putExtra("trackId", "kurs 8"), 0, 3);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void recreatedActiveServiceReleasesItsListenerOnStop() {
        // The service was active when it was destroyed: onCreate resumes the session.
        app.getSharedPreferences("error", Context.MODE_MULTI_PROCESS).edit().putBoolean("active", true).commit();
        service = Robolectric.buildService(StoreDataService.class).create().get();
        assertTrue(service.active);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Called directly rather than through a stop command; it alone must release the listener
        // registered by the resumed session.
        service.stopRegistration();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void gpsRulesWithoutTrack() {
        // Created without a start command, so no track is open.
        service = Robolectric.buildService(StoreDataService.class).create().get();
        // No open track: points only move the reference, nothing is stored.
        StoreDataService.processLocation(service, fix(0, 52.0, 5f));
        StoreDataService.processLocation(service, fix(100, 52.01, 5f));
        // processLocation is static and takes the service, so it runs immediately without idling
        // the looper.
        assertNull(service.latestLocation);
        assertNotNull(service.savedLocation);
        assertEquals(52.01, service.savedLocation.getLatitude(), 1e-9);
    }

    /**
     * Points the shadow WifiManager's connection info at the given SSID, passed unquoted, and at
     * an address parsed from a literal.
     */
    private void connectTo(String ssid, String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private boolean networkSaved(String ssid) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            // Configured networks keep their SSID in double quotes, so the name is wrapped before
            // comparing.
            if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wifiLinkSupervision() throws Exception {
        SettingManager settings = wifiSettings();
        settings.ssid = "LB_LOGGER";
        settings.password = "haslo1234";
        settings.ip = "192.168.10.20";
        settings.gateway = "192.168.10.1";
        connectTo("DOM", "192.168.1.5");
        startSession(settings);

        // The 60 s check: on the wrong network the service joins the logger's network.
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Loops over a copy of the list and removes every saved network, so the later check proves
        // the service itself added LB_LOGGER.
        for (WifiConfiguration configuration : new ArrayList<>(wifiManager.getConfiguredNetworks())) {
            wifiManager.removeNetwork(configuration.networkId);
        }
        assertFalse(networkSaved("LB_LOGGER"));
        // Runs the periodic check directly instead of waiting 60 s for the timer.
        service.timerTask.run();
        idle();
        assertTrue(networkSaved("LB_LOGGER"));

        // On the right network with the right address the error count starts again.
        connectTo("LB_LOGGER", "192.168.10.20");
        // Preset to a non-zero value so the reset to 0 can be seen.
        service.wifiErrorCount = 3;
        service.timerTask.run();
        idle();
        assertEquals(0, service.wifiErrorCount);

        // Being moved to another network is an error; the fifth stops the session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectTo("DOM", "192.168.1.5");
        // One CONNECTED Wi-Fi NetworkInfo is reused; with the connection pointing at DOM, each
        // broadcast counts as an error.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        int trackId = service.currentTrack.id;
        for (int i = 1; i <= 5; i++) {
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
            idle();
            // The session stays active through the first four broadcasts and ends on the fifth.
            assertEquals(i < 5, service.active);
        }
        assertTrue(eventData.contains("wifi-error"));
        // Ending the session on this error leaves currentTrack in place with the same id.
        assertEquals(trackId, service.currentTrack.id);
        // The main screen tells the user.
        assertNotNull(main.getFragmentManager().findFragmentByTag("Dialog"));
    }
}
