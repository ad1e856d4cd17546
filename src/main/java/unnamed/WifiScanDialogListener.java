package unnamed;

import pl.draterel.store_logger.activities.SettingsActivity;

/**
 * Wi-Fi scan dialog of the settings screen: the chosen network's name goes into the SSID field.
 */
public final class WifiScanDialogListener implements DeviceDialogListener {

    public final SettingsActivity activity;

    public WifiScanDialogListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        // Cleared on cancel as on selection, so the activity never keeps a closed dialog.
        activity.deviceDialog = null;
    }

    @Override
    public void onRefresh() {
        activity.wifiManager.startScan();
    }

    @Override
    public void onDeviceSelected(BleDeviceInfo deviceInfo) {
        activity.deviceDialog = null;
        // The scanned network's name arrives in the name field of BleDeviceInfo.
        activity.ssidEdit.setText(deviceInfo.name);
    }
}
