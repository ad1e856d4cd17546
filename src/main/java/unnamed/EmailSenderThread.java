package unnamed;

import android.content.Context;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;

/**
 * Sends an email using settings provided by the user.
 */
public final class EmailSenderThread extends Thread {

    /**
     * Security setting value that enables SSL (the e-mail security spinner: 0 none, 1 STARTTLS,
     * 2 SSL).
     */
    private static final int SSL_ONLY = 2;

    public final Context context;
    public final String recipients;
    public final String subject;
    public final String body;

    @Override
    public void run() {
        super.run();

        // Up to three attempts, with a 5 s pause after each failure; success returns at once.
        for (int i = 0; i < 3; i++) {
            try {
                // Settings are reloaded on every attempt, so changes made between retries are
                // used.
                send(SettingManager.load(context), recipients, context.getString(R.string.emailReportSubject, subject), body);

                return;

            } catch (Exception e) {
                AppLog.log("[" + EmailSenderThread.class.getSimpleName() + "] email ERROR --> " + e);
            }
            try {
                sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One attempt: sends the message over SMTP with the settings' server, security and account.
     */
    public static void send(SettingManager settings, String recipients, String subject, String body) throws Exception {
        final String host = settings.emailServer;
        final String port = settings.emailPort;
        // 1 selects STARTTLS, 2 SSL, anything else neither; a non-numeric value throws
        // and counts as a failed attempt.
        final int authorization = Integer.parseInt(settings.emailSecurity);
        final boolean enableSSL = authorization == SSL_ONLY;
        final boolean enableTLS = authorization == 1;
        final Session session = Session.getInstance(AlarmManager.createMailProperties(host, port, enableSSL, enableTLS), null);

        final MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("Trans-Logger-B <" + settings.emailUser + ">"));
        // Recipients is a comma-separated list; strict=false accepts looser address
        // formats.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients, false));
        message.setSubject(subject);
        message.setText(body);
        message.setSentDate(new Date());

        // The smtp transport must be an SMTPTransport, or the cast fails that attempt.
        final SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
        transport.connect(settings.emailServer, settings.emailUser, settings.emailPassword);
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
    }

    public EmailSenderThread(Context context, String recipients, String subject, String body) {
        this.context = context;
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
    }
}
