package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import pl.draterel.store_logger.R;

/**
 * Positive button of the shown report range dialog: keeps the dialog open until a from and a to
 * time are set, then reports the range (whole minutes) and closes it.
 */
public final class ValidateClickListener implements View.OnClickListener {
    public final ReportRangeDialog entry;
    public final AlertDialog dialog;

    public ValidateClickListener(ReportRangeDialog entry, AlertDialog dialog) {
        this.entry = entry;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Zero means that end of the range is not set yet: a toast asks for it and the dialog
        // stays open.
        if (entry.fromTimestamp == 0 || entry.toTimestamp == 0) {
            Toast.makeText(entry.getActivity(), entry.getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
        } else {
            if (entry.listener != null) {
                // Dividing then multiplying by 60 drops the seconds, e.g. 125 becomes 120. With no
                // listener the dialog still closes.
                entry.listener.onReportCreate(entry.reportName, entry.fromTimestamp / 60 * 60, entry.toTimestamp / 60 * 60);
            }
            dialog.dismiss();
        }
    }
}
