/*
 * Builds a non-cancelable alert dialog with two password fields, which forwards both entries to a
 * handler on OK and, when a stored password is present, offers a button that deletes it from
 * shared preferences and swaps the lock icon. The callback is typed by an empty marker interface
 * but is cast to PasswordDialogHandler at each use, so it must be that class.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import pl.draterel.store_logger.R;

/**
 * Dialog for setting and clearing the application password.
 *
 * This dialog features two input fields for the new password. The positive
 * button hands both entered values to the handler; when a password is
 * already stored, a neutral button removes it from the password store.
 */
@SuppressLint("ValidFragment")
public class PasswordDialog extends DialogFragment
{
    /**
     * Declares no methods; the callback is reached through casts to PasswordDialogHandler.
     */
    public interface PasswordDialogCallback
    {
    }

    public PasswordDialogCallback callback;
    /**
     * Decides whether the remove button is offered; null and "" both count as no password.
     */
    public String storedPassword;

    public PasswordDialog(PasswordDialogCallback callback,
                          String storedPassword)
    {
        this.callback = callback;
        this.storedPassword = storedPassword;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.password_change_title));
        // Back presses and outside touches cannot close the dialog, so one of its buttons must be
        // used.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancelling only closes the dialog.
            }
        });

        // Inflating with a null root leaves the view unattached until the builder sets it.
        View dialogView = View.inflate(getActivity(), R.layout.dialog_password, null);
        final AppCompatEditText passwordEdit = dialogView.findViewById(R.id.password_edit);
        final AppCompatEditText confirmEdit = dialogView.findViewById(R.id.password_confirm_edit);
        builder.setView(dialogView);

        if (!TextUtils.isEmpty(storedPassword)) {
            builder.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // With a null callback the button only dismisses the dialog.
                    if(callback != null)
                    {
                        PasswordDialogHandler handler = (PasswordDialogHandler) callback;
                        Activity activity = handler.activity;
                        // The toast is shown before the preference is removed, so it appears even
                        // if the commit does not succeed.
                        Toast.makeText(activity, activity.getString(R.string.alert_password_removed), Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = handler.passwordStore.context
                                .getSharedPreferences("password_store", Context.MODE_PRIVATE).edit();
                        // Removes the "password" key from the private "password_store"
                        // preferences; commit writes synchronously before the icon changes.
                        editor.remove("password");
                        editor.commit();
                        handler.activity.lockMenuItem.setIcon(R.drawable.ic_lock_open);
                    }
                }
            });
        }

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(callback != null)
                {
                    // Any exception, including one thrown by onPasswordsEntered itself, leads to a
                    // call with two empty strings instead.
                    try
                    {
                        String password = passwordEdit.getText().toString();
                        String confirm = confirmEdit.getText().toString();
                        ((PasswordDialogHandler) callback).onPasswordsEntered(password, confirm);
                    }
                    catch (Exception e)
                    {
                        ((PasswordDialogHandler) callback).onPasswordsEntered("", "");
                    }
                }
            }
        });
        return builder.create();
    }
}
