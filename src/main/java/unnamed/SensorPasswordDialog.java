/*
 * Asks for a new sensor password in a non-cancelable dialog. On "set", a password shorter than six
 * characters only shows a toast. A longer one is sent to StoreDataService as a "ble-password"
 * command with the device address, and the owning SensorActivity is marked as exiting and
 * finished. The listener passed in must be a SensorPasswordListener, because its activity field is
 * what the positive button uses.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SensorActivity;
import pl.draterel.store_logger.manager.StoreDataService;

@SuppressLint("ValidFragment")
public class SensorPasswordDialog extends DialogFragment {
    public SensorPasswordDialog.PasswordListener listener;

    /**
     * The listener may be null, in which case the set button does nothing; a non-null one must be
     * a SensorPasswordListener.
     */
    public SensorPasswordDialog(SensorPasswordDialog.PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.security));
        // Back and outside touches do not close the dialog; only its two buttons do.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling needs no further action.
            }
        });
        View view = View.inflate(this.getActivity(), R.layout.dialog_sensor_password, null);
        final AppCompatEditText passwordField = view.findViewById(R.id.edit_sensor_password);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (SensorPasswordDialog.this.listener != null) {
                    String password = passwordField.getText().toString();
                    // The cast fails with ClassCastException for any other PasswordListener type.
                    SensorActivity activity = ((SensorPasswordListener) SensorPasswordDialog.this.listener).activity;
                    // Six is the minimum length: "abc12" (5 characters) only shows the too-short
                    // toast and leaves the activity open.
                    if (password.length() < 6) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.alert_password_too_short, 6), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(activity.getApplicationContext(), StoreDataService.class);
                        intent.putExtra("command", "ble-password");
                        intent.putExtra("address", activity.device.address);
                        intent.putExtra("password", password);
                        activity.startService(intent);
                        // exiting is set before finish() so the activity can tell this exit apart
                        // from other ones.
                        activity.exiting = true;
                        activity.finish();
                    }
                }
            }
        });
        return builder.create();
    }

    /**
     * Has no methods; SensorPasswordListener implementations supply the activity used on confirm.
     */
    public interface PasswordListener {
    }
}
