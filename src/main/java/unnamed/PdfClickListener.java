package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.ReportActivity;

/**
 * The "pdf" button (labelled E-mail): exports both files and offers them to a mail app.
 */
public final class PdfClickListener implements View.OnClickListener {
    public final ReportActivity activity;

    public PdfClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A new task is created per click because an AsyncTask instance can be executed only once.
        activity.new SendEmailTask().execute();
    }
}
