package unnamed;

import pl.draterel.store_logger.activities.SensorActivity;

/**
 * Listener of the sensor password dialog; the dialog takes the sensor screen from it.
 */
public final class SensorPasswordListener implements SensorPasswordDialog.PasswordListener {
    /**
     * The screen whose device address the dialog sends and which it finishes.
     */
    public final SensorActivity activity;

    public SensorPasswordListener(SensorActivity activity) {
        this.activity = activity;
    }
}
