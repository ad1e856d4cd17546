/*
 * Application-wide setup: crash reporting is configured as soon as the base context is attached,
 * then onCreate creates the notification channel, fills AppVersion, registers itself for activity
 * lifecycle callbacks, prepares the Logs and temp folders, sets up AppLog and stamps track rows in
 * the database. The static activityCount, changed by the started and stopped callbacks, shows
 * whether any activity is visible, and a foreground or background line is logged when it moves
 * between zero and one. onTerminate unregisters the callbacks.
 */
package pl.draterel.store_logger;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

import unnamed.AppLog;
import unnamed.StoreDatabase;

public class StoreLoggerApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Major, minor and patch numbers, all zero until onCreate parses them.
     */
    public static int[] AppVersion = {0, 0, 0};

    /**
     * Static count of started but not yet stopped activities, shared by the two lifecycle
     * callbacks below.
     */
    public static int activityCount;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        try {
            // Crash reports carry only the app version name, Android version and stack trace, and
            // the user is asked through a dialog before a report is sent.
            ACRAConfiguration acraConfig = new ConfigurationBuilder(this)
                .setCustomReportContent(
                    ReportField.APP_VERSION_NAME,
                    ReportField.ANDROID_VERSION,
                    ReportField.STACK_TRACE)
                .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                .setResDialogText(R.string.acra_dialog_text)
                .setResDialogTitle(R.string.acra_dialog_title)
                .setResDialogTheme(R.style.AppTheme_Dialog)
                .setFormUri("https://tools.example/api/v/1/android/13/crash.json?name=com.example")
                .build();
            // attachBaseContext runs before onCreate, so crash reporting is already active for the
            // rest of startup.
            ACRA.init(this, acraConfig);
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A count of zero before the increment means no activity was visible, so this start brings
        // the app to the foreground.
        if (activityCount == 0) {
            unnamed.AppLog.log("App to fg");
            // app to foreground
        }
        activityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing first means reaching zero marks the last visible activity stopping.
        activityCount--;
        if (activityCount == 0) {
            unnamed.AppLog.log("App to bg");
            // app to background
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = getString(R.string.channel_name);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel_system = new NotificationChannel("general", channel_name, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel_system);
            }
        }

        try {
            // "1.3.8".substring(0, 5) is the whole string, so the split gives ["1", "3", "8"] and
            // the three blocks set AppVersion to {1, 3, 8}. A parse failure leaves that slot at
            // zero.
            String[] items = "1.3.8".substring(0, 5).split("\\.");
            AppVersion[0] = items.length > 0 ? Integer.parseInt(items[0]) : 0;
        } catch (Exception e) { }
        try {
            String[] items = "1.3.8".substring(0, 5).split("\\.");
            AppVersion[1] = items.length > 1 ? Integer.parseInt(items[1]) : 0;
        } catch (Exception e) { }
        try {
            String[] items = "1.3.8".substring(0, 5).split("\\.");
            AppVersion[2] = items.length > 2 ? Integer.parseInt(items[2]) : 0;
        } catch (Exception e) { }

        // Registering here means activityCount tracks every activity started after application
        // startup.
        registerActivityLifecycleCallbacks(this);

        // The Logs and temp folders are created under internal storage if they are missing.
        File dir = new File(getFilesDir(), "Logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File temp = new File(getFilesDir(), "temp");
        if (!temp.exists()) {
            temp.mkdirs();
        }

        SimpleDateFormat fileDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The time format and log file are set before the first AppLog.log call below.
        AppLog.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault());
        try {
            AppLog.logDir = new File(getFilesDir(), "Logs");
            if (!AppLog.logDir.exists()) {
                AppLog.logDir.mkdir();
            }
            // One log file per day, named log_<yyyy-MM-dd>.log in the device's default locale.
            AppLog.logFile = new File(AppLog.logDir, "log_" + fileDate.format(new Date()) + ".log");

            String sysdata = "[DEVICE_INFO] " + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ", "
                + Build.DEVICE + ", " + Build.MODEL + ", " + Build.PRODUCT;
            AppLog.log(sysdata);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // закрываем все не законченные записи
        StoreDatabase sqh = new StoreDatabase(this);
        // Current time in whole seconds, which the update below writes into timestampEnd.
        int time_end = (int) (System.currentTimeMillis() / 1000);
        SQLiteDatabase database = sqh.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("timestampEnd", time_end);
        // Only track rows whose timestampStart equals timestampEnd get the current time as their
        // end.
        database.update("track", value, "timestampStart == timestampEnd", null);
        sqh.close();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the registration made in onCreate.
        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
