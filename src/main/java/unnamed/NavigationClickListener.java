/*
 * Ends the alarms activity on click; nothing entered on the screen is stored by this listener,
 * only finish() is called.
 */
package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.AlarmsActivity;

/**
 * Cancel button of the alarms screen: closes it.
 */
public final class NavigationClickListener implements View.OnClickListener {

    public final AlarmsActivity activity;

    public NavigationClickListener(AlarmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
