/*
 * Drives MainActivity, StartActivity and StoreDataService together under Robolectric. The screens
 * start service intents, and deliverCommands takes them from the application's started-service
 * queue and hands those meant for the service to the one instance built in setUp. It then idles
 * the main looper, so the service's broadcasts reach the screen. Shared state runs through static
 * fields (MainActivity.currentStatus, dataList, lbxConnected, lbxTimestamp, and StoreDataService's
 * devices, configId and logId) and through the track table, which lastTrack reads back.
 * startSession is the common opening: main screen, start dialog, "start" command.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.draterel.store_logger.activities.AlarmsActivity;
import pl.draterel.store_logger.activities.DevicesActivity;
import pl.draterel.store_logger.activities.GraphActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.NearbyDevicesActivity;
import pl.draterel.store_logger.activities.ReportsActivity;
import pl.draterel.store_logger.activities.SensorActivity;
import pl.draterel.store_logger.activities.SettingsActivity;
import pl.draterel.store_logger.activities.StatusActivity;
import pl.draterel.store_logger.activities.StartActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.Status;
import unnamed.BroadcastHub;
import unnamed.StoreDatabase;

/**
 * The main screen and the logging session. Robolectric does not run started services
 * by itself, so each test hands the service commands that the screens start to a service built
 * with Robolectric.buildService, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {

    private Application app;
    private ServiceController<StoreDataService> serviceController;
    private StoreDataService service;
    /**
     * Actions of close-logger broadcasts, which stopClosesTrack counts.
     */
    private final ArrayList<String> closeLogger = new ArrayList<>();
    /**
     * event-refresh-logs broadcasts; a non-empty list shows that the status screen was told to
     * read again.
     */
    private final ArrayList<String> refreshLogs = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi mode on an ephemeral port, no LBX server.
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_PRIVATE).edit()
                .putInt("moduleType", 0).putString("port", "0").putString("name", "Chłodnia").commit();
        // Static screen state outlives each test in the same JVM, so it is reset before any screen
        // opens.
        MainActivity.currentStatus = null;
        MainActivity.dataList.clear();
        // create() runs onCreate only; commands reach the service through deliverCommands or
        // command().
        serviceController = Robolectric.buildService(StoreDataService.class).create();
        service = serviceController.get();
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeLogger.add(intent.getAction());
            }
        }, new IntentFilter("close-logger"));
        BroadcastHub.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLogs.add(intent.getAction());
            }
        }, new IntentFilter("event-refresh-logs"));
    }

    @After
    public void tearDown() {
        // Only tests that started a session leave the service active.
        if (service.active) {
            service.stopRegistration();
        }
    }

    /** Hands every service command started since the last call to the service; returns them. */
    private ArrayList<String> deliverCommands() {
        ArrayList<String> commands = new ArrayList<>();
        Intent intent;
        // Drains the whole started-service queue; intents for other components are removed without
        // being handed on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (StoreDataService.class.getName().equals(intent.getComponent().getClassName())) {
                commands.add(intent.getStringExtra("command"));
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Idling runs the broadcasts the commands posted, so the screen has updated before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return commands;
    }

    private MainActivity startMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen asks the service for its status when it opens.
        assertEquals("status", deliverCommands().get(0));
        return controller.get();
    }

    /** userCarId, userTrackId, timestampStart, timestampEnd, id of the newest track row. */
    private String[] lastTrack() {
        // ORDER BY id DESC LIMIT 1 gives the newest track; every column comes back as a string, so
        // callers parse the numbers.
        StoreDatabase database = new StoreDatabase(app);
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT userCarId, userTrackId, timestampStart, timestampEnd, id FROM track ORDER BY id DESC LIMIT 1", null);
        assertTrue(cursor.moveToFirst());
        String[] row = new String[5];
        for (int i = 0; i < 5; i++) {
            row[i] = cursor.getString(i);
        }
        cursor.close();
        database.close();
        return row;
    }

    private MainActivity startSession() {
        MainActivity activity = startMainScreen();
        TextView status = activity.findViewById(R.id.txtStatus);
        // Checked before the click, so the later online text can only come from the session.
        assertEquals(app.getString(R.string.main_status_offline), status.getText().toString());

        activity.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start dialog is the latest one shown; its two fields become userCarId and
        // userTrackId.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.editTextCarId)).setText("WX 1234");
        ((EditText) dialog.findViewById(R.id.editTextTrackId)).setText("kurs 7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The positive button started a "start" command, which is handed to the service here so
        // that it opens the track.
        assertTrue(deliverCommands().contains("start"));
        return activity;
    }

    @Test
    public void startSessionOpensTrackAndShowsStatus() {
        MainActivity activity = startSession();

        assertTrue(service.active);
        String[] track = lastTrack();
        assertEquals("WX 1234", track[0]);
        assertEquals("kurs 7", track[1]);
        // An open track ends where it starts.
        assertEquals(track[2], track[3]);
        // The service's current track is the row just written.
        assertEquals(service.currentTrack.id, Integer.parseInt(track[4]));
        // The car id is remembered for the next dialog.
        assertEquals("WX 1234", app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("car", ""));

        // The service's status broadcast reached the screen.
        assertNotNull(MainActivity.currentStatus);
        assertTrue(MainActivity.currentStatus.online);
        TextView status = activity.findViewById(R.id.txtStatus);
        assertEquals(app.getString(R.string.main_status_online, 0), status.getText().toString());
        // The start button is hidden while the session is online.
        assertEquals(View.GONE, activity.findViewById(R.id.btnStart).getVisibility());
        assertFalse(refreshLogs.isEmpty());
        // The session runs in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The screen asked for location (BLE scans, GPS) and, on Android 12 and later, Bluetooth.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static LBData logger(int id, String name) {
        // A logger record with the current time as baseTime and no alarm flags set.
        LBData data = new LBData();
        data.deviceId = id;
        data.name = name;
        data.title = "LB-523";
        data.baseTime = (int) (System.currentTimeMillis() / 1000L);
        data.interval = 1;
        return data;
    }

    @Test
    public void statusWithTwoLoggersShowsTwoTiles() {
        MainActivity activity = startMainScreen();

        Status status = new Status();
        status.online = true;
        status.busy = true;
        // After the broadcast, MainActivity.lbxTimestamp must equal this value and lbxConnected
        // must be true.
        status.timestamp = 1700000000000L;
        status.records = new ArrayList<>();
        status.records.add(logger(101, "Komora 1"));
        LBData alarm = logger(102, "Komora 2");
        alarm.highAlerts[0] = true;
        status.records.add(alarm);
        Intent intent = new Intent("event-data");
        intent.putExtra("command", "status");
        intent.putExtra("status", status);
        // Sent straight on BroadcastHub, as the service would, without running a service command.
        BroadcastHub.getInstance(app).send(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, MainActivity.dataList.size());
        assertTrue(MainActivity.lbxConnected);
        assertEquals(1700000000000L, MainActivity.lbxTimestamp);
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // With no window to draw, the RecyclerView is measured and laid out by hand at the
        // configured 360 × 640 mdpi size so that it creates its children.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 360, 640);
        assertEquals(2, recyclerView.getChildCount());
        TextView first = recyclerView.getChildAt(0).findViewById(R.id.txtName);
        TextView second = recyclerView.getChildAt(1).findViewById(R.id.txtName);
        assertEquals("Komora 1", first.getText().toString());
        assertEquals("Komora 2", second.getText().toString());
        // The logger in alarm gets the alarm tile.
        assertEquals(0x7f080100, shadowOf(recyclerView.getChildAt(1).findViewById(R.id.llDataItem).getBackground()).getCreatedFromResId());
        assertEquals(0x7f0800ff, shadowOf(recyclerView.getChildAt(0).findViewById(R.id.llDataItem).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tileLeadsToChartAndSensorAndButtonsToScreens() {
        MainActivity activity = startMainScreen();
        Status status = new Status();
        status.online = true;
        status.records = new ArrayList<>();
        status.records.add(logger(101, "Komora 1"));
        // The same kind of status broadcast as in the previous test, sent through sendEventData.
        sendEventData(new Intent().putExtra("command", "status").putExtra("status", status));
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 360, 640);
        View tile = recyclerView.getChildAt(0).findViewById(R.id.llDataItem);

        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tile click opens a list dialog: item 0 starts the chart and item 1 the sensor screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chart = shadowOf(app).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), chart.getComponent().getClassName());
        // The default is true, so this passes only if the extra was set to false.
        assertFalse(chart.getBooleanExtra("isReport", true));
        assertEquals(101, chart.getIntExtra("deviceId", 0));
        assertEquals("Komora 1", chart.getStringExtra("deviceName"));

        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent sensor = shadowOf(app).getNextStartedActivity();
        assertEquals(SensorActivity.class.getName(), sensor.getComponent().getClassName());
        // The sensor screen receives the whole LBData as a parcelable.
        assertEquals(101, ((LBData) sensor.getParcelableExtra("data")).deviceId);

        // buttons[i] must start screens[i], so the two arrays keep the same order.
        int[] buttons = {R.id.btnAlarms, R.id.btnDevices, R.id.btnNearby, R.id.btnReports, R.id.btnStatus, R.id.btnSettings};
        Class<?>[] screens = {AlarmsActivity.class, DevicesActivity.class, NearbyDevicesActivity.class,
                ReportsActivity.class, StatusActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private void sendEventData(Intent intent) {
        // Sets the event-data action and idles the looper, so the screen's receiver has run before
        // the caller asserts.
        BroadcastHub.getInstance(app).send(intent.setAction("event-data"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverKeepsLbxStateAndShowsMessages() {
        MainActivity activity = startMainScreen();
        // Cleared after the screen opened, so only broadcasts caused by this test count.
        refreshLogs.clear();

        sendEventData(new Intent().putExtra("command", "lbx_status")
                .putExtra("lbxConnected", true).putExtra("lbxTimestamp", 1700000001000L));
        assertTrue(MainActivity.lbxConnected);
        assertEquals(1700000001000L, MainActivity.lbxTimestamp);
        // The status screen is told to read them again.
        assertFalse(refreshLogs.isEmpty());

        // The LBX session sends its last data: a progress dialog until it has ended.
        sendEventData(new Intent().putExtra("command", "start-ending"));
        // start-ending opens activity.dialog; end-ending hides it but leaves the field set.
        assertNotNull(activity.dialog);
        assertTrue(activity.dialog.isShowing());
        sendEventData(new Intent().putExtra("command", "end-ending"));
        assertFalse(activity.dialog.isShowing());

        sendEventData(new Intent().putExtra("command", "nameError").putExtra("name", "Komora").putExtra("number", 12));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is main_error_name formatted with the sent name and number.
        assertEquals(app.getString(R.string.main_error_name, "Komora", 12), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        sendEventData(new Intent().putExtra("command", "error").putExtra("btError", true));
        assertEquals(app.getString(R.string.main_error_bt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void alarmOffReachesService() {
        MainActivity activity = startSession();

        // The alarm delay has run out: the audible alarm is on and the screen shows its button.
        service.alarmActive = true;
        // broadcastStatus carries alarmActive to the screen, which then shows the alarm-off
        // button.
        service.broadcastStatus();
        shadowOf(Looper.getMainLooper()).idle();
        View alarmOff = activity.findViewById(R.id.btnAlarmOff);
        assertEquals(View.VISIBLE, alarmOff.getVisibility());

        // The click starts an alarm-off command; once handed over, the service clears alarmActive
        // and its status hides the button again.
        alarmOff.performClick();
        assertTrue(deliverCommands().contains("alarm-off"));
        assertFalse(service.alarmActive);
        assertFalse(MainActivity.currentStatus.paused);
        assertEquals(View.GONE, alarmOff.getVisibility());
    }

    @Test
    public void stopClosesTrack() {
        MainActivity activity = startSession();
        int trackId = service.currentTrack.id;
        // Let the session have lasted a minute.
        StoreDatabase database = new StoreDatabase(app);
        // Both timestamps move back 60 s, so closing now sets timestampEnd after timestampStart
        // even if the session opened in the same second.
        database.getWritableDatabase().execSQL("UPDATE track SET timestampStart = timestampStart - 60, timestampEnd = timestampEnd - 60 WHERE id = ?",
                new Object[]{trackId});
        database.close();

        // Online, so the screen asks first.
        activity.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message is compared through its string resource id.
        assertEquals(app.getString(2131820760), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(deliverCommands().contains("stop"));
        assertFalse(service.active);
        String[] track = lastTrack();
        assertEquals(trackId, Integer.parseInt(track[4]));
        // Closed: it now ends after its start.
        assertTrue(Integer.parseInt(track[3]) > Integer.parseInt(track[2]));
        assertFalse(MainActivity.currentStatus.online);
        // The start screen below is closed as well, then this one.
        assertEquals(1, closeLogger.size());
        assertTrue(activity.isFinishing());
    }

    private void command(Intent intent) {
        // Hands one intent straight to the service, bypassing the started-service queue, then
        // idles so its broadcasts arrive.
        service.onStartCommand(intent.setClass(app, StoreDataService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceCommands() {
        startSession();
        // devices is static; the two loggers are added after the session starts.
        StoreDataService.devices.put(101, logger(101, "Komora 1"));
        StoreDataService.devices.put(102, logger(102, "Komora 2"));

        // configId grows by one for each config change and wraps at 65536: from 65535 the next
        // value is 0.
        int configId = StoreDataService.configId;
        command(new Intent().putExtra("command", "delete").putExtra("deviceId", 101));
        assertNull(StoreDataService.devices.get(101));
        assertEquals(1, MainActivity.dataList.size());
        assertEquals(102, MainActivity.dataList.get(0).deviceId);
        assertEquals((configId + 1) % 65536, StoreDataService.configId);

        // restore removes the device's entry from skippedDevices, so the lookup falls back to -1.
        service.wifiDevice.skippedDevices.put(101, 1);
        command(new Intent().putExtra("command", "restore").putExtra("deviceId", 101));
        assertEquals(-1, service.wifiDevice.skippedDevices.get(101, -1));

        // Renaming counts as a config change too, and the new configId is saved in the "error"
        // preferences.
        command(new Intent().putExtra("command", "name").putExtra("name", "Mroźnia"));
        assertEquals((configId + 2) % 65536, StoreDataService.configId);
        assertEquals(StoreDataService.configId, app.getSharedPreferences("error", Context.MODE_PRIVATE).getInt("configId", -1));

        // The static helpers of the main screen are the service's logId / configId commands.
        int logId = StoreDataService.logId;
        // These helpers only start logId and configId commands; the counters change once
        // deliverCommands hands them over, in that order.
        MainActivity.increaseLogId(app);
        MainActivity.increaseConfigId(app);
        assertEquals(java.util.Arrays.asList("logId", "configId"), deliverCommands());
        assertEquals((logId + 1) % 65536, StoreDataService.logId);
        assertEquals((configId + 3) % 65536, StoreDataService.configId);

        command(new Intent().putExtra("command", "status"));
        // Only logger 102 is left after the delete.
        assertEquals(1, MainActivity.currentStatus.records.size());
    }

    @Test
    public void closeFromStartScreen() {
        // Offline: the service stops at once.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Offline, a stop command is started without a dialog; it is read from the queue here and
        // not handed to the inactive service.
        start.onClickClose(null);
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("command"));
        assertTrue(start.isFinishing());

        // Online: only after the confirmation.
        startSession();
        StartActivity start2 = Robolectric.buildActivity(StartActivity.class).setup().get();
        start2.onClickClose(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(start2.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmed stop ends the session and finishes the start screen.
        assertTrue(deliverCommands().contains("stop"));
        assertFalse(service.active);
        assertTrue(start2.isFinishing());
        assertFalse(MainActivity.currentStatus.online);
    }
}
