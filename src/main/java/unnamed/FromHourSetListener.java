package unnamed;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;

/**
 * From-hour of the report range. The from time must lie within the track (compared in whole
 * minutes); a valid one clears the to part and enables the to-date step.
 */
public final class FromHourSetListener implements TimePickerDialog.OnTimeSetListener {
    public final ReportRangeDialog alarm;
    public final SimpleDateFormat timeFormat;
    public final EditText toDateField;
    public final EditText toHourField;
    public final EditText fromHourField;
    public final Button toDateButton;
    public final Button toHourButton;

    public FromHourSetListener(ReportRangeDialog alarm, SimpleDateFormat timeFormat, EditText toDateField, EditText toHourField, EditText fromHourField, Button toDateButton, Button toHourButton) {
        this.alarm = alarm;
        this.timeFormat = timeFormat;
        this.toDateField = toDateField;
        this.toHourField = toHourField;
        this.fromHourField = fromHourField;
        this.toDateButton = toDateButton;
        this.toHourButton = toHourButton;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ReportRangeDialog alarm = this.alarm;
        Calendar cal = Calendar.getInstance();
        cal.set(alarm.startYear, alarm.startMonth, alarm.startDay, hourOfDay, minute);
        alarm.fromTimestamp = (int) (cal.getTime().getTime() / 1000L);
        // A new from time drops the chosen to time, which must be picked again.
        alarm.toTimestamp = 0;
        if (alarm.fromTimestamp / 60 * 60 < alarm.startTime / 60 * 60) {
            alarm.fromTimestamp = 0;
            Toast.makeText(alarm.getActivity(), alarm.getString(R.string.date_should_be_after, timeFormat.format(new Date(alarm.startTime * 1000L))), Toast.LENGTH_SHORT).show();
        } else if (alarm.fromTimestamp / 60 * 60 > alarm.endTime / 60 * 60) {
            alarm.fromTimestamp = alarm.endTime;
            Toast.makeText(alarm.getActivity(), alarm.getString(R.string.date_should_be_before, timeFormat.format(new Date(alarm.endTime * 1000L))), Toast.LENGTH_SHORT).show();
        } else {
            toDateField.setText("");
            toHourField.setText("");
            fromHourField.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
            toDateField.setEnabled(true);
            toDateButton.setEnabled(true);
            toHourField.setEnabled(false);
            toHourButton.setEnabled(false);
        }
    }
}
