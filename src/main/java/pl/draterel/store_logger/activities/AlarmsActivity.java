/*
 * Alarm settings screen: onCreate lists temperature, humidity, door, battery and sensor status
 * alarms in a RecyclerView and binds an edit field for the alarm delay in minutes. The save button
 * shows only while the entered number differs from the value loaded at start, and cancel and the
 * up button leave the screen. The TextToSpeech init callback sets Polish and speaks a notice at a
 * raised volume. If the engine fails or lacks Polish, it shows at most one dialog that links to
 * the engine's store page or to the speech settings. finish shuts down the speech engine and plays
 * a slide-down exit animation.
 */
package pl.draterel.store_logger.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.Alarm;

import unnamed.AlarmManager;
import unnamed.AppLog;
import unnamed.DeviceUtils;
import unnamed.ItemListAdapter;
import unnamed.ItemViewHolder;
import unnamed.MessageDialogFragment;
import unnamed.NavigationClickListener;
import unnamed.SaveClickListener;
import unnamed.SpacingItemDecoration;
import unnamed.TextBuilder;
import unnamed.DialogListener;

public class AlarmsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Stays ERROR until onInit reports the engine status, and goes back to ERROR when Polish is
     * not supported.
     */
    public int ttsStatus = TextToSpeech.ERROR;
    public TextToSpeech tts;
    /**
     * Non-null while the speech setup dialog is shown; each button handler except onSelectedItem
     * resets it to null, which lets the dialog be shown again.
     */
    public MessageDialogFragment dialog;
    /**
     * Unchecked whenever the speech setup dialog appears, so it must be assigned before
     * showTtsInstallDialog runs.
     */
    public CheckBox checkBox;

    @Override
    public void finish() {
        // Besides closing the screen, this hides the keyboard and releases the speech engine if
        // one exists.
        super.finish();

        DeviceUtils.hideKeyboard(this);

        if (tts != null) {
            tts.shutdown();
        }
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    public final void checkTtsAndSpeak() {
        // Only LANG_NOT_SUPPORTED counts as failure here, and any other result code goes on to
        // speak.
        int res = tts.setLanguage(new Locale("pl", "PL"));

        logBleMessage("TTS checkTTSLangSupport " + res);
        if (res == TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsStatus = TextToSpeech.ERROR;
            showTtsInstallDialog();
            logBleMessage("TTS error LANG_NOT_SUPPORTED");
        } else {
            logBleMessage("TTS play sound");
            final String message = getString(R.string.alarms_bt_mode_notify_tts);
            final AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // Target is 70% of the music stream maximum, truncated: a maximum of 15 gives 10.5, so
            // 10.
            final int desiredVolume = (int) (0.7 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Volume is only raised, never lowered: a current level of 12 with target 10 stays at
            // 12.
            if (systemVolume < desiredVolume) { // current volume is lower than desired volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
            }

            // Utterance volume 1 is the engine's full relative level, and QUEUE_FLUSH drops
            // anything still queued before this message.
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    public final void logBleMessage(String message) {
        // Every message logged through here carries the [BLEServer] prefix.
        AppLog.log("[BLEServer] " + message);
    }

    public final void showTtsInstallDialog() {
        // An open dialog blocks a second one, so repeated failures do not stack dialogs.
        if (dialog != null) {
            return;
        }
        checkBox.setChecked(false);
        dialog = new MessageDialogFragment(new DialogListener() {
            @Override
            public void onNegativeClick() {
                dialog = null;
                // Opens the app store page of the speech engine package through a market URI.
                Intent appStore = new Intent(Intent.ACTION_VIEW);
                appStore.setData(Uri.parse("market://details?id=com.google.android.tts"));
                startActivity(appStore);
            }

            @Override
            public void onSelectedItem(int index) {

            }

            @Override
            public void onPositiveClick() {
                dialog = null;
                Intent intent = new Intent();
                // Opens the system text-to-speech settings in a new task.
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onNeutralClick() {
                // Dismissing only clears the field so a later failure can show the dialog again.
                dialog = null;
            }
        }, getString(R.string.alarms_bt_mode_notify_tts_install), getString(R.string.alarms_bt_mode_notify_tts_install_google_short),
                getString(R.string.alarms_bt_mode_notify_tts_setup), getString(R.string.alarms_bt_mode_notify_tts_setup_short));
        dialog.show(getFragmentManager(), "Dialog");
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        RecyclerView recyclerView = ((RecyclerView) findViewById(R.id.recyclerView));
        // Nested scrolling is off and the size is not fixed, since the list length depends on the
        // module type.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The margin dimension is converted to pixels and truncated to int for the spacing
        // decoration.
        int space = (int) getResources().getDimension(R.dimen.item_margin);
        recyclerView.addItemDecoration(new SpacingItemDecoration(space));

        // The SMS app check decides both what the adapter gets and whether SEND_SMS is requested
        // below.
        boolean hasSmsApp = DeviceUtils.hasSmsApp(this);
        List<Alarm> items = new ArrayList<>();
        // The door alarm is shown only when the saved module type is 0.
        items.add(new Alarm(this, Alarm.ALARM_TEMPERATURE));
        items.add(new Alarm(this, Alarm.ALARM_HUMIDITY));
        if (SettingManager.load(getApplicationContext()).moduleType == 0) {
            items.add(new Alarm(this, Alarm.ALARM_DOOR));
        }
        items.add(new Alarm(this, Alarm.ALARM_BATTERY));
        items.add(new Alarm(this, Alarm.ALARM_SENSOR_STATUS));
        ItemListAdapter adapter = new ItemListAdapter(this, items, hasSmsApp, true,
            new ItemViewHolder.Listener() {
            });
        recyclerView.setAdapter(adapter);

        // Runtime permission requests exist only from Android M on; 12 is the request code.
        if (hasSmsApp && !DeviceUtils.hasPermission(this, Manifest.permission.SEND_SMS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 12);
        }

        Button save = (Button) findViewById(R.id.alarm_button_apply);
        final TextInputEditText editText = (TextInputEditText) findViewById(R.id.alarm_edit_limit);
        // Starting value, used by the text watcher to decide whether there is a change to save.
        final int def_limit = AlarmManager.getDelayMinutes(this);
        editText.setText("" + def_limit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An empty field counts as 0: with a start value of 30, typing 45 shows save,
                    // and going back to 30 hides it.
                    int new_value = s.length() > 0 ? Integer.parseInt(s.toString()) : (0);
                    if (new_value != def_limit) {
                        save.setVisibility(View.VISIBLE);
                    } else {
                        save.setVisibility(View.GONE);
                    }
                } catch (Exception nfe) {
                    editText.setText(TextBuilder.newBuilder("").append(def_limit).toString());
                    save.setVisibility(View.GONE);
                }
            }
        });
        // The save handler gets the edit field and the button it controls.
        save.setOnClickListener(new SaveClickListener(AlarmsActivity.this, editText, save));

        Button cancel = (Button) findViewById(R.id.alarm_button_cancel);
        cancel.setOnClickListener(new NavigationClickListener(this));
    }

    @Override
    public void onInit(int status) {
        // Success leads to the language check and message, and any other status opens the setup
        // dialog.
        ttsStatus = status;
        logBleMessage("TTS init " + status);
        if (ttsStatus == TextToSpeech.SUCCESS) {
            checkTtsAndSpeak();
        } else {
            logBleMessage("TTS init error");
            showTtsInstallDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen through finish, so it plays the same slide-down
        // animation.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
