/*
 * Callbacks DevicesDialogFragment sends for cancel, scan and device choice.
 */
package pl.draterel.store_logger.dialogs;

import pl.draterel.store_logger.model.Device;

public interface DevicesDialogListener {
    void onCancelClick();

    void onScanClick();

    void onSelectDeviceClick(Device device);
}
