package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.AlarmsActivity;
import pl.draterel.store_logger.model.Alarm;

/**
 * One row of the alarms screen: the alarm name as a check box that turns the kind on or off, and
 * four option boxes (sound, SMS, e-mail, speech). Every change is saved at once.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

    /**
     * Marker type handed through the adapter; the row does its own saving.
     */
    public interface Listener {
    }

    public Alarm item;
    // Cleared by the adapter while it copies the item into the boxes, so binding saves nothing.
    public boolean listening;
    public CompoundButton alarmName;
    public CompoundButton soundBox;
    public CompoundButton smsBox;
    public CompoundButton emailBox;
    public CompoundButton ttsBox;
    public Listener listener;

    public ItemViewHolder(View itemView, Listener listener) {
        super(itemView);
        this.listener = listener;
        alarmName = itemView.findViewById(R.id.alarm_name);
        soundBox = itemView.findViewById(R.id.alarm_option1);
        smsBox = itemView.findViewById(R.id.alarm_option2);
        emailBox = itemView.findViewById(R.id.alarm_option3);
        ttsBox = itemView.findViewById(R.id.alarm_option4);
        // All five boxes share this handler, which tells them apart by reference.
        alarmName.setOnCheckedChangeListener(this);
        soundBox.setOnCheckedChangeListener(this);
        smsBox.setOnCheckedChangeListener(this);
        emailBox.setOnCheckedChangeListener(this);
        ttsBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Skips changes made during binding or before an item is set, so nothing is saved then.
        if (!listening || item == null) {
            return;
        }
        if (button == alarmName) {
            item.enabled = checked;
        } else if (button == soundBox) {
            item.soundEnabled = checked;
        } else if (button == smsBox) {
            item.smsEnabled = checked;
        } else if (button == emailBox) {
            item.emailEnabled = checked;
        } else if (button == ttsBox) {
            item.ttsEnabled = checked;
            // Only ticking checks the speech engine; unticking only saves.
            if (checked) {
                checkSpeech(button);
            }
        }
        // Saved under the prefs file named after Alarm, which the service reads.
        item.save();
    }

    /**
     * Ticking speech checks the engine: the screen speaks a sample once the engine is ready, or
     * offers to install or set it up (and unticks the box) when it fails.
     */
    private void checkSpeech(CompoundButton button) {
        Context context = itemView.getContext();
        // A view's context may be a wrapper, such as a themed one, so wrappers are unwrapped until
        // the activity is found.
        while (!(context instanceof AlarmsActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Outside the alarms screen no speech check runs; the tick is still saved below.
        if (!(context instanceof AlarmsActivity)) {
            return;
        }
        AlarmsActivity activity = (AlarmsActivity) context;
        // Kept so that the activity can untick this box if the engine fails.
        activity.checkBox = (CheckBox) button;
        // A ready engine speaks at once; otherwise a new engine is created and the activity's
        // onInit decides what happens.
        if (activity.tts != null && activity.ttsStatus == TextToSpeech.SUCCESS) {
            activity.checkTtsAndSpeak();
        } else {
            if (activity.tts != null) {
                // An engine that did not start is shut down before a new one replaces it.
                activity.tts.shutdown();
            }
            // onInit on the activity speaks or shows the install dialog.
            activity.tts = new TextToSpeech(activity, activity);
        }
    }
}
