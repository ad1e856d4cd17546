/*
 * Shows a non-cancelable dialog with two password fields and hands both entries to the listener
 * when the set button is pressed. The listener comes only through the second constructor; the
 * no-argument one leaves it null, so neither button reports anything.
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

public class ChangePasswordDialog extends DialogFragment {
    private InputTextDialogListener listener;

    public ChangePasswordDialog() {
    }

    @SuppressLint("ValidFragment")
    public ChangePasswordDialog(InputTextDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.security));

        // Back press and outside taps cannot close it; only the buttons end the dialog.
        builder.setCancelable(false);

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) ;
            }
        });

        View view = View.inflate(getActivity(), R.layout.input_view_password_device, null);

        final AppCompatEditText editTextInput = view.findViewById(R.id.editTextInput);
        final AppCompatEditText editTextInput2 = view.findViewById(R.id.editTextInput2);

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    try {
                        // Both raw strings are passed unchecked, and comparing or validating them
                        // is left to the listener.
                        listener.onInputTextDialogSet(editTextInput.getText().toString(),
                                editTextInput2.getText().toString());
                    } catch (Exception ignore) {
                        // Any exception, including one thrown by the listener itself, leads to a
                        // second call with two empty strings.
                        listener.onInputTextDialogSet("", "");
                    }
                }
            }
        });

        return builder.create();
    }

    /**
     * Receives the two field values, in field order.
     */
    public interface InputTextDialogListener {
        void onInputTextDialogSet(String pass, String pass2);
    }
}
