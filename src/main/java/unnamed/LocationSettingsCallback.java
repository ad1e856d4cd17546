/*
 * Dialog callback for NearbyDevicesActivity: positive opens the system location source settings
 * screen, negative closes the activity, and item selection and the neutral button do nothing.
 */
package unnamed;

import android.content.Intent;
import android.provider.Settings;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;

/**
 * Opens the location settings on start and finishes the activity on end.
 */
public class LocationSettingsCallback implements DialogListener {

    public final NearbyDevicesActivity activity;

    public LocationSettingsCallback(NearbyDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onNegativeClick() {
        // Finishing closes the whole activity, not only the dialog.
        activity.finish();
    }

    @Override
    public void onSelectedItem(int progress) {}

    @Override
    public void onNeutralClick() {}
}
