/*
 * Maps a chooser row to its prefilled mail intent and starts that intent; the three buttons do
 * nothing.
 */
package unnamed;

import android.content.Intent;

import java.util.ArrayList;

import pl.draterel.store_logger.activities.ReportActivity;

/**
 * Mail app chooser: the picked row starts that app's prefilled intent.
 */
public final class ChoiceListener implements DialogListener {
    public final ReportActivity.SendEmailTask task;
    public final ArrayList<Intent> intents;

    public ChoiceListener(ReportActivity.SendEmailTask task, ArrayList<Intent> intents) {
        this.task = task;
        this.intents = intents;
    }

    @Override
    public void onPositiveClick() {
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onNeutralClick() {
    }

    @Override
    public void onSelectedItem(int index) {
        // index must be a position in intents, so the chooser's rows have to list them in the same
        // order.
        Intent intent = intents.get(index);
        // The task's progress dialog supplies the context that starts the app.
        task.progressDialog.getContext().startActivity(intent);
    }
}
