/*
 * Loops while the activity reports itself connected, keeping passes at least a second apart. At
 * most once a minute it resolves a web host name: success clears MainActivity.forceGpsIcon, and
 * any other exception sets it. Leaving the loop posts a UiUpdateTask to the UI thread.
 */
package unnamed;

import java.net.InetAddress;
import java.net.URL;

import pl.draterel.store_logger.activities.MainActivity;

public class ConnectivityCheckThread extends Thread {
	public final MainActivity activity;
	public long lastCheckTime;

	public ConnectivityCheckThread(MainActivity activity) {
		this.activity = activity;
	}

    @Override
    public void run() {
        while(true){
        	try {
        		// A false flag ends the loop through the same catch as an interrupted sleep.
        		if(!activity.connected)
        			throw new InterruptedException();
        		long time = System.currentTimeMillis();
				long timeLast = time-this.activity.lastUpdate;
				this.activity.lastUpdate = time;

				// If the last pass was 300 ms ago, this sleeps 700 ms.
				if(timeLast<1000)
	        		Thread.sleep(1000-timeLast);

	        	time = System.currentTimeMillis();
	        	if(time-this.lastCheckTime > 60*1000) {
					// Check if we can connect to web
	        		InetAddress.getByName(new URL("https://google.pl").getHost());
	        		this.lastCheckTime = time;
	        		MainActivity.forceGpsIcon = false;
	        	}
        	} catch (InterruptedException ex) {
				break;
			} catch (Exception e) {
				MainActivity.forceGpsIcon = true;
			}
        }

        this.activity.runOnUiThread(new UiUpdateTask(this));
    }
}
