package unnamed;

import android.content.Intent;
import android.view.View;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;
import pl.draterel.store_logger.activities.SettingsActivity;

/**
 * BLE scan button of the settings screen: opens the list of nearby BLE sensors.
 */
public final class BleScanClickListener implements View.OnClickListener {

    public final SettingsActivity activity;

    public BleScanClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The settings activity is the launch context, so the nearby-devices screen opens above
        // settings and Back returns to it.
        activity.startActivity(new Intent(activity, NearbyDevicesActivity.class));
    }
}
