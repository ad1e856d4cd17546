package unnamed;

import android.content.DialogInterface;

import java.util.Calendar;

/**
 * "Today" button of the report range dialog: from today's midnight (or the track's start, if
 * later) to the end of the track.
 */
public final class NeutralClickListener implements DialogInterface.OnClickListener {
    public final ReportRangeDialog entry;

    public NeutralClickListener(ReportRangeDialog entry) {
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // This is midnight in the device's default time zone, in epoch seconds, to match the
        // track's stored times.
        int midnight = (int) (calendar.getTimeInMillis() / 1000L);
        if (entry.listener != null) {
            // Unlike OK, this path needs no picked time and does not truncate to minutes.
            entry.listener.onReportCreate(entry.reportName, Math.max(midnight, entry.startTime), entry.endTime);
        }
    }
}
