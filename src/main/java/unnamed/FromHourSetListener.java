/*
 * Second step of the report range. It joins the stored from-date with the picked hour into a count
 * of Unix seconds and checks it against the track's start and end. Only an accepted time updates
 * the field and opens the to-date step. The to timestamp is cleared in every case.
 */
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
    public final ReportRangeDialog entry;
    public final SimpleDateFormat timeFormat;
    public final EditText toDateField;
    public final EditText toHourField;
    public final EditText fromHourField;
    public final Button toDateButton;
    public final Button toHourButton;

    public FromHourSetListener(ReportRangeDialog entry, SimpleDateFormat timeFormat, EditText toDateField, EditText toHourField, EditText fromHourField, Button toDateButton, Button toHourButton) {
        this.entry = entry;
        this.timeFormat = timeFormat;
        this.toDateField = toDateField;
        this.toHourField = toHourField;
        this.fromHourField = fromHourField;
        this.toDateButton = toDateButton;
        this.toHourButton = toHourButton;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance keeps the current seconds and milliseconds, and this set call does
        // not clear them.
        cal.set(entry.startYear, entry.startMonth, entry.startDay, hourOfDay, minute);
        // Converts milliseconds to seconds and stores them as an int.
        entry.fromTimestamp = (int) (cal.getTime().getTime() / 1000L);
        // A new from time drops the chosen to time, which must be picked again.
        entry.toTimestamp = 0;
        // Dividing by 60 and multiplying back drops the seconds: a start of 1000 becomes 960, so a
        // from time of 990 also becomes 960 and is not before the start.
        if (entry.fromTimestamp / 60 * 60 < entry.startTime / 60 * 60) {
            // A time before the track start is rejected: the timestamp is reset and the fields
            // stay as they were.
            entry.fromTimestamp = 0;
            Toast.makeText(entry.getActivity(), entry.getString(R.string.date_should_be_after, timeFormat.format(new Date(entry.startTime * 1000L))), Toast.LENGTH_SHORT).show();
        } else if (entry.fromTimestamp / 60 * 60 > entry.endTime / 60 * 60) {
            // A time after the track end is clamped to endTime, while the fields and buttons are
            // left unchanged.
            entry.fromTimestamp = entry.endTime;
            Toast.makeText(entry.getActivity(), entry.getString(R.string.date_should_be_before, timeFormat.format(new Date(entry.endTime * 1000L))), Toast.LENGTH_SHORT).show();
        } else {
            toDateField.setText("");
            toHourField.setText("");
            // Shows the picked time as HH:mm; for example, hour 9 and minute 5 show as 09:05.
            fromHourField.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
            toDateField.setEnabled(true);
            toDateButton.setEnabled(true);
            toHourField.setEnabled(false);
            toHourButton.setEnabled(false);
        }
    }
}
