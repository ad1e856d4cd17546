/*
 * Maps a tapped row position to the activity's tracks list and opens the details screen with that
 * track and a title made of its car and track ids.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import pl.draterel.store_logger.activities.ReportsActivity;
import pl.draterel.store_logger.activities.ReportsDetailActivity;
import pl.draterel.store_logger.model.LBTrack;

/**
 * A track row opens the track's details, titled like the row: "car / track".
 */
public final class ReportsItemClickListener implements AdapterView.OnItemClickListener {
    public final ReportsActivity activity;

    public ReportsItemClickListener(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes tracks directly, so the list must stay in the same order as the rows
        // shown.
        LBTrack track = activity.tracks.get(position);

        Intent intent = new Intent(activity, ReportsDetailActivity.class);
        intent.putExtra("track", track);
        // Example: car id 7 and track id 3 give the title "7 / 3".
        intent.putExtra("name", track.userCarId + " / " + track.userTrackId);
        activity.startActivity(intent);
    }
}
