/*
 * Shows a non-cancelable security dialog with one text field and passes its text, as typed, to a
 * listener when Set is pressed. Cancel only closes the dialog, and with no listener, as after the
 * no-argument constructor, Set does nothing either.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatEditText;
import android.view.View;

import pl.draterel.store_logger.R;

public class SetPasswordDialog extends DialogFragment {

    private InputTextDialogListener listener;

    public interface InputTextDialogListener {
        /**
         * Receives the raw field text, possibly empty; no check happens here.
         */
        void onInputTextDialogSet(String pin);
    }

    public SetPasswordDialog() {}

    @SuppressLint("ValidFragment")
    public SetPasswordDialog(InputTextDialogListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.security));
        // Back presses and touches outside do not close the dialog, so it ends only through its
        // buttons.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null);
            }
        });

        @SuppressLint("InflateParams")
        View view = View.inflate(getActivity(), R.layout.input_set_password, null);
        // Final so the Set handler can read the field when it is pressed, after this method has
        // returned.
        final AppCompatEditText passInput = (AppCompatEditText) view.findViewById(R.id.editTextInput);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onInputTextDialogSet(passInput.getText().toString());
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
