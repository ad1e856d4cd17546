package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.BroadcastHub;
import unnamed.DeviceUtils;
import unnamed.MessageDialogFragment;
import unnamed.ProtectedAppsSettingsClickListener;
import unnamed.SkipProtectedAppsCheckedListener;
import unnamed.DialogListener;

public class StartActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StartActivity.this.finish();
        }
    };

    // Reads the serial number of the current user through reflection.
    public final String getUserSerial() {
        Object systemService = getSystemService("user");
        if (systemService == null) {
            return "";
        }
        try {
            Method method = Process.class.getMethod("myUserHandle", new Class[0]);
            // myUserHandle is static, so the object passed to invoke is ignored.
            Object userHandle = method.invoke(Process.class, new Object[0]);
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

    /**
     * When offline the service is stopped at once; when online the user must confirm first.
     */
    public void onClickClose(View view) {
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
        }, getString(2131820760), getString(2131820688), getString(2131820778)).show(getFragmentManager(), "Dialog");
    }

    public void onClickContact(View view) {
        startActivity(new Intent(this, ContactActivity.class));
        overridePendingTransition(2130772004, 2130772000);
    }

    public void onClickInfo(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(2131820878));
        intent.putExtra("file", "about_app.html");
        startActivity(intent);
        overridePendingTransition(2130772004, 2130772000);
    }

    public void onClickInstruction(View view) {
        startActivity(new Intent(this, HelpListActivity.class));
        overridePendingTransition(2130772004, 2130772000);
    }

    public void onClickPrivacy(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(2131820882));
        intent.putExtra("file", "privacy.html");
        startActivity(intent);
        overridePendingTransition(2130772004, 2130772000);
    }

    public void onClickStart(View view) {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(2130772004, 2130772000);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131492910);
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            new MessageDialogFragment(null, getString(2131820682), null, getString(2131820969)).show(getFragmentManager(), "Dialog");
        }
        TextView textView = (TextView) findViewById(2131296999);
        // The build time shown is a fixed timestamp, formatted in the device's time zone.
        textView.setText(DeviceUtils.getAppVersionName(this) + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1617870815066L)) + ")");
        // The "close-logger" broadcast closes this screen; the receiver is removed in onDestroy.
        BroadcastHub.getInstance(getApplicationContext()).registerReceiver(this.closeReceiver, new IntentFilter("close-logger"));
        SharedPreferences sharedPreferences = getSharedPreferences("ProtectedApps", 0);
        // The hint is shown until the user asks to skip it; a device without that screen records
        // the skip at once so the check is not repeated.
        if (!sharedPreferences.getBoolean("skipProtectedAppsMessage", false)) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            // Devices with the Huawei protected apps screen get a hint to add the app there.
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // 65536 is PackageManager.MATCH_DEFAULT_ONLY.
            if (getPackageManager().queryIntentActivities(intent, 65536).size() > 0) {
                AppCompatCheckBox appCompatCheckBox = new AppCompatCheckBox(this);
                appCompatCheckBox.setText(getString(2131820959));
                appCompatCheckBox.setOnCheckedChangeListener(new SkipProtectedAppsCheckedListener(this, edit));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Aplikacje chronione");
                builder.setMessage(String.format("%s wymaga dodania do aplikacji chronionych w celu poprawnego dzia\u0142ania.", getString(2131820665)));
                builder.setView(appCompatCheckBox);
                builder.setPositiveButton(getString(2131820578), new ProtectedAppsSettingsClickListener(this, edit));
                builder.setNegativeButton(getString(2131820688), null);
                builder.create().show();
                // Returning here leaves the skip flag unset; the checkbox and button listeners get
                // the editor to write it.
                return;
            }
            edit.putBoolean("skipProtectedAppsMessage", true);
            edit.apply();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastHub.getInstance(getApplicationContext()).unregisterReceiver(this.closeReceiver);
    }
}
