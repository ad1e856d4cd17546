/*
 * Validates the to-hour picked for a report range against the range's bounds. The hour is combined
 * with the day that ToDateClickListener stored, and the resulting timestamp is checked. A time
 * after the track's end, or before the from time, resets toTimestamp to zero and shows a toast;
 * any other time is shown in the field.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;

/**
 * To-hour of the report range. It must not pass the track's end nor come before the from time.
 */
public final class ToHourSetListener implements TimePickerDialog.OnTimeSetListener {
    public final ReportRangeDialog entry;
    public final SimpleDateFormat timeFormat;
    public final EditText toHourField;

    public ToHourSetListener(ReportRangeDialog entry, SimpleDateFormat timeFormat, EditText toHourField) {
        this.entry = entry;
        this.timeFormat = timeFormat;
        this.toHourField = toHourField;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set with these five fields keeps the seconds and milliseconds of the current
        // moment, so the result usually falls some seconds after the picked minute.
        cal.set(entry.endYear, entry.endMonth, entry.endDay, hourOfDay, minute);
        entry.toTimestamp = (int) (cal.getTime().getTime() / 1000L);
        // The value is rounded down to the whole minute before comparing, so those leftover
        // seconds cannot push the end minute itself past endTime. For example, 3725 becomes 3720.
        if (entry.toTimestamp / 60 * 60 > entry.endTime) {
            // Zero marks the to time as unset, so ValidateClickListener keeps the dialog open.
            entry.toTimestamp = 0;
            Toast.makeText(entry.getActivity(), entry.getString(R.string.date_should_be_before, timeFormat.format(new Date(entry.endTime * 1000L))), Toast.LENGTH_SHORT).show();
        } else if (entry.toTimestamp < entry.fromTimestamp) {
            entry.toTimestamp = 0;
            Toast.makeText(entry.getActivity(), entry.getString(R.string.date_should_be_after_from), Toast.LENGTH_SHORT).show();
        } else {
            toHourField.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
        }
    }
}
