/*
 * Lets the user edit one BLE sensor's limits, name and save interval, starting from the reading it
 * was opened with, and hands each action to StoreDataService as an intent carrying a "command"
 * extra. onCreate fills the fields from data and wires the buttons. The receivers are registered
 * in onResume and removed in onPause, and while registered they turn the service's archive and
 * password events into text in statusText. device holds the address that every request carries, so
 * onCreate must have run before any button action.
 */
package pl.draterel.store_logger.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.ChangePasswordDialog;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import unnamed.BleDeviceInfo;
import unnamed.BroadcastHub;
import unnamed.DatePickerListener;
import unnamed.SensorPasswordDialog;
import unnamed.SensorPasswordListener;
import unnamed.TextBuilder;
import unnamed.TimePickerListener;

/**
 * Screen of one BLE sensor, opened from its tile with the tile's reading as extra "data" (LBData).
 * It sends the sensor's settings ("new-config"), its password ("ble-password"), a password change
 * ("ble-password-change") and an archive download ("getArchiveData") to the service, and shows the
 * progress the service reports back.
 */
public class SensorActivity extends AppCompatActivity {
    /**
     * Start values for the date and time dialogs. showDatePicker and showTimePicker reset them to
     * the current date or time only while the matching field is empty; otherwise a dialog reopens
     * at the values left here.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public EditText dateField;
    public EditText timeField;
    /**
     * Built in onCreate from the reading. Its address goes with every request sent to the service,
     * and its name is the suffix-stripped name used in the title and the name field.
     */
    public BleDeviceInfo device;
    public boolean exiting;

    public LBData data;
    public EditText nameField;
    public EditText tempLowField;
    public EditText tempHighField;
    public EditText humLowField;
    public EditText humHighField;
    public EditText intervalField;
    public TextView statusText;

    /**
     * Turns archive events into status text: "progress" shows value out of count, and "error"
     * shows the code carried in value. Missing extras read as 0, and an unknown command leaves the
     * text unchanged.
     */
    public BroadcastReceiver archiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            int value = intent.getIntExtra("value", 0);
            int count = intent.getIntExtra("count", 0);
            if ("start".equals(command)) {
                statusText.setText(R.string.ble_archive_start);
            } else if ("progress".equals(command)) {
                statusText.setText(getString(R.string.ble_archive_progress, value, count));
            } else if ("error".equals(command)) {
                statusText.setText(getString(R.string.ble_archive_error, value));
            } else if ("end".equals(command)) {
                statusText.setText(R.string.ble_archive_end);
            }
        }
    };

    /**
     * Only "start" and "end" change the text. A missing status extra defaults to 1, so an end
     * event without one is shown as a failure.
     */
    public BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if ("start".equals(command)) {
                statusText.setText(R.string.ble_password_change_start);
            } else if ("end".equals(command)) {
                // status 0 means the sensor took the new password.
                if (intent.getIntExtra("status", 1) == 0) {
                    statusText.setText(R.string.ble_password_change_ok);
                } else {
                    statusText.setText(R.string.ble_password_change_error);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor);

        data = getIntent().getParcelableExtra("data");
        // With no reading there is no address to work with, so the screen closes at once. The
        // return stops the rest of onCreate from dereferencing a null data.
        if (data == null) {
            finish();
            return;
        }
        device = new BleDeviceInfo();
        // For a BLE reading the MAC address is kept in macAddress.
        device.address = data.macAddress;
        device.name = LBData.stripSuffix(1, data.name);
        setTitle(device.name);

        TextView titleText = findViewById(R.id.sensor_title);
        // The header shows the stripped name, the device id and the address, filled into the
        // string resource's placeholders in that order.
        titleText.setText(getString(R.string.ble_sensor_title, device.name, data.deviceId, device.address));
        nameField = findViewById(R.id.sensor_name);
        tempLowField = findViewById(R.id.sensor_temp_low);
        tempHighField = findViewById(R.id.sensor_temp_high);
        humLowField = findViewById(R.id.sensor_hum_low);
        humHighField = findViewById(R.id.sensor_hum_high);
        intervalField = findViewById(R.id.sensor_interval);
        dateField = findViewById(R.id.sensor_date);
        timeField = findViewById(R.id.sensor_time);
        statusText = findViewById(R.id.sensor_status);

        nameField.setText(device.name);
        // Only index 0 of minValues and maxValues is shown for editing, and sendConfig writes back
        // only that index.
        tempLowField.setText(String.valueOf(data.minValues[0]));
        tempHighField.setText(String.valueOf(data.maxValues[0]));
        humLowField.setText(String.valueOf(data.levelLow));
        humHighField.setText(String.valueOf(data.levelHigh));
        // saveInterval is in seconds; the field shows minutes.
        intervalField.setText(String.valueOf(data.saveInterval / 60));
        // Humidity limits only exist for the humidity models (mode 1).
        findViewById(R.id.sensor_humidity_row).setVisibility(data.mode == 1 ? View.VISIBLE : View.GONE);
        // When hasNote is set the status starts with the locked message; the buttons stay enabled
        // either way.
        if (data.hasNote) {
            statusText.setText(R.string.ble_sensor_locked);
        }

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        ((Button) findViewById(R.id.sensor_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfig();
            }
        });
        ((Button) findViewById(R.id.sensor_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SensorPasswordDialog(new SensorPasswordListener(SensorActivity.this)).show(getFragmentManager(), "password");
            }
        });
        ((Button) findViewById(R.id.sensor_change_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });
        ((Button) findViewById(R.id.sensor_archive)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestArchive();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so statusText is updated only while the screen
        // is in the foreground.
        BroadcastHub hub = BroadcastHub.getInstance(this);
        hub.registerReceiver(archiveReceiver, new IntentFilter("event-archive"));
        hub.registerReceiver(passwordReceiver, new IntentFilter("event-change-password"));
    }

    @Override
    protected void onPause() {
        BroadcastHub hub = BroadcastHub.getInstance(this);
        hub.unregisterReceiver(archiveReceiver);
        hub.unregisterReceiver(passwordReceiver);
        super.onPause();
    }

    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // An empty field means nothing has been picked yet, so the dialog opens at today. month
        // stays zero-based, as Calendar returns it and DatePickerDialog takes it.
        if (dateField.getText().length() == 0) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        new DatePickerDialog(this, new DatePickerListener(this), year, month, day).show();
    }

    public void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        if (timeField.getText().length() == 0) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        // The true flag opens the time dialog in 24-hour mode, matching HOUR_OF_DAY.
        new TimePickerDialog(this, new TimePickerListener(this), hour, minute, true).show();
    }

    /**
     * Sends the settings on screen as an AlarmConfig; the service writes them to the sensor at its
     * next advertisement.
     */
    public void sendConfig() {
        // The logger's current values, as UdpServer compares them to see the config arrive; the
        // edited fields go on top.
        AlarmConfig config = new AlarmConfig();
        config.step = data.interval;
        config.samp = data.period;
        // Clone the arrays so that overwriting index 0 below does not change the arrays of the
        // reading held in data.
        config.lowLimits = data.minValues.clone();
        config.highLimits = data.maxValues.clone();
        config.alarmDoorTime = data.limits.clone();
        config.levelLow = data.levelLow;
        config.levelHigh = data.levelHigh;
        // The mask keeps only the low 8 bits: -1 becomes 255 and 0x1A5 becomes 0xA5.
        config.inputConfigs = data.inputConfigs & 0xFF;
        // wakeupMs is in milliseconds, and integer division drops the remainder, so 150000 ms
        // gives 2 minutes.
        config.wakeup = data.wakeupMs / 60000;
        // An unparsable field, an empty one included, aborts the whole send after a toast, and
        // nothing reaches the service. The humidity fields are parsed even when their row is
        // hidden; they still hold the values loaded in onCreate. An interval of 5 gives power 300.
        try {
            config.lowLimits[0] = Float.parseFloat(tempLowField.getText().toString());
            config.highLimits[0] = Float.parseFloat(tempHighField.getText().toString());
            config.levelLow = Float.parseFloat(humLowField.getText().toString());
            config.levelHigh = Float.parseFloat(humHighField.getText().toString());
            // power carries the BLE save interval in seconds.
            config.power = Integer.parseInt(intervalField.getText().toString()) * 60;
        } catch (NumberFormatException e) {
            TextBuilder.showToast(this, R.string.ble_sensor_bad_value, this, Toast.LENGTH_SHORT);
            return;
        }
        // Identity is set only after all fields parsed: the numeric id from the reading and the
        // BLE address as sensorId.
        config.id = data.deviceId;
        config.sensorId = device.address;
        config.name = nameField.getText().toString();

        Intent intent = new Intent(getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "new-config");
        intent.putExtra("config", config);
        startService(intent);
        // This toast confirms only that the intent was handed to the service, not that the sensor
        // took the settings.
        TextBuilder.showToast(this, R.string.ble_sensor_config_sent, this, Toast.LENGTH_SHORT);
    }

    public void showChangePasswordDialog() {
        new ChangePasswordDialog(new ChangePasswordDialog.InputTextDialogListener() {
            @Override
            public void onInputTextDialogSet(String pass, String pass2) {
                changePassword(pass, pass2);
            }
        }).show(getFragmentManager(), "change-password");
    }

    /**
     * Both fields must hold the same password of at least 6 characters before the change is sent.
     */
    public void changePassword(String pass, String pass2) {
        // The length check runs first, so a short password gets the length message even when the
        // two entries also differ. The 6 is passed into the message as its minimum.
        if (pass.length() < 6) {
            Toast.makeText(getApplicationContext(), getString(R.string.ble_password_too_short, 6), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!pass.equals(pass2)) {
            TextBuilder.showToast(this, R.string.ble_password_mismatch, this, Toast.LENGTH_SHORT);
            return;
        }
        // Only the first entry is sent, together with the device address. The outcome is expected
        // back as event-change-password broadcasts, which passwordReceiver shows.
        Intent intent = new Intent(getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "ble-password-change");
        intent.putExtra("address", device.address);
        intent.putExtra("password", pass);
        startService(intent);
    }

    public void requestArchive() {
        // Progress is expected back as event-archive broadcasts, which archiveReceiver turns into
        // status text; clear is always sent as false from this screen.
        Intent intent = new Intent(getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "getArchiveData");
        intent.putExtra("deviceAddress", device.address);
        intent.putExtra("clear", false);
        startService(intent);
    }
}
