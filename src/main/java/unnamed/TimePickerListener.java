/*
 * Stores the picked time in SensorActivity and shows it as HH:mm. If the date field is still
 * empty, it also fills in today's date.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

import pl.draterel.store_logger.activities.SensorActivity;

public final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
    public final SensorActivity activity;
    public TimePickerListener(SensorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        activity.hour = hourOfDay;
        activity.minute = minute;
        // Zero padding gives a fixed width: hour 9 and minute 5 show as "09:05".
        activity.timeField.setText(String.format("%02d:%02d", hourOfDay, minute));
        // Today's date is filled in only when no date was chosen, so an existing date is kept.
        if (activity.dateField.getText().length() == 0) {
            Calendar calendar = Calendar.getInstance();
            activity.year = calendar.get(Calendar.YEAR);
            activity.month = calendar.get(Calendar.MONTH);
            activity.day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, so it is shown plus one: January (0) is written as
            // 01.
            activity.dateField.setText(String.format("%04d/%02d/%02d", activity.year, activity.month + 1, activity.day));
        }

    }
}
