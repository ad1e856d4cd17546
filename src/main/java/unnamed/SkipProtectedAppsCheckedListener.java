/*
 * Saves the skip-protected-apps checkbox under the key "skipProtectedAppsMessage" each time it
 * changes; apply() updates the in-memory preferences at once and writes them to disk in the
 * background.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import pl.draterel.store_logger.activities.StartActivity;

public class SkipProtectedAppsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences.Editor editor;
    public SkipProtectedAppsCheckedListener(StartActivity activity, final SharedPreferences.Editor editor) { this.editor = editor; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        this.editor.putBoolean("skipProtectedAppsMessage", checked);
        this.editor.apply();
    }
}
