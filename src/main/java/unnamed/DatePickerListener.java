/*
 * Date-set callback that copies the chosen date into SensorActivity fields, shows it in the date
 * field and, when no time is shown yet, fills in the current time as well.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import pl.draterel.store_logger.activities.SensorActivity;

public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    public final SensorActivity activity;

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
        activity.year = year;
        activity.month = month;
        activity.day = day;

        // DatePicker months count from 0, so month 0 shows as 01, and %04d pads the year to four
        // digits.
        activity.dateField.setText(String.format("%04d/%02d/%02d", year, month + 1, day));
        // Only an empty time field is filled, so a time already entered is kept; HOUR_OF_DAY gives
        // a 0 to 23 hour.
        if (activity.timeField.getText().length() == 0) {
            final Calendar now = Calendar.getInstance();

            activity.hour = now.get(Calendar.HOUR_OF_DAY);
            activity.minute = now.get(Calendar.MINUTE);
            activity.timeField.setText(String.format("%02d:%02d", activity.hour, activity.minute));
        }
    }

    public DatePickerListener(SensorActivity activity) {
        this.activity = activity;
    }
}
