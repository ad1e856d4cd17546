/*
 * Callbacks announcing that device selection began and which device was picked.
 */
package pl.draterel.store_logger.dialogs;

import pl.draterel.store_logger.model.Device;

public interface DeviceListener {
    void onDeviceSelected(Device device);

    void onStartDeviceSelection();
}
