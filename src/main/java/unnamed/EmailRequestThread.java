/*
 * Sends a test e-mail on a worker thread, then reports the outcome in a dialog posted through the
 * handler.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SettingsActivity;
import pl.draterel.store_logger.manager.SettingManager;

/**
 * Sends the settings screen's test message once over SMTP with the stored e-mail settings
 * (EmailSenderThread.send), then closes the progress dialog and shows the result.
 */
public final class EmailRequestThread extends Thread {

    public final SettingsActivity activity;
    public final String email;
    public final Handler handler;
    public final ProgressDialog dialog;

    public EmailRequestThread(SettingsActivity activity, String email, Handler handler, ProgressDialog dialog) {
        this.activity = activity;
        this.email = email;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Stays null only when sending returns without throwing, and then the success text is
        // chosen.
        String error = null;
        try {
            final SettingManager settings = SettingManager.load(activity);
            // A non-numeric security setting throws and is reported as a failure.
            EmailSenderThread.send(settings, email, activity.getString(R.string.settings_test_email_subject),
                    activity.getString(R.string.settings_test_email_body, settings.name));
        } catch (Exception e) {
            AppLog.log("[" + EmailRequestThread.class.getSimpleName() + "] email ERROR --> " + e);
            // Some exceptions carry no message, so their toString text is shown instead.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        final String result = error == null
                ? activity.getString(R.string.settings_test_email_sent, email)
                : activity.getString(R.string.settings_test_email_failed, error);
        // The dialog work is posted so that it runs on the handler's thread, not on this worker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismissed before the finishing check, so the progress dialog is closed in every
                // outcome.
                dialog.dismiss();
                // A finishing activity gets no result dialog, since showing a fragment then could
                // fail.
                if (activity.isFinishing()) {
                    return;
                }
                new MessageDialogFragment(null, result, null, activity.getString(R.string.ok))
                        .show(activity.getFragmentManager(), "Dialog");
            }
        });
    }
}
