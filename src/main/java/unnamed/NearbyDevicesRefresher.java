/*
 * Runnable that turns scanning on in the given nearby-devices activity when it is posted or run.
 */
package unnamed;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;

public final class NearbyDevicesRefresher implements Runnable {
    public final NearbyDevicesActivity activity;

    public NearbyDevicesRefresher(NearbyDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.setScanning(true);
    }
}
