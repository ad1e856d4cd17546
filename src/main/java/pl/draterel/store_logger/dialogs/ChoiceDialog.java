/*
 * Shows a titled list in a dialog and reports the tapped position or the cancel-style button to a
 * DialogListener. Everything it shows comes from the five-argument constructor; onCreateDialog
 * only reads those fields, choosing between an icon adapter and plain items.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import unnamed.IconListAdapter;
import unnamed.DialogListener;

/**
 * List picker. When icons is given it uses IconListAdapter with data and icons side by side;
 * otherwise it uses plain text items.
 */
public class ChoiceDialog extends DialogFragment {

    /**
     * Null when built with the no-argument constructor; each click handler checks it, so clicks
     * then do nothing beyond closing the dialog.
     */
    private DialogListener listener;

    private String[] data;
    /**
     * Public and used as the title, not as a message body; changing it has effect only before
     * onCreateDialog runs.
     */
    public String message;
    public String cancelButtonText;
    private Drawable[] icons;

    public ChoiceDialog() {
    }

    @SuppressLint("ValidFragment")
    public ChoiceDialog(DialogListener listener, String message, String buttonText, String[] data, Drawable[] icons) {
        this.listener = listener;
        this.message = message;
        this.cancelButtonText = buttonText;
        this.data = data;
        this.icons = icons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A non-null icons array selects the adapter branch; both branches wire the same two
        // callbacks.
        if (icons != null) {
            builder.setTitle(message)
                    .setAdapter(new IconListAdapter(data, icons), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.onSelectedItem(which);
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The negative button reports onNeutralClick, not onNegativeClick, so
                            // callers must handle the neutral callback to see a cancel.
                            if (listener != null)
                                listener.onNeutralClick();
                        }
                    });
        } else {
            builder.setTitle(message)
                    .setItems(data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row position, so a tap on data[2] reports 2.
                            if (listener != null)
                                listener.onSelectedItem(which);
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null)
                                listener.onNeutralClick();
                        }
                    });
        }

        // Create the AlertDialog object and return it
        return builder.create();

    }
}
