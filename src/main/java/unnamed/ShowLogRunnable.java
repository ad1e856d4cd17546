/*
 * Shows message as a long toast through the activity's application context; run it on a thread
 * that has a Looper, such as the main thread.
 */
package unnamed;

import android.widget.Toast;

import pl.draterel.store_logger.activities.ReportActivity;

public final class ShowLogRunnable implements Runnable
{
  public final ReportActivity activity;
  public final String message;

  public final void run() {
    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  public ShowLogRunnable(ReportActivity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
}
