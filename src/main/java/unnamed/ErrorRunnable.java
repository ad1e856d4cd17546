/*
 * Shows a long toast saying that the report export failed.
 */
package unnamed;

import android.widget.Toast;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.ReportActivity;

/**
 * Shows, on the UI thread, that the report export failed.
 */
public final class ErrorRunnable implements Runnable {
    public final ReportActivity activity;

    public ErrorRunnable(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A Toast needs a Looper thread, so this runs on the UI thread.
        Toast.makeText(activity, activity.getString(R.string.report_export_failed), Toast.LENGTH_LONG).show();
    }
}
