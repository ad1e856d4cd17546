/*
 * Supplies the message and the two button labels to a MessageDialogFragment and lets the parent
 * build the dialog, so clicks reach the callback given to the constructor.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;

import pl.draterel.store_logger.R;

/**
 * Asks before a track is removed: cancel, or delete (the callback's positive click).
 */
public class RemoveTrackDialog extends MessageDialogFragment {

    public RemoveTrackDialog() {}

    @SuppressLint("ValidFragment")
    public RemoveTrackDialog(RemoveTrackCallback callback) {
        // The three texts passed as null are filled in onCreateDialog.
        super(callback, null, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set here and not in the constructor because getString needs an attached fragment; they
        // must be set before super builds the dialog.
        message = getString(R.string.reports_remove_track);
        negativeButtonText = getString(R.string.button_cancel);
        positiveButtonText = getString(R.string.delete);
        return super.onCreateDialog(savedInstanceState);
    }
}
