/*
 * Stand-in for the printer maker's SDK connection listener: told when reading from the printer
 * stops. A drop of the report screen's current connection (not a close on purpose) is reported to
 * its handler as a failure (what 6).
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportActivity;

public class StreamListener implements PrinterStreams.Callback {
    public final ReportActivity activity;

    public StreamListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDisconnect(PrinterStreams streams) {
        if (activity.streams == streams && !activity.isFinishing()) {
            activity.messageHandler.sendEmptyMessage(6);
        }
    }
}
