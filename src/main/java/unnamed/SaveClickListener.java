package unnamed;

import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import pl.draterel.store_logger.activities.AlarmsActivity;

/**
 * Apply button of the alarms screen: stores the alarm delay (minutes) that the service waits before
 * an alarm is sent.
 */
public final class SaveClickListener implements View.OnClickListener {

    public final AlarmsActivity activity;
    public final TextInputEditText editText;
    public final Button save;

    public SaveClickListener(AlarmsActivity activity, TextInputEditText editText, Button save) {
        this.activity = activity;
        this.editText = editText;
        this.save = save;
    }

    @Override
    public void onClick(View view) {
        // An empty field counts as 0, as in the screen's text watcher.
        String text = editText.getText().toString();
        // parseInt throws NumberFormatException on text that is not a whole number in int range.
        int delay = text.length() > 0 ? Integer.parseInt(text) : 0;
        AlarmManager.saveAlarmDelay(activity, delay);
        DeviceUtils.hideKeyboard(activity);
        save.setVisibility(View.GONE);
    }
}
