/*
 * Robolectric tests that drive the devices screen the way a user reaches it. setUp stores three
 * LB-518 configs with ids 101 to 103, registers each with BleServer, sets module type 1 in the
 * settings preferences and empties the queue of started services. Each test opens the screen
 * through the main screen's button with open(), taps a row action, confirms the AlertDialog with
 * clickPositive, and then checks the database, the adapter and the StoreDataService intents popped
 * by nextServiceCommand. The static caches are cleared first because static fields can keep values
 * from an earlier test, and every controller goes into opened so tearDown can destroy it.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.draterel.store_logger.activities.DevicesActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import unnamed.BleServer;
import unnamed.DeviceConfig;
import unnamed.StoreDatabase;

/**
 * The devices screen lists the stored devices, deletes and restores them (behind the app
 * password when one is set), removes them from the list and adds LB-518 tags from a QR code.
 */
@RunWith(RobolectricTestRunner.class)

public class DevicesTest {

    /**
     * Robolectric application, used as the context for the database and preferences and to read
     * the queue of started services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The in-memory set of removed devices lives apart from the database;
        // aDeviceDeletedBeforeARestartStaysDeleted clears it again mid-test to act as a restart.
        StoreDatabase.removedDevices.clear();
        MainActivity.dataList.clear();
        // BLE mode: the list shows LB-518 tags.
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt("moduleType", 1).commit();
        StoreDatabase db = new StoreDatabase(app);
        // Ids 101, 102 and 103 end up at list positions 0, 1 and 2, which every row(activity, n)
        // call below relies on; listsTheStoredDevices checks that row 0 shows "SN: 101".
        for (int id = 101; id <= 103; id++) {
            DeviceConfig config = new DeviceConfig();
            config.deviceId = id;
            config.name = "Tag_" + id;
            config.typeName = "LB-518";
            db.saveDeviceConfig(config);
            // removeTakesTheDeviceOut expects the "bleDevices" count to be 2 once one of these
            // three registrations is dropped.
            BleServer.registerDevice(app, id);
        }
        db.close();
        // Discards any service starts queued so far, so nextServiceCommand only sees the commands
        // a test triggers.
        drainServices();
    }

    /**
     * Each getNextStartedService call pops one queued intent and returns null once the queue is
     * empty, so the empty loop body is enough to drain it.
     */
    private void drainServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * Every controller built by open(), main screen and devices screen alike, in the order they
     * were built.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Closes the screens, so their receivers do not outlive the test.
        for (ActivityController<?> controller : opened) {
            // Runs the rest of the lifecycle from resumed down to destroyed for each screen that
            // setup() brought up.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the devices screen from the main screen's button, as the user does. */
    private DevicesActivity open() {
        // setup() takes the main screen through create, start and resume until it is visible.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(mainController);
        MainActivity main = mainController.get();
        // The click handler is passed null for the view, so it must not use its argument.
        main.onClickDevices(null);
        // Robolectric records the started intent instead of launching the screen, so the devices
        // screen is built from this intent below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
        // Opening the main screen may queue service starts; they are dropped here so they are not
        // read as device commands.
        drainServices();
        ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class, next).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Builds a fresh row with no view to recycle and a throwaway parent; the view is never
     * attached to the list, so clicks on it go straight to the listeners the adapter set.
     */
    private View row(DevicesActivity activity, int position) {
        ListAdapter adapter = activity.deviceList.getAdapter();
        return adapter.getView(position, null, new FrameLayout(activity));
    }

    private DeviceConfig item(DevicesActivity activity, int position) {
        return (DeviceConfig) activity.deviceList.getAdapter().getItem(position);
    }

    /**
     * The first idle lets a posted dialog appear, and the test fails if none is shown; the second
     * runs whatever the click posted, such as the list reload.
     */
    private void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest queued service start and requires it to target StoreDataService; callers
     * read its "command" and "deviceId" extras.
     */
    private Intent nextServiceCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(StoreDataService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsTheStoredDevices() {
        DevicesActivity activity = open();
        assertEquals(3, activity.deviceList.getAdapter().getCount());
        View row = row(activity, 0);
        String text = ((TextView) row.findViewById(R.id.device_item_text)).getText().toString();
        assertTrue(text, text.contains("SN: 101"));
        assertEquals("LB-518", ((TextView) row.findViewById(R.id.device_item_description)).getText().toString());
        assertEquals(app.getString(R.string.delete), ((TextView) row.findViewById(R.id.device_item_action)).getText().toString());
        // The QR entry button is shown on the devices screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodeButton).getVisibility());
    }

    @Test
    public void deleteAndRestoreReachTheServiceAndTheList() {
        DevicesActivity activity = open();
        // Row 1 is device 102; before any delete its action reads "delete".
        row(activity, 1).findViewById(R.id.device_item_action).performClick();
        clickPositive();

        StoreDatabase db = new StoreDatabase(app);
        // A delete only flags the stored config; the row is kept.
        assertTrue(db.findDevice(102).removed);
        db.close();
        Intent delete = nextServiceCommand();
        assertEquals("delete", delete.getStringExtra("command"));
        assertEquals(102, delete.getIntExtra("deviceId", 0));
        // The list reloads: the device is still listed, marked and offering restore.
        assertEquals(3, activity.deviceList.getAdapter().getCount());
        assertTrue(item(activity, 1).removed);
        View row = row(activity, 1);
        assertTrue(((TextView) row.findViewById(R.id.device_item_text)).getText().toString()
                .contains(app.getString(R.string.screens_device_removed)));
        assertEquals(app.getString(R.string.restore), ((TextView) row.findViewById(R.id.device_item_action)).getText().toString());

        // The row was rebuilt after the reload, so the same action view now restores the device.
        row.findViewById(R.id.device_item_action).performClick();
        clickPositive();
        db = new StoreDatabase(app);
        assertFalse(db.findDevice(102).removed);
        db.close();
        Intent restore = nextServiceCommand();
        assertEquals("restore", restore.getStringExtra("command"));
        assertEquals(102, restore.getIntExtra("deviceId", 0));
        assertFalse(item(activity, 1).removed);
    }

    @Test
    public void aDeviceDeletedBeforeARestartStaysDeleted() {
        DevicesActivity activity = open();
        // Row 2 (device 103) is deleted first, then row 0 (device 101) after the cache is emptied;
        // both must still read as removed from the database afterwards.
        row(activity, 2).findViewById(R.id.device_item_action).performClick();
        clickPositive();
        // A restart empties the cache; then another device, with a lower number, is deleted.
        StoreDatabase.removedDevices.clear();
        row(activity, 0).findViewById(R.id.device_item_action).performClick();
        clickPositive();

        StoreDatabase db = new StoreDatabase(app);
        assertTrue(db.isDeviceRemoved(101));
        assertTrue(db.isDeviceRemoved(103));
        db.close();
    }

    @Test
    public void wrongPasswordStopsADelete() {
        // Once a password is stored, the delete action asks for it before the confirmation dialog.
        app.getSharedPreferences("password_store", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
        DevicesActivity activity = open();
        row(activity, 0).findViewById(R.id.device_item_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.editTextInput)).setText("0000");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        // No confirmation opened, nothing deleted, nothing sent.
        assertTrue(ShadowDialog.getLatestDialog() == passwordDialog);
        StoreDatabase db = new StoreDatabase(app);
        assertFalse(db.findDevice(101).removed);
        db.close();
        // Null means the refused delete queued no service start.
        assertNull(shadowOf(app).getNextStartedService());

        // The right password leads on to the confirmation and the delete.
        row(activity, 0).findViewById(R.id.device_item_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.editTextInput)).setText("1234");
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // clickPositive idles first, so the confirmation opened by the correct password exists
        // when its positive button is pressed.
        clickPositive();
        assertEquals("delete", nextServiceCommand().getStringExtra("command"));
    }

    @Test
    public void removeTakesTheDeviceOut() {
        DevicesActivity activity = open();
        // device_active_action, unlike device_item_action, takes the device out entirely: row,
        // stored config and BLE registration; the service still receives a "delete" command for
        // it.
        row(activity, 2).findViewById(R.id.device_active_action).performClick();
        clickPositive();

        assertEquals(2, activity.deviceList.getAdapter().getCount());
        StoreDatabase db = new StoreDatabase(app);
        assertNull(db.findDevice(103));
        db.close();
        assertFalse(BleServer.isDeviceRegistered(app, 103));
        // Three registrations from setUp minus the one removed leaves 2.
        assertEquals(2, app.getSharedPreferences("bleDevices", Context.MODE_PRIVATE).getInt("count", 0));
        Intent intent = nextServiceCommand();
        assertEquals("delete", intent.getStringExtra("command"));
        assertEquals(103, intent.getIntExtra("deviceId", 0));
    }

    @Test
    public void qrCodeAddsATagAndABadOneIsRefused() {
        DevicesActivity activity = open();
        activity.findViewById(R.id.barcodeButton).performClick();
        // The scan is started for a result, and Robolectric records it instead of launching a
        // scanner.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals(0xC0DE, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        // Scanner-style extras; the numeric text "555" becomes the new tag's device id.
        Intent result = new Intent().putExtra("SCAN_RESULT", "555").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // receiveResult matches the recorded intent and delivers this result to the screen's
        // result handler.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        StoreDatabase db = new StoreDatabase(app);
        DeviceConfig added = db.findDevice(555);
        db.close();
        assertNotNull(added);
        assertEquals("LB-518", added.typeName);
        assertTrue(BleServer.isDeviceRegistered(app, 555));
        // Three devices from setUp plus the scanned one gives 4.
        assertEquals(4, activity.deviceList.getAdapter().getCount());

        activity.findViewById(R.id.barcodeButton).performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // Non-numeric content is refused with a toast and leaves the list at 4; the format extra
        // is left out here.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not-a-number"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.incorrect_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.deviceList.getAdapter().getCount());
    }
}
