/*
 * Start screen with buttons to start the logger, open the help pages, contact, privacy and info
 * screens, and exit. onCreate warns when Bluetooth LE is missing, shows the version text, and
 * subscribes closeReceiver to the "close-logger" broadcast through BroadcastHub so that another
 * component can close this screen. It may also show a protected-apps hint until it is told to skip
 * it. Exiting sends a "stop" command to StoreDataService, asking for confirmation first when the
 * logger is online.
 */
package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.BroadcastHub;
import unnamed.DeviceUtils;
import unnamed.MessageDialogFragment;
import unnamed.ProtectedAppsSettingsClickListener;
import unnamed.SkipProtectedAppsCheckedListener;
import unnamed.DialogListener;

public class StartActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    /**
     * Subscribed in onCreate and removed in onDestroy; any "close-logger" broadcast finishes this
     * activity.
     */
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StartActivity.this.finish();
        }
    };

    // Reads the serial number of the current user through reflection.
    public final String getUserSerial() {
        // Returns "" when the user service is absent, when a reflected method is missing or fails,
        // or when the serial is null; otherwise it returns the serial as decimal text, e.g. 0
        // becomes "0".
        Object systemService = getSystemService("user");
        if (systemService == null) {
            return "";
        }
        try {
            // myUserHandle is static, so the object passed to invoke is ignored.
            Method method = Process.class.getMethod("myUserHandle", new Class[0]);
            Object userHandle = method.invoke(Process.class, new Object[0]);
            // The method is looked up with the handle's runtime class as its parameter type.
            Method serialMethod = systemService.getClass().getMethod("getSerialNumberForUser", userHandle.getClass());
            Long serial = (Long) serialMethod.invoke(systemService, userHandle);
            if (serial != null) {
                return String.valueOf(serial);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return "";
    }

    public void onClickClose(View view) {
        // With an unknown or offline status, the service is stopped and the screen closes at once;
        // when online, the dialog's positive button does the same after confirmation.
        if (MainActivity.currentStatus == null || !MainActivity.currentStatus.online) {
            Intent intent = new Intent(this, StoreDataService.class);
            intent.putExtra("command", "stop");
            startService(intent);
            finish();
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
                StartActivity activity = StartActivity.this;
                Intent intent = new Intent(activity, StoreDataService.class);
                intent.putExtra("command", "stop");
                activity.startService(intent);
                activity.finish();
            }
        }, getString(R.string.exit_confirm_message), getString(R.string.cancel), getString(R.string.exit_button)).show(getFragmentManager(), "Dialog");
    }

    public void onClickContact(View view) {
        startActivity(new Intent(this, ContactActivity.class));
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickInfo(View view) {
        // HelpActivity receives a title and an HTML file name through extras.
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(R.string.menu_about));
        intent.putExtra("file", "about_app.html");
        startActivity(intent);
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickInstruction(View view) {
        startActivity(new Intent(this, HelpListActivity.class));
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickPrivacy(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(R.string.menu_privacy));
        intent.putExtra("file", "privacy.html");
        startActivity(intent);
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    public void onClickStart(View view) {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start);
        // Only a notice; the screen stays usable when Bluetooth LE is missing.
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            new MessageDialogFragment(null, getString(R.string.ble_not_supported), null, getString(R.string.ok)).show(getFragmentManager(), "Dialog");
        }
        TextView textView = findViewById(R.id.text_version);
        // The version name is followed by a fixed timestamp, formatted in the device's default
        // time zone.
        textView.setText(DeviceUtils.getAppVersionName(this) + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1617870815066L)) + ")");
        // Uses the application context so the subscription does not depend on this activity's
        // context.
        BroadcastHub.getInstance(getApplicationContext()).registerReceiver(this.closeReceiver, new IntentFilter("close-logger"));
        SharedPreferences sharedPreferences = getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        // The hint check runs until the skip flag is stored. When the protected-apps screen does
        // not exist, the flag is stored straight away so the lookup is not repeated on later
        // starts.
        if (!sharedPreferences.getBoolean("skipProtectedAppsMessage", false)) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            // Devices with the Huawei protected apps screen get a hint to add the app there.
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // The hint appears only when the explicit intent resolves to an activity. The checkbox
            // listener and the settings button listener both get the same editor, so either of
            // them can record the skip flag.
            if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                AppCompatCheckBox appCompatCheckBox = new AppCompatCheckBox(this);
                appCompatCheckBox.setText(getString(R.string.dont_show_again));
                appCompatCheckBox.setOnCheckedChangeListener(new SkipProtectedAppsCheckedListener(this, edit));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Aplikacje chronione");
                builder.setMessage(String.format("%s wymaga dodania do aplikacji chronionych w celu poprawnego dzia\u0142ania.", getString(R.string.app_name)));
                builder.setView(appCompatCheckBox);
                builder.setPositiveButton(getString(R.string.action_settings), new ProtectedAppsSettingsClickListener(this, edit));
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
                // Returning here leaves the flag unstored, so the hint returns on the next start
                // unless one of those listeners saves it.
                return;
            }
            edit.putBoolean("skipProtectedAppsMessage", true);
            edit.apply();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the BroadcastHub registration in onCreate.
        BroadcastHub.getInstance(getApplicationContext()).unregisterReceiver(this.closeReceiver);
    }
}
