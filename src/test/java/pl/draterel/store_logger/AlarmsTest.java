/*
 * Robolectric tests of the alarm path: the service's start/stop decisions, the alarm manager's
 * delay and its delivery by SMS, e-mail, sound and speech, the alarms screen, and the repeated
 * screen wake. setUp writes a fresh set of preferences for each test and reloads
 * StoreDataService.settings from them. Those preferences hold a station name, module type 0, SMTP
 * settings aimed at a local GreenMail server, and one SMS and one e-mail recipient. Rule tests
 * swap a RecordingAlarmManager into the service, so decisions become comparable strings. Delivery
 * tests use a real AlarmManager and move the main looper's clock forward to cross the delay.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.draterel.store_logger.activities.AlarmsActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.Alarm;
import pl.draterel.store_logger.model.LBData;

import unnamed.AlarmManager;
import unnamed.EmailSenderThread;
import unnamed.ItemViewHolder;

/**
 * The alarm rules of the service, the delay, delivery (SMS shadow, e-mail to GreenMail on
 * 127.0.0.1, sound, speech shadow), the alarms screen and the screen wake.
 */
@RunWith(RobolectricTestRunner.class)

public class AlarmsTest {

    /**
     * Robolectric application through which preferences, permissions and started-activity checks
     * are read.
     */
    private Application app;
    /**
     * Local SMTP server, started in setUp and stopped in tearDown; its port is chosen at start and
     * copied into the emailPort preference.
     */
    private GreenMail greenMail;

    /** Records the service's hand-over to the alarm manager instead of delivering. */
    static final class RecordingAlarmManager extends AlarmManager {
        /**
         * Each call recorded as "start" or "stop" followed by the alarm kind and the channel
         * index, in call order, so a test can compare a whole sequence such as "start 0 2", "stop
         * 0 2".
         */
        final List<String> calls = new ArrayList<>();

        RecordingAlarmManager(Context context) {
            super(context);
        }

        @Override
        public void startAlarm(LBData lbData, String baseId, int alarmId, int idx) {
            calls.add("start " + alarmId + " " + idx);
        }

        @Override
        public void stopAlarm(LBData lbData, String baseId, int alarmId, int idx) {
            calls.add("stop " + alarmId + " " + idx);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A dynamic port avoids clashing with any fixed SMTP port on the machine running the
        // tests.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // The account matches emailUser and emailPassword below, so the sender's login finds it.
        greenMail.setUser("logger@localhost", "logger@localhost", "secret");
        // commit() writes synchronously, so the service and activities created later in the test
        // already see these values.
        app.getSharedPreferences(SettingManager.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putString("name", "Magazyn")
                .putInt("moduleType", 0)
                .putString("emailServer", "127.0.0.1")
                .putString("emailPort", String.valueOf(greenMail.getSmtp().getPort()))
                .putString("emailSecurity", "0")
                .putString("emailUser", "logger@localhost")
                .putString("emailPassword", "secret")
                .commit();
        // The recipients have no screen: a run puts them in the prefs.
        app.getSharedPreferences("receivers0", Context.MODE_MULTI_PROCESS).edit().putString("receivers", "+48600100200;").commit();
        // receivers0 holds the SMS numbers and receivers1 the e-mail addresses, each entry ending
        // in ';'. The delivery tests expect the destination without that ';'.
        app.getSharedPreferences("receivers1", Context.MODE_MULTI_PROCESS).edit().putString("receivers", "alarm@localhost;").commit();
        // Grants the SMS permission for every test, so the SMS path of delivery can run.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // SmsManager.getDefault() is one object for the whole run: drop the last test's message.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // settings is static and so outlives a single test; reloading it here makes the service
        // use this test's station name and mail settings.
        StoreDataService.settings = SettingManager.load(app);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /**
     * Turns one alarm kind on with the chosen outputs and stores it with save(). The screen test
     * shows these options are kept in the Alarm preferences, under keys suffixed with the kind
     * number.
     */
    private static void enable(Context context, int kind, boolean sound, boolean sms, boolean email, boolean tts) {
        Alarm alarm = new Alarm(context, kind);
        alarm.enabled = true;
        alarm.soundEnabled = sound;
        alarm.smsEnabled = sms;
        alarm.emailEnabled = email;
        alarm.ttsEnabled = tts;
        alarm.save();
    }

    /**
     * A reading with all four channels watched, each at 4.0 between 2.0 and 8.0, and no alert
     * flags, so on its own it is the "back in range" reading. Tests raise alarms by setting alert
     * flags; temperatures are changed only to give the messages a value.
     */
    private static LBData reading(String title, int deviceId) {
        LBData data = new LBData();
        data.title = title;
        data.name = "Chłodnia";
        data.deviceId = deviceId;
        for (int i = 0; i < 4; i++) {
            data.sensorFlags[i] = true;
            data.temperatures[i] = 4.0f;
            data.minValues[i] = 2.0f;
            data.maxValues[i] = 8.0f;
        }
        return data;
    }

    /**
     * create() runs the service's onCreate before alarmHelper is replaced, so every later decision
     * goes to the recorder instead of real delivery.
     */
    private StoreDataService serviceWith(RecordingAlarmManager alarmManager) {
        StoreDataService service = Robolectric.buildService(StoreDataService.class).create().get();
        service.alarmHelper = alarmManager;
        return service;
    }

    /**
     * Null until a multipart SMS is sent. The SmsManager is shared across tests, which is why
     * setUp clears it.
     */
    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    // ---- alarm rules (StoreDataService.updateAlarms) ----

    @Test
    public void temperatureThresholdsArePerChannel() {
        RecordingAlarmManager alarmManager = new RecordingAlarmManager(app);
        StoreDataService service = serviceWith(alarmManager);

        // An LB-533 title is handled as multi-channel here. T3 high starts kind 0 on index 2,
        // while T4 is skipped because its error flag is set.
        LBData data = reading("LB-533", 42);
        data.highAlerts[2] = true;          // T3 above its limit
        data.lowAlerts[3] = true;           // T4 below, but the channel reports an error
        data.errorFlags[3] = true;
        service.updateAlarms(data);
        assertEquals(List.of("start 0 2"), alarmManager.calls);

        // Still above: no second start.
        service.updateAlarms(data);
        // updateAlarms is expected to remember each channel's state, so an unchanged alert does
        // not start the alarm again.
        assertEquals(1, alarmManager.calls.size());

        LBData back = reading("LB-533", 42);
        // The clean reading from the same device clears the high flag, which turns into exactly
        // one stop for the same kind and index.
        service.updateAlarms(back);
        assertEquals(List.of("start 0 2", "stop 0 2"), alarmManager.calls);

        // A single-channel logger looks at T1 only.
        alarmManager.calls.clear();
        // An LB-523 title is handled as single-channel: a high flag on index 1 is ignored, and a
        // low flag on index 0 starts kind 0 just as a high one would.
        LBData single = reading("LB-523", 7);
        single.highAlerts[1] = true;
        service.updateAlarms(single);
        assertTrue(alarmManager.calls.isEmpty());
        single.lowAlerts[0] = true;
        service.updateAlarms(single);
        assertEquals(List.of("start 0 0"), alarmManager.calls);
    }

    @Test
    public void humidityDoorAndBatteryKinds() {
        RecordingAlarmManager alarmManager = new RecordingAlarmManager(app);
        StoreDataService service = serviceWith(alarmManager);

        // Expected kinds are 1 for humidity (index 0), 2 for a door (index of that door) and 3 for
        // the battery (index 0). D1 is not watched, so its alert starts nothing.
        LBData data = reading("LB-533", 43);
        data.levelHighAlert = true;               // humidity above its limit
        data.doorFlags[1] = true;          // door D2 watched ...
        data.doorAlerts[1] = true;          // ... and open too long
        data.doorFlags[0] = false;
        data.doorAlerts[0] = true;          // D1 not watched: no alarm
        data.batteryAlarm = true;            // low battery
        service.updateAlarms(data);
        assertEquals(List.of("start 1 0", "start 2 1", "start 3 0"), alarmManager.calls);

        // A clean reading from device 43 stops all three kinds in the same order they started.
        service.updateAlarms(reading("LB-533", 43));
        assertEquals(List.of("start 1 0", "start 2 1", "start 3 0", "stop 1 0", "stop 2 1", "stop 3 0"), alarmManager.calls);
    }

    @Test
    public void silentSensorRaisesTheTimeoutKindUntilTheNextReading() {
        RecordingAlarmManager alarmManager = new RecordingAlarmManager(app);
        StoreDataService service = serviceWith(alarmManager);

        LBData data = reading("LB-523", 44);
        data.timeWakeUp = true;
        // The test expects the timeout to fall after 5 minutes and by 7 minutes after the reading,
        // matching "1 + 5" minutes from the comment.
        data.wakeupMs = 60000;            // expected every minute: timeout after 1 + 5 minutes
        service.onDataReceive(data);
        // After 5 minutes of simulated time there is no kind 4 start yet; after 2 more (7 in
        // total) it has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(alarmManager.calls.contains("start 4 0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(alarmManager.calls.contains("start 4 0"));

        LBData next = reading("LB-523", 44);
        // A new reading from the same device id is expected to stop kind 4 on index 0.
        service.onDataReceive(next);
        assertTrue(alarmManager.calls.contains("stop 4 0"));
    }

    // ---- delay ----

    @Test
    public void alarmIsSentAfterTheDelay() {
        enable(app, Alarm.ALARM_TEMPERATURE, false, true, false, false);
        // The delay is kept in minutes, so 2 means 120 seconds of looper time.
        AlarmManager.saveAlarmDelay(app, 2);
        assertEquals(2, AlarmManager.getDelayMinutes(app));
        AlarmManager alarmManager = new AlarmManager(app);

        LBData data = reading("LB-523", 45);
        data.highAlerts[0] = true;
        data.temperatures[0] = 11.5f;
        alarmManager.startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        // At 119 seconds, one second before the 120-second delay, no SMS has gone out; 2 more
        // seconds pass the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(lastSms());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(lastSms());
        // The destination is the receivers0 entry without its trailing ';'.
        assertEquals("+48600100200", lastSms().getDestinationAddress());
    }

    @Test
    public void alarmEndingInsideTheDelaySendsNothing() {
        enable(app, Alarm.ALARM_TEMPERATURE, false, true, true, false);
        AlarmManager.saveAlarmDelay(app, 2);
        AlarmManager alarmManager = new AlarmManager(app);

        LBData data = reading("LB-523", 46);
        data.highAlerts[0] = true;
        alarmManager.startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        // One minute into the two-minute delay the alarm ends, so the pending send must be
        // dropped; 5 more minutes pass well beyond the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        alarmManager.stopAlarm(reading("LB-523", 46), "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(lastSms());
        // Waits up to 1.5 seconds for one message; false means no e-mail reached the server.
        assertFalse(greenMail.waitForIncomingEmail(1500, 1));

        // A second "on" inside the delay, then "off": the first "on" does not fire later either.
        alarmManager.startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        alarmManager.startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        alarmManager.stopAlarm(reading("LB-523", 46), "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(lastSms());
    }

    // ---- delivery ----

    @Test
    public void deliveryBySmsEmailSoundAndSpeech() throws Exception {
        enable(app, Alarm.ALARM_TEMPERATURE, true, true, true, true);
        // With a delay of 0, sending happens as soon as the main looper runs its posted tasks.
        AlarmManager.saveAlarmDelay(app, 0);
        AlarmManager alarmManager = new AlarmManager(app);
        // Runs any tasks posted while the manager was being built before the alarm starts.
        shadowOf(Looper.getMainLooper()).idle();

        LBData data = reading("LB-523", 47);
        data.highAlerts[0] = true;
        data.temperatures[0] = 11.5f;
        alarmManager.startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSmsManager.TextMultipartParams sms = lastSms();
        assertNotNull(sms);
        assertEquals("+48600100200", sms.getDestinationAddress());
        // A multipart SMS is split into parts, so they are joined before the text is checked.
        String smsText = String.join("", sms.getParts());
        // The message opens with the station name from setUp, followed by a line break.
        assertTrue(smsText, smsText.startsWith("Magazyn\n"));
        assertTrue(smsText, smsText.contains("Chłodnia"));

        // Waits up to 20 seconds, because the e-mail can reach the server after idle() has
        // returned.
        assertTrue(greenMail.waitForIncomingEmail(20000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("alarm@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject(), mail.getSubject().contains("[Magazyn]"));
        // The body is decoded as UTF-8 so the non-ASCII letter in the reading's name compares
        // correctly.
        String body = new String(mail.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(body, body.contains("Chłodnia"));

        // The sound pool is read by reflection so the shadow can report which raw resource was
        // played.
        assertTrue(shadowOf(soundPoolOf(alarmManager)).wasResourcePlayed(R.raw.alarm));
        assertNotNull(shadowOf(alarmManager.textToSpeech).getLastSpokenText());

        // Back in range: the "off" messages follow, as the "on" ones went out.
        alarmManager.stopAlarm(reading("LB-523", 47), "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String offText = String.join("", lastSms().getParts());
        assertFalse(offText.equals(smsText));
        assertTrue(greenMail.waitForIncomingEmail(20000, 2));
    }

    @Test
    public void readingAboveItsLimitIsSentByTheServiceAfterTheDelay() throws Exception {
        enable(app, Alarm.ALARM_TEMPERATURE, false, true, true, false);
        AlarmManager.saveAlarmDelay(app, 1);
        StoreDataService service = Robolectric.buildService(StoreDataService.class).create().get();
        // A real manager with the service as its Context, so the whole path from reading to
        // delivery is tested.
        service.alarmHelper = new AlarmManager(service);

        LBData hot = reading("LB-523", 49);
        hot.highAlerts[0] = true;
        hot.temperatures[0] = 12.0f;
        service.onDataReceive(hot);
        // With a one-minute delay, nothing is sent at 30 seconds; 31 more seconds (61 in total)
        // pass the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(lastSms());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotNull(lastSms());
        String onText = String.join("", lastSms().getParts());
        assertTrue(greenMail.waitForIncomingEmail(20000, 1));

        // Back in range: the "off" messages.
        service.onDataReceive(reading("LB-523", 49));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(onText.equals(String.join("", lastSms().getParts())));
        assertTrue(greenMail.waitForIncomingEmail(20000, 2));
    }

    @Test
    public void noSecurityAfterAnSslAttemptSendsPlain() throws Exception {
        // A message first tried with SSL: this server speaks plain SMTP, so it fails.
        SettingManager ssl = SettingManager.load(app);
        // With security set to "2", this test expects the send to fail, because the server speaks
        // plain SMTP.
        ssl.emailSecurity = "2";
        try {
            // fail() is reached only if send returns without throwing MessagingException.
            EmailSenderThread.send(ssl, "alarm@localhost", "SSL", "SSL");
            fail();
        } catch (javax.mail.MessagingException expected) {
        }
        // Security back to none (setUp's "0"): the alarm e-mail goes out plain.
        enable(app, Alarm.ALARM_TEMPERATURE, false, false, true, false);
        AlarmManager.saveAlarmDelay(app, 0);
        LBData data = reading("LB-523", 50);
        data.highAlerts[0] = true;
        new AlarmManager(app).startAlarm(data, "Magazyn", Alarm.ALARM_TEMPERATURE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(greenMail.waitForIncomingEmail(20000, 1));
    }

    /**
     * Reads the manager's private mSoundPool field so a test can check what was played.
     */
    private static android.media.SoundPool soundPoolOf(AlarmManager alarmManager) throws Exception {
        java.lang.reflect.Field field = AlarmManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        return (android.media.SoundPool) field.get(alarmManager);
    }

    // ---- the alarms screen ----

    @Test
    public void screenSavesKindOptionsWhereTheServiceReadsThem() {
        ActivityController<AlarmsActivity> controller = Robolectric.buildActivity(AlarmsActivity.class).setup();
        AlarmsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out the list at 1080×4000 px creates the row views, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Module type 0: temperature, humidity, door, battery, sensor.
        assertEquals(5, list.getAdapter().getItemCount());

        // Position 3 is the battery kind in module type 0's order.
        ItemViewHolder battery = (ItemViewHolder) list.findViewHolderForAdapterPosition(3);
        // Clicking the name enables the kind; then SMS and sound are ticked, and e-mail is left
        // off.
        battery.alarmName.performClick();
        battery.smsBox.performClick();    // SMS
        battery.soundBox.performClick();     // sound

        // The options are stored in the preferences file named after Alarm's simple class name,
        // with keys ending in the kind number (3).
        SharedPreferences prefs = app.getSharedPreferences(Alarm.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        assertTrue(prefs.getBoolean("enabled3", false));
        assertTrue(prefs.getBoolean("smsEnabled3", false));
        assertTrue(prefs.getBoolean("soundEnabled3", false));
        // A new Alarm for the battery kind reads the same values back: SMS and sound on, e-mail
        // off.
        Alarm read = new Alarm(app, Alarm.ALARM_BATTERY);
        assertTrue(read.smsEnabled && read.soundEnabled && !read.emailEnabled);

        // The delay: apply shows on change and saves it.
        TextInputEditText delay = activity.findViewById(R.id.alarm_edit_limit);
        Button apply = activity.findViewById(R.id.alarm_button_apply);
        // Editing the delay field is expected to make the apply button visible; clicking it saves
        // 7 minutes.
        delay.setText("7");
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        assertEquals(7, AlarmManager.getDelayMinutes(app));

        // Cancel closes the screen.
        activity.findViewById(R.id.alarm_button_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doorKindShowsOnlyForWifiLoggers() {
        // Module type 1 is expected to list 4 kinds, one fewer than type 0, which the test name
        // ties to the door kind.
        app.getSharedPreferences(SettingManager.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt("moduleType", 1).commit();
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Ticks speech on the temperature alarm; returns that row. */
    private static ItemViewHolder tickSpeech(AlarmsActivity activity) {
        // The same layout pass as the screen test, so row 0 (temperature) exists to be clicked.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ItemViewHolder temperature = (ItemViewHolder) list.findViewHolderForAdapterPosition(0);
        temperature.alarmName.performClick();
        temperature.ttsBox.performClick();
        return temperature;
    }

    @Test
    public void failedSpeechUnticksTheOptionAndOffersInstall() {
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        ItemViewHolder temperature = tickSpeech(activity);
        // Ticking speech makes the activity create its TextToSpeech, and the option is already
        // saved as on.
        assertNotNull(activity.tts);
        assertTrue(new Alarm(app, 0).ttsEnabled);

        // onInit is called directly to simulate a failing engine. The test expects a dialog, an
        // unticked box, and the saved option turned back off.
        activity.onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.dialog);
        assertFalse(((CompoundButton) temperature.ttsBox).isChecked());
        assertFalse(new Alarm(app, 0).ttsEnabled);
    }

    @Test
    public void polishSpeechKeepsTheOptionTicked() {
        // Registers pl-PL as available, so a successful init finds the language; the activity then
        // speaks its sample text and keeps the option on.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pl", "PL"));
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        ItemViewHolder temperature = tickSpeech(activity);

        activity.onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.dialog);
        assertEquals(app.getString(R.string.alarms_bt_mode_notify_tts), shadowOf(activity.tts).getLastSpokenText());
        assertTrue(((CompoundButton) temperature.ttsBox).isChecked());
        assertTrue(new Alarm(app, 0).ttsEnabled);
    }

    // ---- the screen wake ----

    @Test
    public void soundAlarmWakesTheScreenEveryTenSecondsUntilAlarmOff() {
        enable(app, Alarm.ALARM_TEMPERATURE, true, false, false, false);
        AlarmManager.saveAlarmDelay(app, 0);
        RecordingAlarmManager alarmManager = new RecordingAlarmManager(app);
        StoreDataService service = serviceWith(alarmManager);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Marks the screen as not interactive, so the alarm has to bring the app to the front.
        shadowOf(pm).setIsInteractive(false);

        LBData data = reading("LB-523", 48);
        data.highAlerts[0] = true;
        service.updateAlarms(data);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.alarmActive);
        // The first wake starts MainActivity.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertNotNull(front);
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());

        // Ten seconds later another start is expected, since the wake repeats while the alarm is
        // active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(shadowOf(app).getNextStartedActivity());

        Intent off = new Intent(app, StoreDataService.class).putExtra("command", "alarm-off");
        // The "alarm-off" command, sent through onStartCommand as an Intent extra, clears
        // alarmActive.
        service.onStartCommand(off, 0, 1);
        // 30 seconds would cover three more wake periods; none starts an activity after the alarm
        // is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(service.alarmActive);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
