package pl.draterel.store_logger.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.adapters.OnDataSelectListener;
import pl.draterel.store_logger.dialogs.TrackDialog;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.Status;

import unnamed.AlarmOffClickListener;
import unnamed.BroadcastHub;
import unnamed.ChoiceDialogFragment;
import unnamed.ConnectivityCheckThread;
import unnamed.DeviceUtils;
import unnamed.DismissDialogTask;
import unnamed.LBDataAdapter;
import unnamed.MessageDialogFragment;
import unnamed.OpenSettingsListener;
import unnamed.TextBuilder;
import unnamed.DialogListener;

/**
 * Main screen of a logging session: one tile per logger from the service's status broadcasts,
 * starting a session (TrackDialog), silencing the alarm, closing the logger and the way to the
 * other screens.
 */
public class MainActivity extends AppCompatActivity implements OnDataSelectListener, TrackDialog.InputTextDialogListener {
    // Last status from the service; other screens read it (null until the first broadcast).
    public static Status currentStatus;
    /**
     * Set from status.busy and status.timestamp, or from an "lbx_status" broadcast.
     */
    public static boolean lbxConnected = false;
    public static long lbxTimestamp = 0;
    // Set by ConnectivityCheckThread when the internet cannot be reached.
    public static boolean forceGpsIcon = false;
    // Readings shown as tiles, in the order of the last status.
    public static ArrayList<LBData> dataList = new ArrayList<>();

    // ConnectivityCheckThread runs while this is set.
    public boolean connected = false;
    public long lastUpdate = 0;
    public ProgressDialog dialog;
    public LBDataAdapter adapter;
    /**
     * Created with the instance, so the same object is registered in onCreate and unregistered in
     * onDestroy.
     */
    public Receiver receiver = new Receiver();
    public TextView statusText;
    public View alarmOffButton;
    public View startButton;

    /**
     * The service's "logId" command, for callers outside the service.
     */
    public static void increaseLogId(Context context) {
        Intent intent = new Intent(context, StoreDataService.class);
        intent.putExtra("command", "logId");
        context.startService(intent);
    }

    /**
     * The service's "configId" command, for callers outside the service.
     */
    public static void increaseConfigId(Context context) {
        Intent intent = new Intent(context, StoreDataService.class);
        intent.putExtra("command", "configId");
        context.startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusText = (TextView) findViewById(R.id.txtStatus);
        alarmOffButton = findViewById(R.id.btnAlarmOff);
        startButton = findViewById(R.id.btnStart);
        alarmOffButton.setOnClickListener(new AlarmOffClickListener(this));
        findViewById(R.id.btnSettings).setOnClickListener(new OpenSettingsListener(this));

        // Two tiles per row.
        int columns = 2;
        adapter = new LBDataAdapter(this, this, dataList);
        // Each tile takes half the screen width; for example, 1080 px gives 540 px tiles.
        adapter.columnWidth = getResources().getDisplayMetrics().widthPixels / columns;
        adapter.columnHeight = getResources().getDimensionPixelSize(R.dimen.tile_height);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.setAdapter(adapter);

        // Registered before the "status" command is sent below, so the service's answer cannot
        // arrive unheard. Registration lasts until onDestroy, so broadcasts are handled while
        // paused too.
        BroadcastHub.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("event-data"));
        // Shows whatever the static fields still hold from an earlier instance until the first
        // broadcast arrives.
        refreshStatus();

        // BLE scans and the session's GPS need the location permission; Android 12 and later also
        // ask for Bluetooth scanning and connecting.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (!DeviceUtils.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        // hasPermission counts every permission as granted before Android 6, so nothing is asked there.
        if (!missing.isEmpty()) {
            // Only permissions not yet granted are requested, under request code 1.
            requestPermissions(missing.toArray(new String[0]), 1);
        }

        // The service answers with a status broadcast.
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "status");
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the thread starts, so its first pass sees true.
        connected = true;
        new ConnectivityCheckThread(this).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the connectivity check thread on its next pass.
        connected = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through the same application-context hub used for registering.
        BroadcastHub.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Shows the statics on this screen and tells the status screen to read them again.
     */
    public final void refreshStatus() {
        // A null status counts as offline.
        boolean online = currentStatus != null && currentStatus.online;
        if (online) {
            statusText.setText(getString(R.string.main_status_online, dataList.size()));
        } else {
            statusText.setText(getString(R.string.main_status_offline));
        }
        // Starting a session is offered only while offline.
        startButton.setVisibility(online ? View.GONE : View.VISIBLE);
        // "paused" carries the service's alarmActive.
        alarmOffButton.setVisibility(currentStatus != null && currentStatus.paused ? View.VISIBLE : View.GONE);
        BroadcastHub.getInstance(getApplicationContext()).send(new Intent("event-refresh-logs"));
    }

    public final void showMessage(String message) {
        // Showing the fragment throws once the state is saved; the message is then dropped.
        try {
            new MessageDialogFragment(null, message, null, getString(R.string.main_ok)).show(getFragmentManager(), "Dialog");
        } catch (Exception ignored) {
        }
    }

    /**
     * A tile offers the logger's chart and its sensor settings.
     */
    @Override
    public void onDataSelect(final LBData data) {
        // The item order fixes onSelectedItem: 0 opens the chart, anything else opens the sensor.
        String[] items = new String[]{getString(R.string.main_tile_chart), getString(R.string.main_tile_sensor)};
        new ChoiceDialogFragment(new DialogListener() {
            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onSelectedItem(int which) {
                Intent intent;
                if (which == 0) {
                    intent = new Intent(MainActivity.this, GraphActivity.class);
                    // false makes GraphActivity show the last day of live samples.
                    intent.putExtra("isReport", false);
                    intent.putExtra("deviceName", data.name);
                    intent.putExtra("deviceId", data.deviceId);
                } else {
                    intent = new Intent(MainActivity.this, SensorActivity.class);
                    // The cast picks the Parcelable overload of putExtra.
                    intent.putExtra("data", (Parcelable) data);
                }
                startActivity(intent);
                // Opening transition; the other screens use left_in/right_out when they finish.
                overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
            }
        }, LBData.formatName(data.name, data.deviceId), getString(R.string.main_cancel), items, null).show(getFragmentManager(), "Dialog");
    }

    public void onClickStart(View view) {
        TrackDialog trackDialog = new TrackDialog(this, getString(R.string.main_cancel), getString(R.string.main_start));
        trackDialog.message = getString(R.string.main_track_message);
        trackDialog.show(getFragmentManager(), "Dialog");
    }

    /**
     * Starts the session with the stored settings and the ids from TrackDialog.
     */
    @Override
    public void onInputTextDialogSet(String carId, String trackId) {
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "start");
        // The settings are read from storage at the moment the session starts.
        intent.putExtra("settingManager", SettingManager.load(this));
        intent.putExtra("carId", carId);
        intent.putExtra("trackId", trackId);
        startService(intent);
    }

    /**
     * Closes the logger as the start screen does: at once when offline, after the confirmation
     * when online.
     */
    public void onClickClose(View view) {
        // With no status yet, the logger is closed without asking.
        if (currentStatus == null || !currentStatus.online) {
            closeLogger();
            return;
        }
        new MessageDialogFragment(new DialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onSelectedItem(int which) {
            }

            @Override
            public void onPositiveClick() {
                closeLogger();
            }
        }, getString(R.string.exit_confirm_message), getString(R.string.cancel), getString(R.string.exit_button)).show(getFragmentManager(), "Dialog");
    }

    /**
     * Stops the session and closes the start screen below this one, then this screen.
     */
    public final void closeLogger() {
        Intent intent = new Intent(this, StoreDataService.class);
        // The stop command is sent before the close broadcast and finish().
        intent.putExtra("command", "stop");
        startService(intent);
        BroadcastHub.getInstance(getApplicationContext()).send(new Intent("close-logger"));
        finish();
    }

    public void onClickAlarms(View view) {
        TextBuilder.startActivityWithTransition(this, AlarmsActivity.class, R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickDevices(View view) {
        TextBuilder.startActivityWithTransition(this, DevicesActivity.class, R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickReports(View view) {
        TextBuilder.startActivityWithTransition(this, ReportsActivity.class, R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickStatus(View view) {
        TextBuilder.startActivityWithTransition(this, StatusActivity.class, R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickNearby(View view) {
        TextBuilder.startActivityWithTransition(this, NearbyDevicesActivity.class, R.anim.open_enter, R.anim.open_exit);
    }

    /**
     * Takes the service's "event-data" broadcasts.
     */
    public class Receiver extends BroadcastReceiver {
        public final MainActivity activity = MainActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a command are ignored.
            String command = intent.getStringExtra("command");
            if (command == null) {
                return;
            }
            switch (command) {
                case "status": {
                    Status status = intent.getParcelableExtra("status");
                    // A status broadcast with no Status changes nothing.
                    if (status == null) {
                        return;
                    }
                    currentStatus = status;
                    lbxConnected = status.busy;
                    lbxTimestamp = status.timestamp;
                    // Cleared and refilled in place, not replaced, because the adapter was given
                    // this same list. Null records leave no tiles.
                    dataList.clear();
                    if (status.records != null) {
                        dataList.addAll(status.records);
                    }
                    adapter.notifyDataSetChanged();
                    refreshStatus();
                    break;
                }
                case "error":
                    // The service has stopped itself: Bluetooth could not be enabled, or the
                    // server socket failed.
                    showMessage(getString(intent.getBooleanExtra("btError", false)
                            ? R.string.main_error_bt : R.string.main_error_server));
                    break;
                case "wifi-error":
                    showMessage(getString(R.string.main_error_wifi));
                    break;
                case "nameError":
                    showMessage(getString(R.string.main_error_name, intent.getStringExtra("name"),
                            intent.getIntExtra("number", 0)));
                    break;
                case "lbx_status":
                    lbxConnected = intent.getBooleanExtra("lbxConnected", false);
                    lbxTimestamp = intent.getLongExtra("lbxTimestamp", 0);
                    refreshStatus();
                    break;
                case "start-ending":
                    // The LBX session sends its last data before it ends.
                    if (!isFinishing()) {
                        // No dialog is shown while finishing, since it would need a live window.
                        dialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.main_ending), true);
                    }
                    break;
                case "end-ending":
                    runOnUiThread(new DismissDialogTask(this));
                    break;
            }
        }
    }
}
