/*
 * Receives the report name and range picked in the range dialog and starts the report screen with
 * them as intent extras, sliding the new screen in from the bottom.
 */
package unnamed;

import android.content.Intent;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.ReportActivity;
import pl.draterel.store_logger.activities.ReportsActivity;

/**
 * Range chosen from the track list: opens the report for that name and range.
 */
public final class ReportDialogCallback implements ReportRangeDialog.ReportCreateListener {
    public final ReportsActivity activity;

    public ReportDialogCallback(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReportCreate(String reportName, int startTime, int endTime) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("reportName", reportName);
        // Times travel as int seconds, so the report screen has to read them with getIntExtra.
        intent.putExtra("startTimestamp", startTime);
        intent.putExtra("endTimestamp", endTime);
        activity.startActivity(intent);
        // Has to follow startActivity to replace the default animation of this launch.
        activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
    }
}
