package unnamed;

import pl.draterel.store_logger.manager.StoreDataService;

/**
 * Runs when the alarm delay has passed without the alarm being cleared: it switches the audible
 * alarm on and starts the 10 s repeat.
 */
public final class AlarmDelayRunnable implements Runnable {
    public final StoreDataService service;
    public final boolean active;

    /**
     * active is the value alarmActive takes when this runs.
     */
    public AlarmDelayRunnable(StoreDataService service, boolean active) {
        this.service = service;
        this.active = active;
    }

    @Override
    public final void run() {
        // Set before the broadcast so the status it sends already carries the new value.
        service.alarmActive = active;
        // The status carries alarmActive (as "paused"), which shows the alarm-off button.
        service.broadcastStatus();
        service.triggerAlarm();
    }
}
