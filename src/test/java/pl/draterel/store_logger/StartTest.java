/*
 * Checks the application's start-up side effects and the start screen's dialogs under Robolectric.
 * The first test inspects what the application object created at boot: folders, the day's log, the
 * notification channel and the database. It then plants one open and one finished track and calls
 * onCreate again, to show that only the open track is closed. The other two tests build
 * StartActivity under different package-manager setups. With default features, a BLE warning is
 * shown and the protected-apps hint is skipped for good. With the protected-apps activity present
 * and BLE declared, the hint dialog appears with a checkbox that writes the skip flag.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.draterel.store_logger.activities.StartActivity;
import unnamed.AppLog;
import unnamed.DeviceUtils;
import unnamed.StoreDatabase;

/**
 * The start: the app boots through StoreLoggerApplication, which creates its folders, the day's
 * log, the "general" channel and data.sqlite (v9) and closes tracks left open; StartActivity shows
 * the version and, when the Huawei protected-apps screen resolves, the protected-apps hint.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Component of the protected-apps screen, which the last test registers with the shadow
     * package manager so the start screen finds it resolvable.
     */
    private static final String HUAWEI_PACKAGE = "com.huawei.systemmanager";
    private static final String HUAWEI_ACTIVITY = "com.huawei.systemmanager.optimize.process.ProtectActivity";

    @Test
    public void appBootsCreatesDatabaseAndClosesOpenTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's Application class before each test, so the boot work
        // has already run here.
        assertTrue(app instanceof StoreLoggerApplication);

        // Folders and the day's log file with the device line.
        assertTrue(new File(app.getFilesDir(), "Logs").isDirectory());
        assertTrue(new File(app.getFilesDir(), "temp").isDirectory());
        assertNotNull(AppLog.logFile);
        assertEquals(new File(app.getFilesDir(), "Logs"), AppLog.logFile.getParentFile());
        // One log file per day, named log_ followed by a yyyy-MM-dd date.
        assertTrue(AppLog.logFile.getName().matches("log_\\d{4}-\\d{2}-\\d{2}\\.log"));
        String log = new String(Files.readAllBytes(AppLog.logFile.toPath()), StandardCharsets.UTF_8);
        // The file must begin with a timestamped DEVICE_INFO entry; (?s) lets .* cross newlines,
        // so any later lines are allowed.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}    \\[DEVICE_INFO\\] .*"));

        // The notification channel.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("general"));

        // data.sqlite at version 9 with its tables.
        assertTrue(app.getDatabasePath("data.sqlite").exists());
        StoreDatabase db = new StoreDatabase(app);
        SQLiteDatabase sql = db.getWritableDatabase();
        assertEquals(9, sql.getVersion());
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table; the set must contain the five named below, and other
        // tables are tolerated.
        Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        for (String t : new String[]{"device", "report", "track", "trackDevice", "gpsTrack"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }

        // One track left open (start == end) and one finished; a new start closes only the open one.
        ContentValues open = new ContentValues();
        // A track counts as open when timestampEnd equals timestampStart, the rule countOpen also
        // queries. Here both are 1000, while the last timestamp is 1500.
        open.put("userCarId", "car");
        open.put("userTrackId", "trip");
        open.put("timestampStart", 1000);
        open.put("timestamp", 1500);
        open.put("timestampEnd", 1000);
        open.put("gpsDistance", 0);
        long openId = sql.insert("track", null, open);
        // A copy of the open row with end 2000, so it is finished and must keep that end.
        ContentValues done = new ContentValues(open);
        done.put("timestampEnd", 2000);
        long doneId = sql.insert("track", null, done);
        db.close();

        // Boot time in whole seconds, taken before onCreate runs. The closed track's new end must
        // be at least this value, so ends are stored in seconds.
        int before = (int) (System.currentTimeMillis() / 1000);
        ((StoreLoggerApplication) app).onCreate();

        sql = new StoreDatabase(app).getReadableDatabase();
        // The open track gets a fresh end, the finished one keeps 2000, and afterwards no row has
        // its start equal to its end.
        assertTrue(endOf(sql, openId) >= before);
        assertEquals(2000, endOf(sql, doneId));
        assertEquals(0, countOpen(sql));
        sql.close();
    }

    @Test
    public void startScreenShowsVersion() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView version = activity.findViewById(2131296999);
        assertNotNull(version);
        String text = version.getText().toString();
        assertEquals("1.3.8", DeviceUtils.getAppVersionName(activity));
        assertTrue(text, text.matches("1\\.3\\.8 \\(2021-04-\\d{2} \\d{2}:\\d{2}\\)"));
        // The six buttons of the layout carry the screen's onClick handlers.
        assertTrue(countClickable(activity.getWindow().getDecorView()) >= 6);
        // Robolectric reports no BLE: the warning dialog is shown.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        TextView warningText = warning.findViewById(android.R.id.message);
        assertEquals(activity.getString(2131820682), warningText.getText().toString());
        // No Huawei screen here: the hint is skipped and never asked again.
        assertTrue(activity.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));
    }

    @Test
    public void startScreenShowsProtectedAppsHintWhenHuaweiScreenResolves() {
        Application app = RuntimeEnvironment.getApplication();
        // addActivityIfNotPresent makes this component resolvable, which is the condition under
        // which the start screen shows the hint.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(HUAWEI_PACKAGE, HUAWEI_ACTIVITY));
        // With BLE present no warning dialog comes before the hint.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        // Matched on a phrase of the Polish message text.
        assertTrue(message.getText().toString(), message.getText().toString().contains("aplikacji chronionych"));
        CheckBox skip = findCheckBox(dialog.getWindow().getDecorView());
        assertNotNull(skip);
        assertEquals(activity.getString(2131820959), skip.getText().toString());

        // Shown until the user ticks the box, which records the skip flag.
        assertFalse(activity.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));
        // setChecked fires the checkbox listener right away, and the listener writes the flag to
        // the ProtectedApps preferences.
        skip.setChecked(true);
        assertTrue(activity.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));
    }

    /**
     * Reads one track's timestampEnd by row id; the moveToFirst assertion fails the test if the
     * row is missing.
     */
    private static int endOf(SQLiteDatabase sql, long id) {
        Cursor c = sql.rawQuery("SELECT timestampEnd FROM track WHERE id = ?", new String[]{String.valueOf(id)});
        assertTrue(c.moveToFirst());
        int end = c.getInt(0);
        c.close();
        return end;
    }

    /**
     * Counts the rows whose start equals their end, that is, tracks still open.
     */
    private static int countOpen(SQLiteDatabase sql) {
        Cursor c = sql.rawQuery("SELECT count(*) FROM track WHERE timestampStart == timestampEnd", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Counts every view in the tree that has a click listener, the root included; the start test
     * needs at least six.
     */
    private static int countClickable(View view) {
        int n = view.hasOnClickListeners() ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                n += countClickable(group.getChildAt(i));
            }
        }
        return n;
    }

    /**
     * Depth-first search for the first CheckBox in the dialog window; returns null when there is
     * none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = findCheckBox(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
