package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import pl.draterel.store_logger.R;

/**
 * One-field dialog asking for the app password before a protected action; the entered text is
 * compared with the stored password and the result goes to the callback.
 */
public class PasswordDialogFragment extends DialogFragment {

    /**
     * Only the comparison result is passed on; the entered text is never handed to the callback.
     */
    public interface PasswordCallback {
        void onPasswordChecked(boolean result);
    }

    /**
     * Both fields are set only by the second constructor, so a recreated fragment also has
     * storedPassword null.
     */
    public PasswordCallback callback;
    public String storedPassword;

    /**
     * Used when the system recreates the fragment; the callback is then null and OK does nothing.
     */
    public PasswordDialogFragment() {}

    @SuppressLint("ValidFragment")
    public PasswordDialogFragment(PasswordCallback callback, String storedPassword) {
        this.callback = callback;
        this.storedPassword = storedPassword;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.security));
        // The dialog closes only through Cancel or OK.
        builder.setCancelable(false);
        // A null listener makes Cancel just close the dialog, so the callback is not called on
        // cancel.
        builder.setNegativeButton(getString(R.string.cancel), null);

        View view = View.inflate(getActivity(), R.layout.input_set_password, null);
        final EditText passInput = (EditText) view.findViewById(R.id.editTextInput);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no stored password the result is always false, since the entered text is
                // never null here.
                if (callback != null)
                    callback.onPasswordChecked(TextUtils.equals(passInput.getText().toString(), storedPassword));
            }
        });

        return builder.create();
    }
}
