/*
 * Shows a non-cancelable message with up to three buttons and forwards each press to a
 * DialogListener. Negative and neutral buttons appear only when their text is non-null, while the
 * positive button is always set. A cancel of the dialog is reported to the listener as a neutral
 * click. With no listener, presses only close the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {

    private DialogListener listener;

    /**
     * Public and read only in onCreateDialog, so changes after the dialog is built do not show.
     */
    public String message;
    public String positiveButtonText;
    public String negativeButtonText;
    public String neutralButtonText;

    public MessageDialogFragment() {}

    /**
     * No neutral text here, so this form shows at most a negative and a positive button.
     */
    @SuppressLint("ValidFragment")
    public MessageDialogFragment(DialogListener listener, String message, String negativeButtonText, String positiveButtonText) {
        this.listener = listener;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @SuppressLint("ValidFragment")
    public MessageDialogFragment(DialogListener listener, String message, String negativeButtonText, String positiveButtonText, String neutralButtonText) {
        this.listener = listener;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
        this.neutralButtonText = neutralButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // A null text leaves the button out, and then the matching callback is never fired by a
        // press.
        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) listener.onNegativeClick();
                }
            });
        if (neutralButtonText != null)
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) listener.onNeutralClick();
                }
            });

        builder.setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) listener.onPositiveClick();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Any cancel, not just the neutral button, ends in onNeutralClick, so listeners cannot tell
     * the two apart.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) listener.onNeutralClick();
    }

}
