/*
 * Drives SettingsActivity under Robolectric against a local GreenMail SMTP server. It checks how
 * edits are flagged, validated and saved, how the Wi-Fi scan dialog fills the SSID field, how the
 * test e-mail is sent, and how the lock password is stored. Every test starts from the preferences
 * written in setUp, which point the e-mail settings at the GreenMail port, and from a null
 * MainActivity.currentStatus, which tests set to a Status to stand for a connected logger. The
 * helpers open the screen, drain the main looper and walk the save-on-leave dialog, so each UI
 * step is followed by idle() before its result is asserted.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.SettingsActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.Status;
import unnamed.DeviceDialog;

/**
 * The settings screen (edit and save, validation, Wi-Fi scan pick, test e-mail to
 * GreenMail on 127.0.0.1, password lock).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric's application, used by prefs() and by the assertions on saved settings and
     * started services.
     */
    private Application app;
    /**
     * A fresh SMTP server for each test, started in setUp and stopped in tearDown.
     */
    private GreenMail greenMail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // dynamicPort picks a free port instead of the fixed test port, and that port is written
        // into emailPort below so the activity's sender reaches this server.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // The login matches emailUser and emailPassword stored below, so SMTP authentication
        // during the test send can succeed.
        greenMail.setUser("logger@localhost", "logger@localhost", "secret");
        // commit writes synchronously, so the values are in place before open() builds the
        // activity. moduleType 1 is the baseline that badPortIsRefused expects to survive a
        // refused save, and no ssid or gateway is stored, so load returns empty strings for them.
        prefs().edit()
                .putString("name", "Magazyn")
                .putInt("moduleType", 1)
                .putString("emailServer", "127.0.0.1")
                .putString("emailPort", String.valueOf(greenMail.getSmtp().getPort()))
                .putString("emailSecurity", "0")
                .putString("emailUser", "logger@localhost")
                .putString("emailPassword", "secret")
                .commit();
        // currentStatus is static and shared by all tests, so resetting it here and in tearDown
        // stops an online Status from one test from locking cards in the next.
        MainActivity.currentStatus = null;
    }

    @After
    public void tearDown() {
        greenMail.stop();
        MainActivity.currentStatus = null;
    }

    /**
     * Opens the same preference file that SettingManager reads, asking SettingManager for the file
     * name instead of hard-coding it.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(SettingManager.getPreferencesName(), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Runs every task queued on the paused main looper; dialogs, toasts and broadcast handling
     * posted by the activity only appear after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start, resume and visible, and the following
        // idle flushes anything the activity posted during those steps.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Leaves the screen and answers "yes" to "save changes?". */
    private static void saveAndLeave(SettingsActivity activity) {
        // The return value is dropped; the call runs the same pending-edit check the tests assert
        // on elsewhere, before leaving.
        activity.hasUnsavedChanges();
        // finish() does not close the screen at once: after idling, the tests expect a
        // save-changes AlertDialog to be the latest dialog.
        activity.finish();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive means save. When validation fails, the activity shows a toast or a field error
        // instead, and isFinishing() stays false, which the validation tests assert.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills a Wi-Fi setup that passes every rule the validation tests check; each of those tests
     * then breaks exactly one field. Position 0 of the module spinner is saved as moduleType 0.
     */
    private static void fillWifi(SettingsActivity activity) {
        activity.moduleTypeSpinner.setSelection(0);
        activity.ssidEdit.setText("Magazyn-AP");
        activity.passwordEdit.setText("haslo1234");
        activity.ipEdit.setText("192.168.4.10");
        activity.gatewayEdit.setText("192.168.4.1");
        activity.portEdit.setText("2000");
    }

    // ---- edit and save ----

    @Test
    public void changesAreSavedAndTheNameGoesToTheService() {
        SettingsActivity activity = open();
        View bar = activity.findViewById(R.id.unsaved_changes_bar);
        // A freshly opened screen matches the stored preferences, so nothing is pending and the
        // bar is hidden.
        assertFalse(activity.hasUnsavedChanges());
        assertEquals(View.GONE, bar.getVisibility());

        activity.nameEdit.setText("Chłodnia 2");
        fillWifi(activity);
        // Spinner position 2 is saved as clearValue 14 below; the mapping from position to value
        // is done by the activity.
        activity.clearTypeSpinner.setSelection(2);
        activity.lbxIpEdit.setText("127.0.0.1");
        activity.lbxPortEdit.setText("19522");
        activity.emailSecuritySpinner.setSelection(1);
        assertTrue(activity.hasUnsavedChanges());
        assertEquals(View.VISIBLE, bar.getVisibility());

        saveAndLeave(activity);

        // Saving finishes the activity, and the stored values are then read back through
        // SettingManager.load instead of the raw preferences.
        assertTrue(activity.isFinishing());
        SettingManager saved = SettingManager.load(app);
        assertEquals("Chłodnia 2", saved.name);
        assertEquals(0, saved.moduleType);
        assertEquals("Magazyn-AP", saved.ssid);
        assertEquals("192.168.4.1", saved.gateway);
        assertEquals(14, saved.clearValue);
        assertEquals("127.0.0.1", saved.lbxIp);
        assertEquals("1", saved.emailSecurity);
        // Besides saving, the activity starts a service with command "name" and the new name as
        // extras; getNextStartedService returns the earliest such intent Robolectric recorded.
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        assertEquals("name", command.getStringExtra("command"));
        assertEquals("Chłodnia 2", command.getStringExtra("name"));
    }

    @Test
    public void leavingWithoutSavingKeepsTheStoredSettings() {
        SettingsActivity activity = open();
        activity.nameEdit.setText("Inna nazwa");
        activity.hasUnsavedChanges();
        activity.finish();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative discards: the activity still finishes, but the stored name stays at the setUp
        // value.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("Magazyn", SettingManager.load(app).name);
    }

    @Test
    public void moduleTypeChangeClearsTheStatus() {
        // Starts from a stored Wi-Fi setup (moduleType 0 with network fields), so the switch to 1
        // has something to clear.
        prefs().edit().putInt("moduleType", 0).putString("ssid", "Stara-sieć").putString("password", "haslo1234")
                .putString("gateway", "192.168.4.1").commit();
        SettingsActivity activity = open();
        Status status = new Status();
        // Any non-null status must be reset to null when the saved module type changes.
        MainActivity.currentStatus = status;
        activity.moduleTypeSpinner.setSelection(1);
        saveAndLeave(activity);
        assertNull(MainActivity.currentStatus);
        SettingManager saved = SettingManager.load(app);
        assertEquals(1, saved.moduleType);
        // Switching to BLE drops the logger's Wi-Fi network.
        assertEquals("", saved.ssid);
        assertEquals("", saved.gateway);
    }

    @Test
    public void onlineLoggerDimsTheCardsThatMustNotChange() {
        Status status = new Status();
        status.online = true;
        MainActivity.currentStatus = status;
        prefs().edit().putInt("moduleType", 0).commit();
        SettingsActivity activity = open();
        // Each locked card is drawn at 0.7 alpha and its inputs are disabled, while the name field
        // stays editable.
        for (int card : new int[]{R.id.card_wifi, R.id.card_ip, R.id.card_lbx, R.id.card_email}) {
            assertEquals(0.7f, activity.findViewById(card).getAlpha(), 0.001f);
        }
        assertFalse(activity.emailServerEdit.isEnabled());
        assertFalse(activity.ssidEdit.isEnabled());
        assertTrue(activity.nameEdit.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locked_email).getVisibility());
    }

    @Test
    public void showEmailExtraScrollsToTheEmailCard() {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("showEmail", true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Advances the looper through two seconds of scheduled time, so a delayed scroll posted at
        // start also runs; idle() alone runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View scroll = activity.findViewById(R.id.settings_scroll);
        assertTrue(scroll.getScrollY() > 0);
    }

    // ---- validation rules ----

    @Test
    public void badPortIsRefused() {
        SettingsActivity activity = open();
        fillWifi(activity);
        // 70000 is above the largest TCP port, 65535.
        activity.portEdit.setText("70000");
        saveAndLeave(activity);
        // The refusal toast is formatted with 2000 and the field is reset to 2000. Because nothing
        // is saved, moduleType stays at the setUp value 1 even though fillWifi selected 0.
        assertEquals(app.getString(2131820793, 2000), ShadowToast.getTextOfLatestToast());
        assertEquals("2000", activity.portEdit.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(1, SettingManager.load(app).moduleType);
    }

    @Test
    public void badGatewayIsRefused() {
        SettingsActivity activity = open();
        fillWifi(activity);
        // Only three octets, and 300 is above 255.
        activity.gatewayEdit.setText("300.1.1");
        saveAndLeave(activity);
        assertEquals(app.getString(2131820790), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // setUp stored no gateway, and a refused save writes none, so load gives an empty string.
        assertEquals("", SettingManager.load(app).gateway);
    }

    @Test
    public void nameSsidPasswordAndLbxRules() {
        SettingsActivity activity = open();
        // An empty name is flagged on the field itself through setError, not by a toast.
        activity.nameEdit.setText("");
        saveAndLeave(activity);
        assertEquals(app.getString(2131820783), String.valueOf(activity.nameEdit.getError()));
        assertFalse(activity.isFinishing());

        activity.nameEdit.setText("Magazyn");
        fillWifi(activity);
        // A one-character SSID is refused with its own toast. The activity never finishes, so each
        // saveAndLeave reuses the same screen.
        activity.ssidEdit.setText("M");
        saveAndLeave(activity);
        assertEquals(app.getString(2131820794), ShadowToast.getTextOfLatestToast());

        activity.ssidEdit.setText("Magazyn-AP");
        // "krotkie" has seven characters, one fewer than the 8 passed into the expected message.
        activity.passwordEdit.setText("krotkie");
        saveAndLeave(activity);
        assertEquals(app.getString(2131820645, 8), ShadowToast.getTextOfLatestToast());

        activity.passwordEdit.setText("haslo1234");
        // The LBX address is checked once the name, SSID and password pass, and the screen stays
        // open through all four attempts.
        activity.lbxIpEdit.setText("nie jest adresem");
        saveAndLeave(activity);
        assertEquals(app.getString(2131820789), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    // ---- Wi-Fi scan ----

    @Test
    public void scannedNetworkIsPickedIntoTheSsidField() {
        // The scan runs only with location permissions granted and location_mode non-zero;
        // scanNeedsLocationOn covers mode 0.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = "Magazyn-AP";
        network.BSSID = "aa:bb:cc:dd:ee:ff";
        // The result is registered on the shadow WifiManager, and the dialog reads it only once
        // the broadcast below arrives.
        shadowOf(wifi).setScanResults(Collections.singletonList(network));

        SettingsActivity activity = open();
        activity.moduleTypeSpinner.setSelection(0);
        activity.findViewById(R.id.button_scan_wifi).performClick();
        idle();
        // Tapping scan opens the device dialog and keeps it in the activity's deviceDialog field.
        assertNotNull(activity.deviceDialog);

        // The list is filled when the scan-results broadcast is received, so the test sends it
        // directly.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        ListView list = activity.deviceDialog.listView;
        assertEquals(1, list.getAdapter().getCount());
        // Each row shows the BSSID in upper case followed by the SSID in brackets, so
        // aa:bb:cc:dd:ee:ff becomes AA:BB:CC:DD:EE:FF (Magazyn-AP). Picking the row copies only
        // the SSID into the field.
        assertEquals("AA:BB:CC:DD:EE:FF (Magazyn-AP)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Magazyn-AP", activity.ssidEdit.getText().toString());
    }

    @Test
    public void scanDialogSurvivesARotation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        controller.get().moduleTypeSpinner.setSelection(0);
        controller.get().findViewById(R.id.button_scan_wifi).performClick();
        idle();

        // recreate() destroys and rebuilds the activity as on a rotation. The dialog is a
        // framework fragment under the tag DevicesDialog, so it is looked up through the new
        // instance's fragment manager.
        controller.recreate();
        idle();
        DeviceDialog dialog = (DeviceDialog) controller.get().getFragmentManager().findFragmentByTag("DevicesDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void scanNeedsLocationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With location mode 0, no dialog opens despite the granted permissions, and a toast asks
        // for location to be turned on.
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 0);
        SettingsActivity activity = open();
        activity.findViewById(R.id.button_scan_wifi).performClick();
        idle();
        assertNull(activity.deviceDialog);
        assertEquals(app.getString(R.string.enable_gps_location_to_scan), ShadowToast.getTextOfLatestToast());
    }

    // ---- test e-mail ----

    @Test
    public void testMessageGoesOverSmtp() throws Exception {
        Status status = new Status();
        status.online = true;
        // The online status locks the e-mail card, but testMessageRules shows that an offline
        // logger is refused, so this test needs it.
        MainActivity.currentStatus = status;
        SettingsActivity activity = open();

        // Online locks the e-mail card; the send button below it stays usable.
        View send = findText(activity.getWindow().getDecorView(), app.getString(R.string.ui_settings_send_test));
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = ask.findViewById(R.id.editTextNameInput);
        address.setText("odbiorca@magazyn.pl");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A progress dialog shows while the message goes.
        android.app.Dialog progress = null;
        // All shown dialogs are scanned and the last ProgressDialog is kept, since the latest
        // dialog may already be another one.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.ProgressDialog) {
                progress = shown;
            }
        }
        assertNotNull(progress);

        // Delivery is asynchronous, so the test blocks for up to 20 s until GreenMail has received
        // one message.
        assertTrue(greenMail.waitForIncomingEmail(20000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("odbiorca@magazyn.pl", mail.getAllRecipients()[0].toString());
        assertEquals(app.getString(R.string.settings_test_email_subject), mail.getSubject());

        // The result replaces the progress dialog.
        String expected = app.getString(R.string.settings_test_email_sent, "odbiorca@magazyn.pl");
        // Polls every 100 ms and idles the looper each time, so the result posted back by the
        // sender runs. It stops when the latest dialog is an AlertDialog that is not a
        // ProgressDialog (ProgressDialog extends AlertDialog), or when 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog))) {
            Thread.sleep(100);
            idle();
        }
        // If the deadline passed first, this cast or the message check fails the test.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expected, shadowOf(result).getMessage().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void testMessageRules() {
        SettingsActivity activity = open();
        // Offline logger: refused with a message.
        activity.onClickSendTestMessage(null);
        idle();
        assertEquals(app.getString(2131820658), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A missing SMTP field: snackbar, no dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // reset() clears Robolectric's record of dialogs, so the null check below shows that no
        // new dialog opened.
        ShadowDialog.reset();
        activity.emailServerEdit.setText("");
        activity.onClickSendTestMessage(null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        // The snackbar is neither a dialog nor a toast, so its text is searched for in the
        // window's view tree.
        assertTrue(showsText(activity.getWindow().getDecorView(), app.getString(2131820635)));

        // A bad address is refused.
        activity.emailServerEdit.setText("127.0.0.1");
        Status status = new Status();
        status.online = true;
        MainActivity.currentStatus = status;
        activity.onClickSendTestMessage(null);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editTextNameInput)).setText("to nie adres");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An invalid address is refused with a toast, and nothing reaches the server within half a
        // second.
        assertEquals(app.getString(2131820776), ShadowToast.getTextOfLatestToast());
        assertFalse(greenMail.waitForIncomingEmail(500, 1));
    }

    /**
     * True when any TextView in the tree under view shows exactly text.
     */
    private static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals text.
     * contentEquals compares characters against the CharSequence, so styled text still matches.
     * Returns null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- password lock ----

    private static AlertDialog openLock(SettingsActivity activity) {
        // Feeds a bare menu item with the lock id straight to the handler and returns the dialog
        // it opens.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void passwordIsSetAndRemoved() {
        SettingsActivity activity = open();
        // The menu is created by hand so lockMenuItem is set before the icon assertions read it.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The password is kept in its own preference file, password_store, which the assertions
        // read directly.
        SharedPreferences store = app.getSharedPreferences("password_store", Context.MODE_PRIVATE);

        // Two entries that differ are refused.
        AlertDialog dialog = openLock(activity);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("1234");
        ((EditText) dialog.findViewById(R.id.password_confirm_edit)).setText("4321");
        // Entries that differ store nothing and show the mismatch toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(store.getString("password", null));
        assertEquals(app.getString(R.string.settings_password_mismatch), ShadowToast.getTextOfLatestToast());

        dialog = openLock(activity);
        // With no password stored, the neutral remove button is not visible.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("1234");
        ((EditText) dialog.findViewById(R.id.password_confirm_edit)).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1234", store.getString("password", null));
        // The menu icon follows: locked, then open after removal.
        assertEquals(2131230893, shadowOf(activity.lockMenuItem.getIcon()).getCreatedFromResId());

        // Change it.
        dialog = openLock(activity);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("5678");
        ((EditText) dialog.findViewById(R.id.password_confirm_edit)).setText("5678");
        // A new matching pair overwrites the stored value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5678", store.getString("password", null));

        // Remove it: the neutral button shows only while a password is stored.
        dialog = openLock(activity);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The neutral button deletes the stored entry and switches the menu icon to a different
        // drawable.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(store.getString("password", null));
        assertEquals(2131230929, shadowOf(activity.lockMenuItem.getIcon()).getCreatedFromResId());
    }
}
