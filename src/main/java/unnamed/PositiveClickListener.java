package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import pl.draterel.store_logger.R;

/**
 * Builder-level positive button of the report range dialog (replaced in onStart by
 * ValidateClickListener). Without a to time it asks to fill the data.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final ReportRangeDialog entry;

    public PositiveClickListener(ReportRangeDialog entry) {
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Zero means no to-time has been picked; the from-time is not checked here. Integer
        // division drops the seconds: 1000 / 60 * 60 = 960.
        if (entry.toTimestamp == 0) {
            Toast.makeText(entry.getActivity(), entry.getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
        } else if (entry.listener != null) {
            // Timestamps are truncated to full minutes
            entry.listener.onReportCreate(entry.reportName, entry.fromTimestamp / 60 * 60, entry.toTimestamp / 60 * 60);
        }
    }
}
