/*
 * Click handler that asks the held GraphActivity to fade in its dim overlay view; it keeps no
 * state beyond that activity.
 */
package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.GraphActivity;

public final class GraphClickListener implements View.OnClickListener {

    public final GraphActivity activity;

    @Override
    public final void onClick(View v) {
        activity.fadeIn(activity.dimOverlay);
    }

    public GraphClickListener(GraphActivity activity) {
        this.activity = activity;
    }
}
