/*
 * Robolectric tests that drive the status, start, help, help-list and contact screens and check
 * what the user would see or what gets started. StatusActivity's outcome depends on static fields
 * of MainActivity and on the "ipLBX" preference, so each test resets the statics first and writes
 * the preference before reading the screen. After any broadcast, click or recreate, the main
 * looper is idled so posted work has run before asserting. Started activities are read from the
 * shadow's queue one at a time, so each check takes the next intent in order.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.draterel.store_logger.activities.ContactActivity;
import pl.draterel.store_logger.activities.HelpActivity;
import pl.draterel.store_logger.activities.HelpListActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.StartActivity;
import pl.draterel.store_logger.activities.StatusActivity;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.Status;
import unnamed.BroadcastHub;

/**
 * The status screen in each state with the licence refused, the About, Privacy and
 * instruction pages reached from the start screen, and the feedback e-mail.
 */
@RunWith(RobolectricTestRunner.class)

public class StatusHelpTest {

    /**
     * Robolectric's application, used for preferences, string resources and the broadcast hub.
     */
    private Application app;

    @Before
    public void setUp() {
        // The MainActivity fields below are static, so values left by an earlier test in the same
        // run would otherwise steer updateStatus.
        app = RuntimeEnvironment.getApplication();
        MainActivity.currentStatus = null;
        MainActivity.lbxConnected = false;
        MainActivity.lbxTimestamp = 0;
        MainActivity.forceGpsIcon = false;
    }

    /**
     * Writes the logger address into the same preferences file the app reads through
     * SettingManager; commit, being synchronous, makes the value visible to an activity built
     * right after.
     */
    private void setLbx(String ip) {
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putString("ipLBX", ip).commit();
    }

    /**
     * The icon is compared by the resource id its drawable was inflated from, which the shadow
     * records, so two drawables that look alike still differ.
     */
    private void assertState(StatusActivity activity, String text, int icon) {
        assertEquals(text, activity.statusText.getText().toString());
        assertEquals(icon, shadowOf(activity.statusIcon.getDrawable()).getCreatedFromResId());
    }

    /**
     * The broadcast only queues the receiver on the main looper; without the idle the text would
     * not yet have changed.
     */
    private void refresh() {
        BroadcastHub.getInstance(app).sendBroadcast(new Intent("event-refresh-logs"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusShowsEachStateAndRefreshes() {
        setLbx("");
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        MainActivity.currentStatus = null;
        activity.updateStatus();
        assertState(activity, app.getString(R.string.text_no_server), R.drawable.circle_orange);

        // The screen refreshes on "event-refresh-logs".
        setLbx("192.168.1.10");
        // Blanking the text first means a non-empty text afterwards can only come from the refresh
        // receiver running updateStatus again.
        activity.statusText.setText("");
        refresh();
        assertTrue(activity.statusText.getText().length() > 0);

        // Each state (set just before the screen reads it, so that no other test's leftovers
        // interfere).
        MainActivity.currentStatus = null;
        MainActivity.lbxConnected = false;
        MainActivity.forceGpsIcon = false;
        activity.updateStatus();
        // With no status, no connection and no forced GPS icon, the offline text is formatted with
        // the "never" string as its argument and the icon is red.
        assertState(activity, app.getString(R.string.text_offline2, app.getString(R.string.text_never)), R.drawable.circle_red);

        MainActivity.lbxConnected = true;
        activity.updateStatus();
        assertState(activity, app.getString(R.string.text_online), R.drawable.circle_green);

        // lbxConnected is still true here, so the satellite icon shows that forceGpsIcon wins over
        // a live connection.
        MainActivity.forceGpsIcon = true;
        activity.updateStatus();
        assertState(activity, app.getString(R.string.text_offline_local), R.drawable.satellite22);

        // Both flags are still set, yet a non-null status reporting offline gives the orange
        // offline state, so a current status takes precedence over them.
        Status status = new Status();
        status.online = false;
        MainActivity.currentStatus = status;
        activity.updateStatus();
        assertState(activity, app.getString(R.string.text_offline), R.drawable.circle_orange);
        // Left cleared so later code in the same run does not inherit these values.
        MainActivity.currentStatus = null;
        MainActivity.forceGpsIcon = false;
        MainActivity.lbxConnected = false;
    }

    @Test
    public void licenceIsRefusedWithOrWithoutAKey() {
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        TextView licence = activity.findViewById(R.id.textLicenseInfo);
        // No licence key is stored yet, so the screen shows its no-licence marker.
        assertTrue(licence.getText().toString().contains("Brak licencji"));

        // A stored key cannot be decoded without the native library: still no licence.
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("key", "ABCDEF").commit();
        // The licence text is read when the activity is created, so a new activity is built after
        // the key is stored.
        activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        licence = activity.findViewById(R.id.textLicenseInfo);
        assertTrue(licence.getText().toString().contains("Brak licencji"));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk the started
     * activities in order; building with that intent carries its extras into the help page.
     */
    private HelpActivity openNext(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HelpActivity.class, next).setup().get();
    }

    @Test
    public void aboutPrivacyAndInstructionsOpenFromTheStartScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        start.onClickInfo(null);
        HelpActivity about = openNext(start);
        assertTrue(about.helpText.getText().toString().contains("Store Logger zbiera pomiary"));

        start.onClickPrivacy(null);
        HelpActivity privacy = openNext(start);
        assertTrue(privacy.helpText.getText().toString().contains("Aplikacja przechowuje dane"));

        start.onClickInstruction(null);
        Intent list = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpListActivity.class.getName(), list.getComponent().getClassName());
        HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class, list).setup().get();
        ListView rows = help.helpList;
        // The instruction list is expected to hold exactly 8 entries.
        assertEquals(8, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null view and id 0 suffice because only the position is passed on to the list's
            // click handling.
            rows.performItemClick(null, i, 0);
            HelpActivity page = openNext(help);
            String title = (String) rows.getAdapter().getItem(i);
            assertEquals(title, page.getTitle().toString());
            // More than 50 characters shows the page got real content; the row title is the
            // failure message.
            assertTrue(title, page.helpText.getText().length() > 50);
        }
    }

    /**
     * The click posts the dialog's display, so the looper is idled before the latest dialog is
     * fetched.
     */
    private AlertDialog openFeedback(ContactActivity contact) {
        contact.findViewById(R.id.contactFeedbackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void feedbackSendsAnEmailAndRefusesABlankNegative() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.onClickContact(null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so the activity can be recreated at the end of the test.
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, next).setup();
        ContactActivity contact = controller.get();

        AlertDialog dialog = openFeedback(contact);
        // Picking the first rating with a name and comment must yield an e-mail whose body holds
        // the positive-rating string and both typed texts.
        RadioGroup rating = dialog.findViewById(R.id.feedbackRatingId);
        ((RadioButton) rating.getChildAt(0)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.feedbackNameId)).setText("Jan");
        ((EditText) dialog.findViewById(R.id.feedbackCommentId)).setText("Dobra aplikacja");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The app wraps its SENDTO intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("contact@vendor.example", email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.feedbackSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(app.getString(R.string.feedbackPositive)));
        assertTrue(body, body.contains("Jan"));
        assertTrue(body, body.contains("Dobra aplikacja"));

        dialog = openFeedback(contact);
        rating = dialog.findViewById(R.id.feedbackRatingId);
        ((RadioButton) rating.getChildAt(1)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedbackTextRequired), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(contact).getNextStartedActivity());

        // A rotation while the dialog is shown re-creates it.
        openFeedback(contact);
        // Recreating stands in for a rotation; the dialog must come back as a fragment under the
        // tag "FeedbackDialog" in the framework fragment manager.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("FeedbackDialog"));
    }
}
