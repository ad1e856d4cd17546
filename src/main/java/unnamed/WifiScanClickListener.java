/*
 * Handles a click in SettingsActivity: turns Wi-Fi on if needed, checks fine location permission
 * on API 23 and later and that location is not off, then starts a Wi-Fi scan and shows an empty
 * device dialog. A missing permission or disabled location ends the click early, so the user must
 * tap again after granting.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SettingsActivity;

final public class WifiScanClickListener implements View.OnClickListener {

  public final SettingsActivity activity;

  @Override
  public final void onClick(View view) {
    SettingsActivity activity = this.activity;

    if (!activity.wifiManager.isWifiEnabled()) {
      activity.wifiManager.setWifiEnabled(true);
    }

    int build_ver = android.os.Build.VERSION.SDK_INT;
    // On API 29 and later background location is requested as well; both branches use request code
    // 1 and return, leaving the scan for a later click.
    if (build_ver >= 23 && build_ver <= 28) {
      if (!DeviceUtils.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
        activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        return;
      }
    }
    else if (build_ver > 28) {
      if (!DeviceUtils.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
        activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
        return;
      }
    }

    if (Build.VERSION.SDK_INT >= 23) {
      // Stays 0 when the setting is missing, so that case stops the scan just like location being
      // off.
      int value = 0;
      try {
        value = Settings.Secure.getInt(activity.getContentResolver(), "location_mode");
      }
      catch (Settings.SettingNotFoundException exception) {
        exception.printStackTrace();
      }
      if ((value == 0)) {
        Toast.makeText(activity, activity.getString(R.string.enable_gps_location_to_scan), Toast.LENGTH_LONG).show();
        return;
      }
    }

    // The manager is fetched again from the application context before the scan, replacing the one
    // checked at the top.
    activity.wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (!activity.wifiManager.isWifiEnabled()) {
      activity.wifiManager.setWifiEnabled(true);
    }

    activity.wifiManager.startScan();

    WifiScanDialogListener listener = new WifiScanDialogListener(activity);
    // The dialog starts with an empty device list and is kept in deviceDialog.
    activity.deviceDialog = new DeviceDialog(activity.getString(R.string.devices), new ArrayList<>(), false, listener, false);
    activity.deviceDialog.show(activity.getFragmentManager(), "DevicesDialog");
  }

  public WifiScanClickListener(SettingsActivity activity) {
    this.activity = activity;
  }
}
