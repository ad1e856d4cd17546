package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.IOException;

import pl.draterel.store_logger.activities.StartActivity;

/**
 * Button of StartActivity's protected-apps hint: it stores the choice and then opens the protected
 * apps screen.
 */
public class ProtectedAppsSettingsClickListener implements DialogInterface.OnClickListener {
    public final StartActivity activity;
    public final SharedPreferences.Editor editor;
    public ProtectedAppsSettingsClickListener(StartActivity activity, final SharedPreferences.Editor editor) { this.activity = activity; this.editor = editor; }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Once the user went to the protected apps screen the hint is not shown again.
        this.editor.putBoolean("skipProtectedAppsMessage", true);
        this.editor.apply();
        // The Huawei screen is opened with "am start" for the current user, whose serial
        // StartActivity reads.
        try {
            // The skip flag is stored first, so the hint stays hidden even if exec fails. Exec
            // failures are ignored.
            Runtime.getRuntime().exec("am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + this.activity.getUserSerial());
        } catch (IOException e) {
        }
    }
}
