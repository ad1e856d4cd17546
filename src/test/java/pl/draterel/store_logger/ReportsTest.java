/*
 * Drives the reports screens in Robolectric against the logger, tracks and samples that
 * ReportsFixture stores before each test. Tests start an activity from an Intent, then idle the
 * main looper so that work posted there lands, and check views, started intents, dialogs, toasts
 * or database rows. Because setUp runs AsyncTask work in place, a click followed by idle() is
 * enough for a result to show. The helpers at the end turn the report's detail rows into
 * label/value pairs, drive the date and time pickers, and count rows with SQL. The export tests
 * write real files under the app's files folder, and the PDF check needs the external pdftotext
 * program.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.draterel.store_logger.activities.GraphActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.MapsActivity;
import pl.draterel.store_logger.activities.ReportActivity;
import pl.draterel.store_logger.activities.ReportsActivity;
import pl.draterel.store_logger.activities.ReportsDetailActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;
import unnamed.ReportRangeDialog;
import unnamed.ChoiceDialogFragment;
import unnamed.DataSeries;
import unnamed.StoreDatabase;

/**
 * The reports list, the track details, a report for a period (range rules, statistics,
 * empty range) and its export to PDF and CSV.
 */
@RunWith(RobolectricTestRunner.class)
// The app class sets up crash reporting (ACRA), which needs the old support library.

public class ReportsTest {

    /**
     * Robolectric's application; each test gets fresh app storage, so the fixture's database
     * starts from nothing.
     */
    private Application app;
    /**
     * Holds the two tracks the fixture inserted; their generated ids are what the list, intent and
     * SQL checks compare against.
     */
    private ReportsFixture data;

    @Before
    public void setUp() {
        // Must come before the fixture, which writes shared preferences and the database through
        // this context.
        app = RuntimeEnvironment.getApplication();
        // Background work of the AsyncTasks runs in place; their results still go through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the executor override, so every later report load sees these rows at once.
        data = new ReportsFixture(app);
    }

    /**
     * Runs every task already posted to the main looper, including AsyncTask results, before the
     * next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsListShowsNewestFirstAndDeletesAFinishedTrack() {
        // setup() takes the activity through create, start and resume, so its views and menus
        // exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null view is enough here; the test only reads which activity the click started.
        main.onClickReports(null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportsActivity.class.getName(), open.getComponent().getClassName());

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class, open).setup().get();
        // The track list loads through an AsyncTask whose result is posted to the main looper, so
        // the adapter is filled only after this idle.
        idle();
        ListView list = reports.listView;
        assertEquals(2, list.getAdapter().getCount());
        // The in-progress track starts at T0 + 7200, later than the finished one at T0, so it
        // heads the list.
        assertEquals(data.inProgress.id, ((LBTrack) list.getAdapter().getItem(0)).id);
        assertEquals(data.finished.id, ((LBTrack) list.getAdapter().getItem(1)).id);

        View running = list.getAdapter().getView(0, null, list);
        assertEquals("WX5678 / T-02", ((TextView) running.findViewById(R.id.textViewReportName)).getText().toString());
        assertTrue(((TextView) running.findViewById(R.id.textViewReportDetail)).getText().toString()
                .endsWith(app.getString(R.string.in_progress).toLowerCase()));
        // INVISIBLE rather than GONE keeps the row's layout while hiding deletion for a running
        // track.
        assertEquals(View.INVISIBLE, running.findViewById(R.id.buttonRemoveReport).getVisibility());

        // A row opens the track's details.
        View done = list.getAdapter().getView(1, null, list);
        // The row view passed here is only for the click; the adapter position picks the track.
        list.performItemClick(done, 1, 0);
        Intent details = shadowOf(reports).getNextStartedActivity();
        assertEquals(ReportsDetailActivity.class.getName(), details.getComponent().getClassName());
        // The track crosses over as a Parcelable extra, so only its id is compared, not object
        // identity.
        assertEquals(data.finished.id, ((LBTrack) details.getParcelableExtra("track")).id);
        assertEquals("WX1234 / T-01", details.getStringExtra("name"));

        // The finished track is removed after the confirmation.
        View remove = done.findViewById(R.id.buttonRemoveReport);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // The click only builds the confirmation; idle() lets it show before getLatestDialog reads
        // it.
        remove.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reports_remove_track), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The adapter count drops in place, without reopening the activity.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(data.inProgress.id, ((LBTrack) list.getAdapter().getItem(0)).id);
        StoreDatabase db = new StoreDatabase(app);
        // The remaining checks query the database directly; the removal must take the track and
        // its trackDevice rows, and leave the other track's rows alone.
        assertEquals(0, count(db, "SELECT count(*) FROM track WHERE id = " + data.finished.id));
        assertEquals(0, count(db, "SELECT count(*) FROM trackDevice WHERE trackId = " + data.finished.id));
        assertEquals(1, count(db, "SELECT count(*) FROM trackDevice WHERE trackId = " + data.inProgress.id));
        db.close();
    }

    @Test
    public void trackDetailsListDevicesAndCreateAReportForARange() {
        // The finished track saved one device, so its details list has a single row.
        ReportsDetailActivity details = openDetails();
        ListView list = details.listView;
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(ReportsFixture.DEVICE_NAME, ((TextView) row.findViewById(R.id.textViewReportName)).getText().toString());

        // The row opens the chart, the menu the route map.
        list.performItemClick(row, 0, 0);
        Intent chart = shadowOf(details).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), chart.getComponent().getClassName());
        // The chart intent carries the logger's device id, 501 in the fixture.
        assertEquals(ReportsFixture.DEVICE_ID, chart.getIntExtra("deviceId", 0));
        // The menu click goes through the shadow, since the test has no real action bar to tap.
        shadowOf(details).clickMenuItem(R.id.action_track_map);
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());

        // "Create report" opens the range dialog for the track.
        row.findViewById(R.id.buttonCreateReport).performClick();
        idle();
        // The dialog fragment is looked up by its tag, not held from the click.
        ReportRangeDialog entry = (ReportRangeDialog) details.getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(entry);
        AlertDialog dialog = (AlertDialog) entry.getDialog();
        // The dialog's bounds are the finished track's timestampStart and timestampEnd: T0 and T0
        // + 3600.
        assertEquals(ReportsFixture.T0, entry.startTime);
        assertEquals(ReportsFixture.T0 + 3600, entry.endTime);

        // Nothing chosen yet: OK only asks to fill the data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refused OK, so the same instance is reused for the rest
        // of the steps.
        assertTrue(dialog.isShowing());

        Calendar start = at(ReportsFixture.T0);
        Calendar end = at(ReportsFixture.T0 + 600);
        // An hour before T0, used to prove a from-hour before the track is refused.
        Calendar before = at(ReportsFixture.T0 - 3600);

        // From-date.
        pickDate(dialog, R.id.buttonSetStartDate, start);
        // The date shows as year/month/day with Calendar's zero-based month shifted by one.
        assertEquals(String.format(Locale.getDefault(), "%04d/%02d/%02d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH)),
                text(dialog, R.id.etStartDate));
        assertTrue(dialog.findViewById(R.id.buttonSetEndDate).isEnabled());
        // The time step stays disabled until the from-hour is picked.
        assertFalse(dialog.findViewById(R.id.buttonSetStartTime).isEnabled());

        // A from-hour before the track is refused.
        if (before.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH)) {
            pickTime(dialog, R.id.buttonSetEndDate, before);
            // A refused pick leaves fromTimestamp at zero, its unset value.
            assertEquals(0, entry.fromTimestamp);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.date_should_be_after, "").trim()));
            assertFalse(dialog.findViewById(R.id.buttonSetStartTime).isEnabled());
        }
        // The buttonSetEndDate button takes the from-hour here; the field it fills is etEndDate.
        pickTime(dialog, R.id.buttonSetEndDate, start);
        assertEquals(String.format(Locale.getDefault(), "%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)), text(dialog, R.id.etEndDate));
        assertTrue(dialog.findViewById(R.id.buttonSetStartTime).isEnabled());

        // To-date, then a to-hour before the from time is refused.
        pickDate(dialog, R.id.buttonSetStartTime, end);
        assertTrue(dialog.findViewById(R.id.buttonSetEndTime).isEnabled());
        // One minute before T0, which is earlier than the from time just set.
        Calendar early = at(ReportsFixture.T0 - 60);
        if (early.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)) {
            pickTime(dialog, R.id.buttonSetEndTime, early);
            // toTimestamp stays zero after the refusal, just as fromTimestamp did above.
            assertEquals(0, entry.toTimestamp);
            assertEquals(app.getString(R.string.date_should_be_after_from), ShadowToast.getTextOfLatestToast());
        }
        // The range is complete now: T0 to T0 + 600.
        pickTime(dialog, R.id.buttonSetEndTime, end);

        // Picking an earlier step again drops the chosen to-hour, so OK asks for the range again:
        // the to-date, a from-hour past the track's end, a valid from-hour, the from-date.
        pickDate(dialog, R.id.buttonSetStartTime, end);
        assertAsksToFill(dialog);
        pickTime(dialog, R.id.buttonSetEndTime, end);
        // T0 + 3660 is one minute past the track's end at T0 + 3600, so this from-hour cannot be
        // used.
        pickTime(dialog, R.id.buttonSetEndDate, at(ReportsFixture.T0 + 3660));
        assertAsksToFill(dialog);
        // Each round rebuilds the chain in step order before going back to an earlier step, so
        // each assertAsksToFill checks a single reset.
        pickTime(dialog, R.id.buttonSetEndDate, start);
        pickDate(dialog, R.id.buttonSetStartTime, end);
        pickTime(dialog, R.id.buttonSetEndTime, end);
        pickTime(dialog, R.id.buttonSetEndDate, start);
        assertAsksToFill(dialog);
        pickDate(dialog, R.id.buttonSetStartTime, end);
        pickTime(dialog, R.id.buttonSetEndTime, end);
        pickDate(dialog, R.id.buttonSetStartDate, start);
        assertAsksToFill(dialog);
        pickTime(dialog, R.id.buttonSetEndDate, start);
        pickDate(dialog, R.id.buttonSetStartTime, end);
        pickTime(dialog, R.id.buttonSetEndTime, end);

        // With every step chosen, OK starts the report and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent report = shadowOf(details).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(ReportsFixture.DEVICE_NAME, report.getStringExtra("reportName"));
        assertEquals(ReportsFixture.DEVICE_ID, report.getIntExtra("deviceId", 0));
        // The start and end travel as int seconds, matching the range picked above: T0 and T0 +
        // 600.
        assertEquals(ReportsFixture.T0, report.getIntExtra("startTimestamp", 0));
        assertEquals(ReportsFixture.T0 + 600, report.getIntExtra("endTimestamp", 0));
        assertEquals(data.finished.id, ((LBTrack) report.getParcelableExtra("track")).id);
    }

    @Test
    public void rangeDialogSurvivesARotation() {
        // Same intent as openDetails, but this test needs the controller itself to recreate the
        // activity.
        Intent intent = new Intent(app, ReportsDetailActivity.class)
                .putExtra("track", data.finished).putExtra("name", "WX1234 / T-01");
        ActivityController<ReportsDetailActivity> controller = Robolectric.buildActivity(ReportsDetailActivity.class, intent).setup();
        idle();
        ListView list = controller.get().listView;
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonCreateReport).performClick();
        idle();

        // The system re-creates the dialog without its track id, so it finds no track row.
        controller.recreate();
        idle();
        // The fragment manager gives back the restored dialog under its old tag; the new activity
        // is read through controller.get().
        ReportRangeDialog entry = (ReportRangeDialog) controller.get().getFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(entry);
        assertTrue(entry.getDialog().isShowing());
    }

    @Test
    public void reportShowsTheStatisticsOfTheRange() {
        // The end T0 + 600 is inclusive, so all eleven samples (minutes 0 to 10) and the three
        // door samples at 30, 90 and 150 s fall inside.
        ReportActivity report = openReport(ReportsFixture.T0, ReportsFixture.T0 + 600);
        List<String[]> rows = rows(report);

        assertEquals("WX1234", value(rows, R.string.report_units));
        assertEquals("T-01", value(rows, R.string.report_serial));
        assertEquals("501", value(rows, R.string.report_device));
        assertEquals(ReportsFixture.DEVICE_NAME, value(rows, R.string.report_type));
        assertEquals(deg(2.0), value(rows, R.string.report_low));
        assertEquals(deg(8.0), value(rows, R.string.report_high));
        // Below 2.0 from the 2nd to the 3rd sample (60 s), at or above 8.0 from the 4th to the 6th (120 s).
        assertEquals("3min. 0sek.", value(rows, R.string.report_outside_time));
        assertEquals(deg(2.0), value(rows, R.string.report_lowest));
        assertEquals(deg(9.0), value(rows, R.string.report_highest));
        // avg 575/11 tenths, read as whole tenths
        assertEquals(deg(5.2), value(rows, R.string.report_linear_avg));
        // The expected value comes from the fixture's MKT formula on the same eleven samples,
        // formatted with deg() like the printed row.
        assertEquals(deg(ReportsFixture.mkt(ReportsFixture.TEMPERATURES) + 0.0001f), value(rows, R.string.report_average));
        // Door: the logger's door count and the summed open time (10 s + 25 s).
        assertEquals("3" + app.getString(R.string.report_times), value(rows, R.string.report_doors_opened));
        // The door samples hold 100, 0 and 250 tenths of a second: 350 tenths, 35 seconds.
        assertEquals("35sek.", value(rows, R.string.report_doors_open_time));
    }

    @Test
    public void anEmptyRangeShowsNoData() {
        // The last sample is at T0 + 600, so a range starting 100000 s later holds none.
        ReportActivity report = openReport(ReportsFixture.T0 + 100000, ReportsFixture.T0 + 100600);
        List<String[]> rows = rows(report);
        int t1 = -1;
        // Finds the index of the last row labelled T1; the no-data row is expected right after it.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i)[0].equals("T1")) t1 = i;
        assertEquals(app.getString(R.string.report_no_data), rows.get(t1 + 1)[0]);
        // value() returns null because no lowest-temperature row is built for an empty range.
        assertNull(value(rows, R.string.report_lowest));
    }

    @Test
    public void halfDegreeLimitsOfALiveReadingReachTheReport() {
        // The logger's live reading carries its limits; the service stores them with the device.
        LBData live = new LBData();
        // A live reading named like the fixture's device with id 501, so the service's stored
        // limits apply to the same device the report reads.
        live.title = "LB-523";
        live.name = ReportsFixture.DEVICE_NAME;
        live.deviceId = ReportsFixture.DEVICE_ID;
        live.mode = 2;
        live.minValues[0] = 2.5f;
        live.maxValues[0] = 7.5f;
        // The service's static settings field is filled before the service is built and fed the
        // reading.
        StoreDataService.settings = SettingManager.load(app);
        // create() builds the service without starting it; onDataReceive is called directly with
        // the reading.
        Robolectric.buildService(StoreDataService.class).create().get().onDataReceive(live);

        List<String[]> rows = rows(openReport(ReportsFixture.T0, ReportsFixture.T0 + 600));
        // The fixture stored whole-degree limits 2 and 8; the report now shows 2.5 and 7.5 from
        // the reading.
        assertEquals(deg(2.5), value(rows, R.string.report_low));
        assertEquals(deg(7.5), value(rows, R.string.report_high));
    }

    @Test
    public void aVersion4DatabaseIsUpgraded() {
        // The file as version 4 left it: no door limits or type name in report, no ipAddress or
        // inputConfigs in device, no gpsDistance in track, no gpsTrack.
        app.deleteDatabase("data.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data.sqlite"), null);
        String limits = "'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, "
                + "'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, "
                + "'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, ";
        old.execSQL("CREATE TABLE 'device' ('name' text PRIMARY KEY, 'deviceId' integer, 'deviceType' integer, " + limits
                + "'alarmDoor1' integer, 'alarmDoor2' integer, 'typeName' text, 'id' integer, 'removed' integer DEFAULT 0)");
        old.execSQL("CREATE TABLE 'report' ('name' text, 'input' integer, 'deviceId' integer, 'inputType' integer, 'inputPosition' integer, "
                + "'deviceType' integer, 'id' integer, 'tableName' text, " + limits + "'configId' integer DEFAULT 0, PRIMARY KEY (name, inputType, inputPosition))");
        old.execSQL("CREATE TABLE 'track' ('id' integer PRIMARY KEY AUTOINCREMENT, 'userCarId' text, 'userTrackId' text, 'timestampStart' integer, 'timestamp' integer, 'timestampEnd' integer)");
        old.execSQL("CREATE TABLE 'trackDevice' ('trackId' integer, 'deviceId' integer, 'name' text, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, "
                + "'humAlarmLow' integer, 'humAlarmHigh' integer, 'deviceType2' integer, PRIMARY KEY (trackId, deviceId))");
        // The version number is what StoreDatabase reads when it opens the file, so it decides
        // which upgrade steps run.
        old.setVersion(4);
        old.close();

        // The fixture's track rows fill gpsDistance, a column the version 4 track table lacks, so
        // they go through the upgraded schema.
        data = new ReportsFixture(app);
        StoreDatabase db = new StoreDatabase(app);
        assertNotNull(db.findDevice(ReportsFixture.DEVICE_ID));
        db.close();
        List<String[]> rows = rows(openReport(ReportsFixture.T0, ReportsFixture.T0 + 600));
        // The high limit 8.0 and the door count show that device and report data written after the
        // upgrade still reach the report.
        assertEquals(deg(8.0), value(rows, R.string.report_high));
        assertEquals("3" + app.getString(R.string.report_times), value(rows, R.string.report_doors_opened));
    }

    @Test
    public void exportWritesPdfAndCsvAndOffersThemByMailOrShare() throws Exception {
        ReportActivity report = openReport(ReportsFixture.T0, ReportsFixture.T0 + 600);

        // One mail app is installed.
        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822");
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        gmail.nonLocalizedLabel = "Gmail";
        // Adds the entry so that a query for this intent returns the fake mail app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, gmail);

        report.findViewById(R.id.pdf).performClick();
        idle();
        ChoiceDialogFragment choice = (ChoiceDialogFragment) report.getFragmentManager().findFragmentByTag("ChoiceDialog");
        assertNotNull(choice);
        // The choice dialog lists the resolved app's label.
        assertEquals("Gmail", choice.items[0]);
        // Calls the listener directly instead of clicking a list row.
        choice.listener.onSelectedItem(0);
        Intent sent = shadowOf(report).getNextStartedActivity();
        assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two streams: the PDF and the CSV.
        assertEquals(2, streams.size());
        // The files are offered through a content provider under this authority, not as file
        // paths.
        assertEquals("pl.draterel.trans_logger_b.provider", streams.get(0).getAuthority());

        File temp = new File(app.getFilesDir(), "temp");
        File pdf = null, csv = null;
        // The export writes into files/temp; the loop keeps the last file found for each
        // extension.
        for (File f : temp.listFiles()) {
            if (f.getName().endsWith(".pdf")) pdf = f;
            if (f.getName().endsWith(".csv")) csv = f;
        }
        assertNotNull(pdf);
        assertNotNull(csv);
        assertTrue(pdf.getName().startsWith("raport_WX1234_T-01_" + ReportsFixture.DEVICE_NAME + "_"));

        // CSV: Windows-1250, ';' separated, CRLF, decimal comma.
        String text = new String(Files.readAllBytes(csv.toPath()), Charset.forName("windows-1250"));
        assertTrue(text.startsWith(app.getString(R.string.report_units) + ";WX1234\r\n"));
        assertTrue(text.contains(app.getString(R.string.report_average) + ";"));
        assertTrue(text.contains(app.getString(R.string.report_unit) + ";" + app.getString(R.string.report_temperature) + ";" + app.getString(R.string.report_door) + "\r\n"));
        // The first temperature sample, 50 tenths, is written as 5,0, and its door column is -.
        assertTrue(text.contains(";5,0;-\r\n"));
        assertTrue(text.contains(";2,0;-\r\n"));
        // The first door sample, 100 tenths of a second, is written as 10 with no temperature.
        assertTrue(text.contains(";-;10\r\n"));

        // PDF: a reader gets the text back.
        String pdfText = pdfToText(pdf);
        // Prints the extracted text so a failing check can be read in the test output.
        System.out.println("pdftotext " + pdf.getName() + ":\n" + pdfText);
        // The assertion fails when pdftotext is missing or returns a non-zero exit code, since
        // pdfToText then returns null.
        assertNotNull("pdftotext (poppler-utils) reads the PDF", pdfText);
        assertTrue(pdfText, pdfText.contains("WX1234"));
        assertTrue(pdfText, pdfText.contains("Srednia kinetyczna (MKT)"));
        assertTrue(pdfText, pdfText.contains("Najnizsza temperatura"));
        assertTrue(pdfText, pdfText.contains(deg(9.0)));

        // Share: both files go to the chooser.
        report.findViewById(R.id.csv).performClick();
        idle();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void exportThatCannotWriteShowsTheFailure() throws Exception {
        ReportActivity report = openReport(ReportsFixture.T0, ReportsFixture.T0 + 600);
        // files/temp is gone and cannot be made again: a link to a missing folder holds its name.
        File temp = new File(app.getFilesDir(), "temp");
        // Files.delete needs files/temp to exist and be empty; opening the report leaves it that
        // way in this test.
        Files.delete(temp.toPath());
        // The link holds the name temp but points at a missing folder, so files can't be written
        // under it.
        Files.createSymbolicLink(temp.toPath(), new File(app.getFilesDir(), "missing").toPath());
        // The export runs on a worker thread, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Each task runs on a new thread and the caller joins it, so the work leaves the main
            // thread but ends before the click returns.
            Thread worker = new Thread(command);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Turns an interrupt into an unchecked failure, since the executor's
                // Runnable-based signature can't declare checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // Clears toasts left by earlier steps so that the count below covers only this export.
        ShadowToast.reset();
        report.findViewById(R.id.csv).performClick();
        // The results the worker posted to the main looper are delivered here, where they show
        // their toasts.
        idle();
        // The PDF and the CSV each report the failure.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.report_export_failed), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------

    private ReportsDetailActivity openDetails() {
        Intent intent = new Intent(app, ReportsDetailActivity.class)
                .putExtra("track", data.finished).putExtra("name", "WX1234 / T-01");
        // setup() runs the activity to resumed, and idle() lets the device list load before it is
        // read.
        ReportsDetailActivity details = Robolectric.buildActivity(ReportsDetailActivity.class, intent).setup().get();
        idle();
        return details;
    }

    private ReportActivity openReport(int from, int to) {
        Intent intent = new Intent(app, ReportActivity.class)
                .putExtra("reportName", ReportsFixture.DEVICE_NAME)
                .putExtra("deviceId", ReportsFixture.DEVICE_ID)
                .putExtra("track", data.finished)
                .putExtra("startTimestamp", from)
                .putExtra("endTimestamp", to);
        // Opens the report for the finished track over the given range; idle() waits for the
        // statistics to be filled in.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        idle();
        return report;
    }

    private static List<String[]> rows(ReportActivity report) {
        // Every child of details_layout must hold a label and a value TextView, otherwise the cast
        // or lookup fails.
        LinearLayout details = report.findViewById(R.id.details_layout);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            rows.add(new String[]{((TextView) row.findViewById(R.id.label)).getText().toString(),
                    ((TextView) row.findViewById(R.id.value)).getText().toString()});
        }
        return rows;
    }

    /**
     * Matches the resource's text against the labels and returns the first match's value, or null
     * if no row has that label.
     */
    private String value(List<String[]> rows, int label) {
        String name = app.getString(label);
        for (String[] row : rows) if (row[0].equals(name)) return row[1];
        return null;
    }

    /**
     * Uses the default locale so the decimal mark matches what the app prints, for example 5,2°C
     * or 5.2°C.
     */
    private static String deg(double value) {
        return String.format(Locale.getDefault(), "%.1f\u00B0C", value);
    }

    private static Calendar at(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // A long multiply: 1700000040 × 1000 exceeds the int range and would overflow if done in
        // int.
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** OK on an incomplete range only asks to fill the data; the dialog stays open. */
    private void assertAsksToFill(AlertDialog dialog) {
        // Resetting first makes sure the toast checked below comes from this click.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    private static void pickDate(Dialog dialog, int button, Calendar date) {
        ((Button) dialog.findViewById(button)).performClick();
        // The picker the button just opened is the newest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's listener react to the chosen value before the next step.
        idle();
    }

    private static void pickTime(Dialog dialog, int button, Calendar time) {
        ((Button) dialog.findViewById(button)).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour and minute are set; the date part comes from the earlier date step.
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int count(StoreDatabase db, String sql) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        // count(*) always returns exactly one row, so moveToFirst always lands on it.
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    /** pdftotext (poppler) output, or null when it fails. */
    private static String pdfToText(File pdf) throws Exception {
        try {
            // The -layout option keeps the text in its page layout; the trailing - sends the text
            // to standard output, and stderr is merged into it.
            Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getAbsolutePath(), "-").redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
            process.waitFor();
            // Reads all output before waitFor so the process can't block on a full pipe.
            return process.exitValue() == 0 ? out : null;
        } catch (java.io.IOException e) {
            // An IOException here means the program couldn't be started, for example when it isn't
            // installed.
            return null;
        }
    }
}
