/*
 * Timer task that on each run posts a WifiCheckTask to the service's timeoutHandler, moving the
 * check off the timer thread.
 */
package unnamed;

import java.util.TimerTask;

import pl.draterel.store_logger.manager.StoreDataService;

public class ServicePostTask extends TimerTask
{
    public ServicePostTask(StoreDataService service) {
        this.service = service;
    }
    public final StoreDataService service;
    @Override
    public void run()
    {
        service.timeoutHandler.post(new WifiCheckTask(this));
    }
}
