/*
 * Shows a non-cancelable security dialog with two text fields and hands both entries, unchecked,
 * to a listener when Set is pressed. A Remove button is added only when the caller passes a
 * non-empty current password, and it calls the listener's removal callback. Cancel just closes the
 * dialog. Every callback is skipped when no listener was given, as after the no-argument
 * constructor.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;

import pl.draterel.store_logger.R;

public class PassDialog extends DialogFragment {

    private InputTextDialogListener listener;
    /**
     * Only tested for emptiness; its value never reaches the listener.
     */
    private String passwordSet;

    /**
     * The two strings arrive exactly as typed, so any match or length check is the listener's job.
     */
    public interface InputTextDialogListener {
        void onInputTextDialogSet(String pin, String pinConfirm);
        void onPassDialogRemove();
    }

    public PassDialog() {}

    @SuppressLint("ValidFragment")
    public PassDialog(InputTextDialogListener listener, String password){
        this.listener = listener;
        passwordSet = password;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.security));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null);
            }
        });

        @SuppressLint("InflateParams")
        View view = View.inflate(getActivity(), R.layout.input_view, null);
        final AppCompatEditText passInput = (AppCompatEditText) view.findViewById(R.id.editTextInput);
        final AppCompatEditText passInputConfirm = (AppCompatEditText) view.findViewById(R.id.editTextInput2);

        builder.setView(view);
        // Null or an empty string hides Remove, leaving only Cancel and Set.
        if (!TextUtils.isEmpty(passwordSet))
            builder.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) listener.onPassDialogRemove();
            }
        });
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    try {
                        listener.onInputTextDialogSet(passInput.getText().toString(), passInputConfirm.getText().toString());
                    }catch (Exception ignored){
                        listener.onInputTextDialogSet("", "");
                    }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
