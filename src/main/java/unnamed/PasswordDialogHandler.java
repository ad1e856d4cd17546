package unnamed;

import android.text.TextUtils;
import android.widget.Toast;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SettingsActivity;

/**
 * Settings lock: stores the password entered twice in PasswordDialog (prefs "password_store") and
 * shows the locked icon on the activity's lock menu item. The dialog itself does the removal.
 */
public final class PasswordDialogHandler implements PasswordDialog.PasswordDialogCallback {

    public final SettingsActivity activity;
    public final PasswordStore passwordStore;

    public PasswordDialogHandler(SettingsActivity activity, PasswordStore passwordStore) {
        this.activity = activity;
        this.passwordStore = passwordStore;
    }

    /**
     * Called by PasswordDialog with both entries. On a match the password overwrites any stored
     * one.
     */
    public void onPasswordsEntered(String password, String confirm) {
        // Two entries that differ (or nothing entered) are refused and nothing is stored.
        if (TextUtils.isEmpty(password) || !password.equals(confirm)) {
            Toast.makeText(activity, activity.getString(R.string.settings_password_mismatch), Toast.LENGTH_LONG).show();
            return;
        }
        passwordStore.savePassword(password);
        // The menu item can be null when the options menu has not been created yet.
        if (activity.lockMenuItem != null) {
            // The locked icon, as set in onCreateOptionsMenu.
            activity.lockMenuItem.setIcon(R.drawable.ic_lock);
        }
        Toast.makeText(activity, activity.getString(R.string.settings_password_set), Toast.LENGTH_LONG).show();
    }
}
