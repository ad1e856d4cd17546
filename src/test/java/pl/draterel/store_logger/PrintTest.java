package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pl.draterel.store_logger.activities.ReportActivity;
import unnamed.DeviceCallback;
import unnamed.DeviceDialog;

/**
 * A report prints on the paired Bluetooth printer. Robolectric's BluetoothSocket shadow stands
 * in for the printer: the test reads the bytes that the app wrote to it and decodes the ESC/POS
 * commands and the CP852 text.
 */
@RunWith(RobolectricTestRunner.class)
// The app class sets up crash reporting (ACRA), which needs the old support library.

public class PrintTest {

    private static final String PRINTER_ADDRESS = "00:01:90:AB:CD:EF";

    private Application app;
    private ReportsFixture data;
    private BluetoothDevice printer;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Thread drain;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        data = new ReportsFixture(app);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
        shadowOf(printer).setName("DPP-250");
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x0680)));
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
    }

    @After
    public void tearDown() {
        if (drain != null) drain.interrupt();
    }

    private void pairPrinter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(printer)));
        app.getSharedPreferences("printer", Context.MODE_PRIVATE).edit()
                .putString("name", "DPP-250").putString("address", PRINTER_ADDRESS).commit();
    }

    private ReportActivity openReport() {
        Intent intent = new Intent(app, ReportActivity.class)
                .putExtra("reportName", ReportsFixture.DEVICE_NAME)
                .putExtra("deviceId", ReportsFixture.DEVICE_ID)
                .putExtra("track", data.finished)
                .putExtra("startTimestamp", ReportsFixture.T0)
                .putExtra("endTimestamp", ReportsFixture.T0 + 600);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        idle();
        return report;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The printer's socket (the shadow hands out one instance), read on a thread as the printer would. */
    private ShadowBluetoothSocket printerSocket() throws Exception {
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(DeviceCallback.SERIAL_PORT_UUID);
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        final InputStream sink = shadow.getOutputStreamSink();
        drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int n = sink.read(buffer);
                    if (n < 0) break;
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        drain.start();
        return shadow;
    }

    private DeviceDialog printAndChoosePrinter(ReportActivity report) {
        report.findViewById(R.id.print).performClick();
        idle();
        DeviceDialog dialog = (DeviceDialog) report.getFragmentManager().findFragmentByTag("DevicesDialog");
        assertNotNull(dialog);
        return dialog;
    }

    private static void choose(DeviceDialog dialog, int position) {
        ListView list = dialog.listView;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Runs the main looper until the condition holds (the connection runs on its own thread). */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    private byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }

    @Test
    public void reportPrintsOnThePairedPrinter() throws Exception {
        pairPrinter();
        ReportActivity report = openReport();
        printerSocket();

        DeviceDialog dialog = printAndChoosePrinter(report);
        assertEquals(1, dialog.items.size());
        assertEquals(PRINTER_ADDRESS, dialog.items.get(0).address);
        choose(dialog, 0);

        // The end of the print: paper feed ESC J 110, then 1024 zero bytes.
        assertTrue(waitFor(() -> printed().length > 1024 + 3 && endsWithFeed(printed())));
        assertTrue(report.printing);
        byte[] bytes = printed();

        // Printer init and code table 4 (CP852) come first.
        assertArrayEquals(new byte[]{27, 64, 27, 50, 27, 73, 0, 27, 33, 0, 29, 76, 0, 0, 27, 116, 4}, Arrays.copyOf(bytes, 17));
        String text = new String(bytes, 17, bytes.length - 17 - 3 - 1024, "CP852");
        // {center}{h}TITLE: ESC a 1, ESC ! 0x10.
        assertTrue(text.contains("\u001ba\u0001\u001b!\u0010RAPORT\n\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_device) + ":") + "501\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_type) + ":") + ReportsFixture.DEVICE_NAME + "\n"));
        assertTrue(text, text.contains("T1\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_lowest_short) + ":") + deg(2.0) + "\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_highest_short) + ":") + deg(9.0) + "\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_linear_avg_short) + ":") + deg(5.2) + "\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_outside_time_short) + ":") + "3min. 0sek.\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_doors_opened_short) + ":") + "3" + app.getString(R.string.report_times) + "\n"));
        assertTrue(text, text.contains(pad(app.getString(R.string.report_doors_open_time) + ":") + "35sek.\n"));
        // Legend and footer, Polish letters in CP852.
        assertTrue(text, text.contains("GN - g\u00f3rny\n"));
        assertTrue(text, text.contains("RH - wilgotno\u015b\u0107\n"));
        assertTrue(text, text.contains(app.getString(R.string.report_printed_at) + ":\n"));
        assertTrue(text, text.contains(app.getString(R.string.report_supervisor)));
        assertTrue(text, text.contains("<<< " + app.getString(R.string.app_version) + " >>>\n"));
        assertTrue(text, text.contains("<<< " + app.getString(R.string.app_name) + " >>>\n"));

        // The printer is remembered, and a second print goes over the open connection.
        assertEquals(PRINTER_ADDRESS, app.getSharedPreferences("printer", Context.MODE_PRIVATE).getString("address", null));
        int first = bytes.length;
        report.findViewById(R.id.print).performClick();
        assertTrue(waitFor(() -> printed().length >= 2 * first));
    }

    @Test
    public void aFailedConnectionShowsTheError() throws Exception {
        pairPrinter();
        ReportActivity report = openReport();
        // The printer does not answer: its socket refuses the connection.
        printerSocket();
        printer.createRfcommSocketToServiceRecord(DeviceCallback.SERIAL_PORT_UUID).close();

        DeviceDialog dialog = printAndChoosePrinter(report);
        choose(dialog, 0);
        String error = app.getString(R.string.snackbar_error);
        assertTrue(waitFor(() -> hasText(report.getWindow().getDecorView(), error)));
        assertFalse(report.printing);
        assertEquals(0, printed().length);
    }

    @Test
    public void withoutAPairedPrinterTheListStaysEmpty() {
        ReportActivity report = openReport();
        DeviceDialog dialog = printAndChoosePrinter(report);
        assertEquals(0, dialog.items.size());
        assertEquals(0, dialog.listView.getAdapter().getCount());
    }

    @Test
    public void discoveryListsAPrinterWhoseClassIsUnknown() {
        ReportActivity report = openReport();
        DeviceDialog dialog = printAndChoosePrinter(report);
        // Discovery may report a device without its class: the name decides.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:01:90:00:00:02");
        shadowOf(found).setName("DPP-250");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals(1, dialog.items.size());
        assertEquals("00:01:90:00:00:02", dialog.items.get(0).address);
    }

    // ---------------------------------------------------------------------------------------------

    private static boolean endsWithFeed(byte[] bytes) {
        int at = bytes.length - 1024 - 3;
        if (at < 0 || bytes[at] != 27 || bytes[at + 1] != 74 || bytes[at + 2] != 110) return false;
        for (int i = at + 3; i < bytes.length; i++) if (bytes[i] != 0) return false;
        return true;
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    private static String pad(String label) {
        StringBuilder sb = new StringBuilder(label);
        while (sb.length() < 20) sb.append(' ');
        return sb.toString();
    }

    private static String deg(double value) {
        return String.format(java.util.Locale.getDefault(), "%.1f\u00B0C", value);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
