package unnamed;

import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.Alarm;
import pl.draterel.store_logger.model.LBData;

/**
 * Posted by the service after each reading; it runs only when the sensor stays silent past its
 * expected wake-up. It marks the reading as stale (hasHistory) and starts the kind 4 alarm, which
 * the next reading from the device stops again.
 */
public final class TimeoutRunnable implements Runnable {
    public final StoreDataService service;
    public final LBData data;

    public TimeoutRunnable(StoreDataService service, LBData data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public final void run() {
        service.log("[TIMEOUT] " + data.deviceId + " timeout");
        // The finished task is removed from the map first, so the next reading can schedule a
        // fresh one for this device.
        service.timeoutTasks.remove(data.deviceId);
        // data is the object kept in StoreDataService.devices, so the tile sees the flag too.
        data.hasHistory = true;
        service.alarmHelper.startAlarm(data, StoreDataService.settings.name, Alarm.ALARM_SENSOR_STATUS, 0);
        // Broadcast last, so receivers see both the stale flag and the started alarm.
        service.broadcastStatus();
    }
}
