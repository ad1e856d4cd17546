/*
 * Shows a non-cancelable dialog with one text field, a message and a hint, and passes the typed
 * text to the listener when the positive button is pressed. The negative button is added only when
 * its text is non-null, and it just closes the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatEditText;
import android.view.View;

import pl.draterel.store_logger.R;

public class InputTextDialog extends DialogFragment {

    private InputTextDialogListener listener;

    private String hint;
    /**
     * Public, like the button texts, so callers may change them before onCreateDialog reads them.
     */
    public String message;

    public String negativeButtonText;
    public String positiveButtonText;

    public InputTextDialog() {
    }

    @SuppressLint("ValidFragment")
    public InputTextDialog(InputTextDialogListener listener, String message, String hint, String negativeButtonText, String positiveButtonText) {
        this.listener = listener;
        this.hint = hint;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // Only a button press closes the dialog.
        builder.setCancelable(false);

        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) ;
                }
            });

        View view = View.inflate(getActivity(), R.layout.input_text_view, null);

        final AppCompatEditText editText = view.findViewById(R.id.editTextNameInput);

        // A null hint leaves the field with no hint text.
        editText.setHint(hint);

        builder.setView(view);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    try {
                        // The text goes out as typed and untrimmed; an empty field gives an empty
                        // string.
                        listener.onInputTextDialogSet(editText.getText().toString());
                    } catch (Exception ignore) {
                        // Any exception, including one from the listener, triggers a second call
                        // with an empty string.
                        listener.onInputTextDialogSet("");
                    }
                }
            }
        });

        return builder.create();
    }

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String text);
    }
}
