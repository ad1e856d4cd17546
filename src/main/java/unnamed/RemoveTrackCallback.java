/*
 * Connects the removal dialog to the track list: the positive button starts the activity's delete
 * task, and the other three dialog events do nothing.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportsActivity;

/**
 * Confirming the removal deletes the selected track.
 */
public final class RemoveTrackCallback implements DialogListener {
    public final ReportsActivity activity;

    public RemoveTrackCallback(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        // TrackDeleteTask is an inner class of the activity, hence the activity.new form.
        activity.new TrackDeleteTask().execute();
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onNeutralClick() {
    }

    @Override
    public void onSelectedItem(int index) {
    }
}
