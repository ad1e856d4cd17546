package unnamed;

import pl.draterel.store_logger.manager.StoreDataService;

/**
 * The 10 s repeat of the audible alarm; triggerAlarm posts the next one while the alarm is on.
 */
public final class AlarmRepeatRunnable implements Runnable {
    public final StoreDataService service;

    public AlarmRepeatRunnable(StoreDataService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Only delegates; triggerAlarm decides whether the next repeat is posted.
        service.triggerAlarm();
    }
}
