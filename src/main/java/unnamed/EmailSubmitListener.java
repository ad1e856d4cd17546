/*
 * Checks an email typed into a dialog in SettingsActivity. An invalid address shows a short toast.
 * A valid one shows a progress dialog and starts EmailRequestThread with that dialog and a
 * Handler.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Patterns;
import android.widget.Toast;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SettingsActivity;

public final class EmailSubmitListener implements InputTextDialog.InputTextDialogListener
{
	public final SettingsActivity activity;

	public EmailSubmitListener(SettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onInputTextDialogSet(String userEmail)
	{
		if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches())
		{
			Toast.makeText(activity, activity.getString(R.string.email_invalid), Toast.LENGTH_SHORT).show();
		}
		else
		{
			ProgressDialog dialog = new ProgressDialog(activity);
			// The user can't close the dialog with back or an outside touch, so only code holding
			// the dialog can dismiss it.
			dialog.setCancelable(false);
			dialog.setMessage(activity.getString(R.string.sending));
			dialog.show();
			// The Handler binds to the calling thread's Looper, so this callback must run on a
			// Looper thread such as the UI thread.
			Handler handler = new Handler();
			new EmailRequestThread(activity, userEmail, handler, dialog).start();
		}
	}
}
