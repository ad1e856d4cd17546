package unnamed;

/**
 * Receives the device the user picked once it is paired (at once when it already was).
 */
public interface DevicePairingHandler {
    /**
     * Runs on the caller's thread; slow work such as connecting belongs on another thread.
     */
    void onDevicePaired(BleDeviceInfo deviceInfo);
}
