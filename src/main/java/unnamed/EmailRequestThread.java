package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.SettingsActivity;
import pl.draterel.store_logger.manager.SettingManager;

/**
 * Sends the settings screen's test message over SMTP with the stored e-mail settings, the same
 * way EmailSenderThread does, then closes the progress dialog and shows the result.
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
        String error = null;
        try {
            final SettingManager settings = SettingManager.load(activity);
            // 1 selects STARTTLS, 2 SSL, anything else neither (the e-mail security spinner's
            // entries); a non-numeric value throws and is reported as a failure.
            final int security = Integer.parseInt(settings.emailSecurity);
            final Session session = Session.getInstance(AlarmLimitReader.createMailProperties(settings.emailServer,
                    settings.emailPort, security == 2, security == 1), null);

            final MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress("Trans-Logger-B <" + settings.emailUser + ">"));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email, false));
            message.setSubject(activity.getString(R.string.settings_test_email_subject));
            message.setText(activity.getString(R.string.settings_test_email_body, settings.name));
            message.setSentDate(new Date());

            final SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
            transport.connect(settings.emailServer, settings.emailUser, settings.emailPassword);
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
        } catch (Exception e) {
            AppLog.log("[" + EmailRequestThread.class.getSimpleName() + "] email ERROR --> " + e);
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        final String result = error == null
                ? activity.getString(R.string.settings_test_email_sent, email)
                : activity.getString(R.string.settings_test_email_failed, error);
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (activity.isFinishing()) {
                    return;
                }
                new MessageDialogFragment(null, result, null, activity.getString(R.string.ok))
                        .show(activity.getFragmentManager(), "Dialog");
            }
        });
    }
}
