package unnamed;

import android.view.View;

import pl.draterel.store_logger.activities.SettingsActivity;

/**
 * Close button of the settings screen; finish() asks to save when the form has changes.
 */
public final class CloseSettingsClickListener implements View.OnClickListener {

    public final SettingsActivity activity;

    public CloseSettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Calls the activity's own finish(), so the save prompt for unsaved changes still runs.
        activity.finish();
    }
}
