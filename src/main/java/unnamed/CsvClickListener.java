package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.ReportActivity;

/**
 * The "csv" button (labelled Share): exports both files and hands them to the share chooser.
 */
public final class CsvClickListener implements View.OnClickListener {
    public final ReportActivity activity;

    public CsvClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A new task on every click, because an AsyncTask instance can execute only once.
        activity.new ShareReportTask().execute();
    }
}
