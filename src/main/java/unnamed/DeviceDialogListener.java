package unnamed;

/**
 * Events from DeviceDialog: cancel or back, a tap on the refresh (scan) button, and a chosen row.
 */
public interface DeviceDialogListener {
    void onCancel();

    void onRefresh();

    /**
     * Receives the chosen row's device; the implementer decides whether pairing is needed.
     */
    void onDeviceSelected(BleDeviceInfo deviceInfo);
}
