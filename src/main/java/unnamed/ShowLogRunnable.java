package unnamed;

import android.widget.Toast;

import pl.draterel.store_logger.activities.ReportActivity;

public final class ShowLogRunnable implements Runnable
{
  public final ReportActivity activity;
  public final String message;

  public final void run() {
    ReportActivity activity = this.activity;
    String message = this.message;
    // Shows the message as a long toast using the application context rather than the activity.
    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  public ShowLogRunnable(ReportActivity reportActivity, String s) {
    this.activity = reportActivity;
    this.message = s;
  }
}
