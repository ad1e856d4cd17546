/*
 * Runs one check on the service held by the given ServicePostTask, and only while that service is
 * active. For module type 0 it calls checkWifiConnection. It first zeroes wifiErrorCount when WiFi
 * is off, and zeroes it afterwards once it exceeds 4. Any other module type asks DeviceUtils to
 * turn Bluetooth on.
 */
package unnamed;

import pl.draterel.store_logger.manager.StoreDataService;

public final class WifiCheckTask implements Runnable {
    public final ServicePostTask postTask;

    @Override
    public final void run() {
        if(this.postTask.service.active) {
            this.postTask.service.log("WiFiChecher check");
            if (StoreDataService.settings.moduleType == 0) {
                if (!this.postTask.service.wifiManager.isWifiEnabled()) {
                    this.postTask.service.log("WifiChecker enable WiFi");
                    this.postTask.service.wifiErrorCount = 0;
                    this.postTask.service.checkWifiConnection();
                } else {
                    this.postTask.service.log("WiFiChecher WiFi is enable");
                    this.postTask.service.checkWifiConnection();
                    if (this.postTask.service.wifiErrorCount > 4) {
                        this.postTask.service.wifiErrorCount = 0;
                    }
                }
            } else {
                DeviceUtils.setBluetoothEnabled(this.postTask.service.getApplicationContext(), true);
            }

        }
    }

    public WifiCheckTask(ServicePostTask postTask) {
        this.postTask = postTask;
    }
}
