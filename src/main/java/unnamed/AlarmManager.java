/*
 * Turns sensor alarm events into SMS, email, alarm sound and spoken notices, sent after a delay
 * kept in preferences. startAlarm and stopAlarm read the per-alarm switches from Alarm, build the
 * localized text for the alarm type and pass it to executeAlarm, which keys each event by device,
 * channel and alarm type. An "on" event is queued on a Handler and sent only when the delay ends;
 * an "off" event cancels a queued "on" and is sent only if the matching "on" was already sent.
 * Receiver lists and the delay live in SharedPreferences, and email goes out on its own thread
 * with retries.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.sun.mail.smtp.SMTPTransport;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.Alarm;
import pl.draterel.store_logger.model.LBData;

public class AlarmManager implements TextToSpeech.OnInitListener {

    /**
     * Also used as the suffix of the preferences file name, so SMS numbers live in "receivers0"
     * and email addresses in "receivers1".
     */
    public static final int RECEIVER_SMS = 0;
    public static final int RECEIVER_EMAIL = 1;

    @IntDef({RECEIVER_SMS, RECEIVER_EMAIL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReceiverType {}

    /**
     * Action shared by the PendingIntents given to the SMS manager and by the result receiver's
     * filter, which ties send results back to sendSMSAlarm.
     */
    private static final String SMS_SEND_ACTION = "CTS_SMS_SEND_ACTION";

    public TextToSpeech textToSpeech;

    private SoundPool mSoundPool;
    /**
     * Handle returned by load in the constructor and passed to play for every alarm sound.
     */
    private int mSoundId;

    private Context context;

    /**
     * Created on the thread that builds this object, so delayed "on" notices run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * Queued "on" notices by alarm key, still waiting for their delay to end.
     */
    private HashMap<Long, Runnable> tasks = new HashMap<>();
    /**
     * Alarm keys whose "on" notice has been sent (value 1); an "off" notice is sent only for keys
     * found here, and sending it removes the key.
     */
    private HashMap<Long, Integer> tasksSend = new HashMap<>();

    @Override
    public void onInit(int status) {
        // On success speech is set to Polish; on failure the engine keeps its default language.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(new Locale("pl"));
        }
    }

    public AlarmManager(Context context) {
        this.context = context;

        // Passing this as listener makes onInit run once the engine has started.
        textToSpeech = new TextToSpeech(context, this);

        // From Lollipop the pool is built with a builder, on older versions with the constructor
        // on the music stream; both allow 10 sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setMaxStreams(10);

            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        }

        // The sound is loaded once here, so each later alarm only plays it.
        mSoundId = mSoundPool.load(context, R.raw.alarm, 1);
    }

    /**
     * Only the speech engine is shut down; the sound pool is left as it is.
     */
    public void close() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    /**
     * Reads each Alarm setting in turn and returns true at the first with sound enabled; with no
     * ids it returns false.
     */
    public boolean isSoundOn(int... ids) {
        for (int i = 0; i < ids.length; i++) {
            Alarm alarm = new Alarm(context, ids[i]);

            if (alarm.soundEnabled) {
                return true;
            }
        }

        return false;
    }

    private String getDeviceName(LBData lbData) {
        String deviceName = lbData.name;

        // For moduleType 1 (a BLE tag), the last "_" and everything after it are
        // dropped, e.g. "Cold_room_7" becomes "Cold_room".
        if (lbData.moduleType == 1  && deviceName.contains("_")) {
            return deviceName.substring(0, deviceName.lastIndexOf("_"));
        }

        return deviceName;
    }

    /**
     * Builds and queues the "on" notice for one alarm event. alarmId picks the Alarm settings,
     * whose type chooses the text; idx names the sensor or door channel for temperature and door
     * alarms and is not used for the other types. A type not handled by the switch sends nothing.
     */
    public void startAlarm(LBData lbData, String baseId, int alarmId, int idx) {
        String deviceName = getDeviceName(lbData);

        String[] smsReceivers = loadReceivers(RECEIVER_SMS);
        String[] emailReceivers = loadReceivers(RECEIVER_EMAIL);

        // Time taken when the event arrives, not when the delayed notice goes out; the trailing
        // newline separates it from the text after it.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";

        Alarm alarm = new Alarm(context, alarmId);

        boolean sendSMS = alarm.smsEnabled;
        boolean soundEnabled = alarm.soundEnabled;
        boolean emailEnabled = alarm.emailEnabled;
        boolean ttsEnabled = alarm.ttsEnabled;

        switch (alarm.type) {
            case Alarm.ALARM_SENSOR_STATUS: // sensor timeout
                String message = context.getString(R.string.alarm_timeout_message, deviceName, lbData.deviceId);

                executeAlarm(true, lbData.deviceId, alarm.type, sendSMS, soundEnabled, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_sensor_occured), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_BATTERY:
                message = context.getString(R.string.alarm_battery_message, deviceName, lbData.deviceId);

                executeAlarm(true, lbData.deviceId, alarm.type, sendSMS, soundEnabled, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_battery_occured), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_HUMIDITY:
                message = context.getString(R.string.alarm_humidity_message, deviceName, lbData.deviceId, lbData.level,
                        lbData.levelLow, lbData.levelHigh);

                executeAlarm(true, lbData.deviceId, alarm.type, sendSMS, soundEnabled, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_hum_occured), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_TEMPERATURE:
                String multipleMessage = "";

                // Titles containing "533" get a main line naming only the device plus a detail
                // line for sensor idx when that sensor's flag is set; otherwise the detail is just
                // a newline.
                if (lbData.title.contains("533")) {
                    StringBuilder sb = new StringBuilder();

                    sb.append("\n");

                    // Checks 4 sensor slots and writes only the one equal to idx, labelled T1 to
                    // T4; e.g. idx 2 gives "T3" with temperatures[2] and its limits.
                    for (int i = 0; i < 4; i++) {
                        if (lbData.sensorFlags[i]) {
                            if (i == idx) {
                                sb.append(context.getString(R.string.alarm_temperature_message_533_2, "T" + (i + 1), lbData.temperatures[i], lbData.minValues[i], lbData.maxValues[i]));
                                sb.append("\n");
                            }
                        }
                    }

                    multipleMessage = sb.toString();

                    message = context.getString(R.string.alarm_temperature_message_533_1, deviceName, lbData.deviceId);
                } else {
                    // Other devices always report the first sensor's reading and limits.
                    message = context.getString(R.string.alarm_temperature_message, deviceName, lbData.deviceId, lbData.temperatures[0],
                            lbData.minValues[0], lbData.maxValues[0]);
                }

                // Adding idx * 1,000,000 gives each channel its own key, e.g. device 42 on channel
                // 2 becomes 2,000,042, so channels of one device start and stop separately.
                executeAlarm(true, (lbData.deviceId + (idx * 1000000)), alarm.type, sendSMS, soundEnabled, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_temp_occured), message, multipleMessage, baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_DOOR:
                message = context.getString(R.string.alarm_door_message, deviceName, lbData.deviceId);

                multipleMessage = "";

                if (lbData.title.contains("533")) {
                    StringBuilder sb = new StringBuilder();

                    sb.append("\n");

                    // Two door slots, labelled D1 and D2, each with its counter and limit; for
                    // titles without "533" the detail stays empty.
                    for (int i = 0; i < 2; i++) {
                        if (lbData.doorFlags[i]) {
                            if (i == idx) {
                                sb.append(context.getString(R.string.alarm_door_message_533_1, "D" + (i + 1), lbData.counters[i], lbData.limits[i]));
                                sb.append("\n");
                            }
                        }
                    }

                    multipleMessage = sb.toString();
                }

                executeAlarm(true, (lbData.deviceId + (idx * 1000000)), alarm.type, sendSMS, soundEnabled, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_door_occured), message, multipleMessage, baseId, smsReceivers, emailReceivers);
                break;
        }
    }

    /**
     * Must be called with the same alarmId, lbData.deviceId and idx as the matching startAlarm so
     * the ids line up; sound is never played for an "off" event.
     */
    public void stopAlarm(LBData lbData, String baseId, int alarmId, int idx) {
        String deviceName = getDeviceName(lbData);

        String[] smsReceivers = loadReceivers(RECEIVER_SMS);
        String[] emailReceivers = loadReceivers(RECEIVER_EMAIL);

        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";

        // Reads the current Alarm settings, so SMS, email and speech for the off notice follow
        // what is enabled at the time it clears.
        Alarm alarm = new Alarm(context, alarmId);

        boolean sendSMS = alarm.smsEnabled;
        boolean emailEnabled = alarm.emailEnabled;
        boolean ttsEnabled = alarm.ttsEnabled;

        switch (alarm.type) {
            case Alarm.ALARM_SENSOR_STATUS: // sensor timeout
                String message = context.getString(R.string.alarm_timeout_message_off, deviceName, lbData.deviceId);

                executeAlarm(false, lbData.deviceId, alarm.type, sendSMS, false,  emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_sensor_occured_off), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_BATTERY:
                message = context.getString(R.string.alarm_battery_message_off, deviceName, lbData.deviceId);

                executeAlarm(false, lbData.deviceId, alarm.type, sendSMS, false, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_battery_occured_off), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_HUMIDITY:
                message = context.getString(R.string.alarm_humidity_message_off, deviceName, lbData.deviceId, lbData.level,
                        lbData.levelLow, lbData.levelHigh);

                executeAlarm(false, lbData.deviceId, alarm.type, sendSMS, false, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_hum_occured_off), message, "", baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_TEMPERATURE:
                String multipleMessage = "";

                // Mirrors startAlarm with the "off" texts, so the detail line names the same
                // sensor as the on notice.
                if (lbData.title.contains("533")) {
                    StringBuilder sb = new StringBuilder();

                    sb.append("\n");

                    for (int i = 0; i < 4; i++) {
                        if (lbData.sensorFlags[i]) {
                            if (i == idx) {
                                sb.append(context.getString(R.string.alarm_temperature_message_off_533_2, "T" + (i + 1), lbData.temperatures[i], lbData.minValues[i], lbData.maxValues[i]));
                                sb.append("\n");
                            }
                        }
                    }

                    multipleMessage = sb.toString();

                    message = context.getString(R.string.alarm_temperature_message_off_533_1, deviceName, lbData.deviceId);
                } else {
                    message = context.getString(R.string.alarm_temperature_message_off, deviceName, lbData.deviceId, lbData.temperatures[0],
                            lbData.minValues[0], lbData.maxValues[0]);
                }

                executeAlarm(false, lbData.deviceId + (idx * 1000000), alarm.type, sendSMS, false, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_temp_occured_off), message, multipleMessage, baseId, smsReceivers, emailReceivers);
                break;

            case Alarm.ALARM_DOOR:
                message = context.getString(R.string.alarm_door_message_off, deviceName, lbData.deviceId);

                multipleMessage = "";

                if (lbData.title.contains("533")) {
                    StringBuilder sb = new StringBuilder();

                    sb.append("\n");

                    for (int i = 0; i < 2; i++) {
                        if (lbData.doorFlags[i]) {
                            if (idx == i) {
                                // The door detail uses the same text as the on notice; only the
                                // title and main message differ.
                                sb.append(context.getString(R.string.alarm_door_message_533_1, "D" + (i + 1), lbData.counters[i], lbData.limits[i]));
                                sb.append("\n");
                            }
                        }
                    }

                    multipleMessage = sb.toString();
                }

                executeAlarm(false, lbData.deviceId + (idx * 1000000), alarm.type, sendSMS, false, emailEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_door_occured_off), message, multipleMessage, baseId, smsReceivers, emailReceivers);
                break;
        }
    }

    /**
     * baseId is used as the SMS header and email subject tag.
     */
    private void executeAlarm(final boolean on, final int number, final int alarmType, final boolean sendSMS, final boolean soundEnabled, final boolean emailEnabled, final boolean ttsEnabled, final String date, final String title, final String message, final String messageDetail, final String baseId, final String[] smsReceivers, final String[] emailReceivers) {
        // Key combining channel number and type: for type 3, device 42 and channel 2 it is
        // 2,000,042 + 30,000,000 = 32,000,042, so different alarm types on one channel do not
        // share a key.
        final Long id = number + (alarmType * 10000000L);

        if (on) {
            Runnable alarm = new Runnable() {
                @Override
                public void run() {
                    AppLog.printLog("[AlarmManager] on " + String.valueOf(id));

                    // When the delay ends the key moves from queued to sent, which later lets the
                    // matching off notice through.
                    tasks.remove(id);
                    tasksSend.put(id, 1);

                    send(sendSMS, soundEnabled, emailEnabled, ttsEnabled, date, title, message, messageDetail, baseId, smsReceivers, emailReceivers);
                }

            };
            // A second "on" for the same id before the delay ends replaces the earlier pending
            // notice, so only the newest one can fire.
            Runnable earlier = tasks.put(id, alarm);
            if (earlier != null) {
                handler.removeCallbacks(earlier);
            }

            // Minutes from preferences become milliseconds: 5 gives 300,000; 0 still runs the
            // notice later through the handler, not inside this call.
            int alarmDelay = getDelayMinutes(context);
            alarmDelay = alarmDelay * 60 * 1000;

            AppLog.printLog("[AlarmManager] on prepare with delay " + alarmDelay);

            handler.postDelayed(alarm, alarmDelay);
        } else {
            // An off before the delay ends cancels the queued on notice, so an alarm that clears
            // quickly sends nothing at all.
            Runnable runnable = tasks.get(id);
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                tasks.remove(id);
            }

            // The off notice goes out only if the on notice did; otherwise it is just logged.
            Integer value = tasksSend.get(id);
            if (value != null && value == 1) {
                AppLog.printLog("[AlarmManager] off " + id);

                tasksSend.remove(id);

                send(sendSMS, soundEnabled, emailEnabled, ttsEnabled, date, title, message, messageDetail, baseId, smsReceivers, emailReceivers);
            } else {
                AppLog.printLog("[AlarmManager] off error " + id);
            }
        }
    }

    /**
     * Sends through each enabled channel in turn: SMS, email, sound, then speech.
     */
    private void send(boolean sendSMS, boolean soundEnabled, boolean emailEnabled, boolean ttsEnabled, String date, String title, String message, String messageDetail, String baseId, String[] smsReceivers, String[] emailReceivers) {
        if (sendSMS) {
            AppLog.write("[" + getClass().getSimpleName() + "] sms --> " + message);

            // The date already ends in a newline, so the SMS shows baseId, the date, a blank line,
            // then the message and any detail.
            sendSMSAlarm(smsReceivers, baseId + "\n" + date + "\n" + message + messageDetail);
        }

        if (emailEnabled) {
            AppLog.write("[" + getClass().getSimpleName() + "] email --> " + message);

            // The subject is "[baseId] title", wrapped again by the email title resource in
            // sendEmail.
            sendEmail(context, emailReceivers, "[" + baseId + "] " + title, date + "\n" + message + messageDetail);
        }

        if (soundEnabled) {
            AppLog.write("[" + getClass().getSimpleName() + "] play sound");

            playSoundAlarm();
        }

        if (ttsEnabled) {
            // Speech reads only the main message, never the detail lines.
            playTTSSoundAlarm(message);
        }
    }

    /**
     * Raises the music stream to 70% of its maximum when it is lower and never lowers it: with a
     * maximum of 15 the target is (int) 10.5 = 10, so volume 6 becomes 10 and 12 stays.
     */
    private void setVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVol = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7);

        int currVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currVol < maxVol) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
        }
    }

    protected void playSoundAlarm() {
        setVolume();

        // Full left and right volume, priority 1, no loop, normal speed.
        mSoundPool.play(mSoundId, 1, 1, 1, 0, 1f);
    }

    private void playTTSSoundAlarm(String message) {
        setVolume();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");

        String text = message;

        // Cuts the spoken text just after the first "°C;", e.g. "T 5°C; min 2" becomes "T 5°C;"; a
        // match at index 0 is ignored since idx must be above 0.
        int idx = message.indexOf("°C;");
        if (idx > 0) {
            text = message.substring(0, 3 + idx);
        }

        // This cut is taken from the full message and, when "%;" is present, replaces the °C cut.
        idx = message.indexOf("%;");
        if (idx > 0) {
            text = message.substring(0, 2 + idx);
        }

        // QUEUE_ADD lets several notices be spoken one after another instead of cutting off the
        // one being spoken.
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Each call builds its own properties, so settings from one call do not remain in later
     * sessions; e.g. ssl is off again after switching to no security.
     */
    public static Properties createMailProperties(String host, String port, boolean ssl, boolean tls){
        Properties props = new Properties();
        // Setup mail server
        props.put("mail.smtp.host", host);
        // Login is always required, and connecting gives up after 15,000 ms.
        props.put("mail.smtp.auth", true);
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.port", port);
        // If using tls
        if(tls) {
            // STARTTLS upgrades a plain connection, so direct SSL is switched off for it; if ssl
            // is also true the later line turns it back on.
            props.put("mail.smtp.ssl.enable", false);
            props.put("mail.smtp.starttls.enable", tls);
        }
        // If using ssl
        if(ssl){
            props.put("mail.smtp.ssl.enable", ssl);
        }
        return props;
    }

    /**
     * Joins the non-empty addresses with commas and sends one message to all of them on a new
     * thread, so the caller does not wait for the network; with no address left it returns at
     * once.
     */
    public static void sendEmail(final Context context, String[] receivers, final String title, final String message) {
        if (receivers.length == 0) {
            return;
        }

        String emailing = "";

        for (String email : receivers) {
            if (!TextUtils.isEmpty(email)) {
                emailing += email + ",";
            }
        }

        if (emailing.length() == 0) {
            return;
        }

        // Drops the trailing comma, e.g. "a@x,b@y," becomes "a@x,b@y".
        final String emails = emailing.substring(0, emailing.length() - 1);

        new Thread() {
            @Override
            public void run() {
                super.run();

                int retry = 0;

                // retry++ < 3 lets retry 0, 1 and 2 through, so at most 3 attempts; a successful
                // send ends the thread at once.
                while (retry++ < 3) {
                    try {
                        // Settings are reloaded on each attempt, so a change made between attempts
                        // is used by the next one.
                        SettingManager sf = SettingManager.load(context);

                        String server = sf.emailServer;
                        String port = sf.emailPort;

                        // emailSecurity 1 means STARTTLS, 2 means SSL and any other number
                        // neither; text that is not a number throws and counts as a failed
                        // attempt.
                        boolean tls = Integer.parseInt(sf.emailSecurity) == 1;
                        boolean ssl = Integer.parseInt(sf.emailSecurity) == 2;

                        Properties props = AlarmManager.createMailProperties(server, port, ssl, tls);

                        Session session = Session.getInstance(props, null);
                        Message msg = new MimeMessage(session);

                        msg.setFrom(new InternetAddress("Trans-Logger-B <" + sf.emailUser + ">"));
                        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emails, false));
                        msg.setSubject(context.getString(R.string.email_alarm_title, title));
                        msg.setText(message);
                        msg.setSentDate(new Date());

                        SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
                        // Logs in with the stored user and password; the same user is the sender
                        // address.
                        t.connect(sf.emailServer, sf.emailUser, sf.emailPassword);
                        t.sendMessage(msg, msg.getAllRecipients());
                        t.close();

                        return;
                    } catch (Exception e) {
                        AppLog.write("[" + getClass().getSimpleName() + "] email ERROR --> " + e);

                        try {
                            // Waits 5 seconds after each failure, the last one included.
                            Thread.sleep(1000 * 5);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        AppLog.printLog("SEND EMAIL ERROR " + retry);
                    }
                }
            }
        }.start();
    }

    /**
     * Sends the same multipart text to every non-empty number; without SEND_SMS permission it
     * returns before registering anything.
     */
    private void sendSMSAlarm(String[] receivers, String message) {
        if (!DeviceUtils.hasPermission(context, Manifest.permission.SEND_SMS)) {
            return;
        }

        // One-element array so the anonymous receiver can change the count; it starts at the
        // number of receivers, empty ones included.
        final int[] count = new int[1];
        count[0] = receivers.length;

        BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = getResultCode();

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        AppLog.write("[" + getClass().getSimpleName() + "] sms --> SUCCESS");
                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        AppLog.write("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_GENERIC_FAILURE");
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        AppLog.write("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_NO_SERVICE");
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        AppLog.write("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_NULL_PDU");
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        AppLog.write("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_RADIO_OFF");
                        break;

                    default:
                        break;
                }

                // Each result broadcast counts down by one; at zero the receiver unregisters
                // itself.
                count[0]--;

                if (count[0] == 0) {
                    AlarmManager.this.context.unregisterReceiver(this);
                }
            }
        };
        // From Android 13 a receiver says whether other apps may reach it; the results come from
        // this app's own PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sentReceiver, new IntentFilter(SMS_SEND_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sentReceiver, new IntentFilter(SMS_SEND_ACTION));
        }

        SmsManager smsManager = SmsManager.getDefault();

        // Splits text longer than one SMS into parts; one sent-intent per part is passed with
        // them.
        ArrayList<String> sms = smsManager.divideMessage(message);
        ArrayList<PendingIntent> list = new ArrayList<>();

        for (int i = 0; i < sms.size(); i++) {
            // All parts use the same action and request code 0, so every result reaches the one
            // registered receiver; FLAG_IMMUTABLE gives the mutability flag newer Android versions
            // require.
            PendingIntent pendingIntenSent = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SEND_ACTION), PendingIntent.FLAG_IMMUTABLE);

            list.add(pendingIntenSent);
        }

        for (String phoneNumber : receivers) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                // No delivery intents are passed, so only send results are reported.
                smsManager.sendMultipartTextMessage(phoneNumber, null, sms, list, null);
            }
        }
    }

    /**
     * Stores the list as one string with ";" after each entry, e.g. ["a","b"] becomes "a;b;", so
     * an entry containing ";" would be split apart on loading.
     */
    public void saveReceivers(String[] receivers, @ReceiverType int type) {
        SharedPreferences prefs = context.getSharedPreferences("receivers" + type, Context.MODE_MULTI_PROCESS);

        StringBuilder sb = new StringBuilder();

        for (String receiver : receivers) {
            sb.append(receiver + ";");
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("receivers", sb.toString());
        // commit writes synchronously, so a loadReceivers right after sees the new list.
        edit.commit();
    }

    public String[] loadReceivers(@ReceiverType int type) {
        SharedPreferences prefs = context.getSharedPreferences("receivers" + type, Context.MODE_MULTI_PROCESS);

        String receivers = prefs.getString("receivers", "");

        // split drops trailing empty strings, so "a;b;" gives ["a","b"]; an empty store gives one
        // empty string, which the send methods skip.
        return receivers.split(";");
    }

    /**
     * Delay in minutes, 0 to 300 per the annotation; read again by getDelayMinutes for every on
     * event.
     */
    public static void saveAlarmDelay(Context context, @IntRange(from = 0, to = 300) int delay) {
        SharedPreferences prefs = context.getSharedPreferences("alarms", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("delay", delay);
        edit.commit();
    }

    public static int getDelayMinutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarms", Context.MODE_MULTI_PROCESS);

        // Defaults to 0, so with no saved value on notices are sent without waiting.
        return prefs.getInt("delay", 0);
    }

}
