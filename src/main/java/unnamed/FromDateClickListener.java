/*
 * First step of the report range. A tap opens a date picker bounded by the track's start and end.
 * The chosen date is stored on the dialog and shown, and the later steps are reset. Only the
 * from-hour controls are enabled, which keeps the steps in order.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * From-date step of the report range: opens a date picker limited to the track's range. A picked
 * date clears the from-hour and the whole to part, and enables the from-hour step.
 */
public final class FromDateClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    public final ReportRangeDialog entry;
    public final AlertDialog.Builder builder;
    public final EditText fromHourField;
    public final EditText toDateField;
    public final EditText toHourField;
    public final EditText fromDateField;
    public final Button fromHourButton;
    public final Button toDateButton;
    public final Button toHourButton;

    public FromDateClickListener(ReportRangeDialog entry, AlertDialog.Builder builder, EditText fromHourField, EditText toDateField, EditText toHourField, EditText fromDateField, Button fromHourButton, Button toDateButton, Button toHourButton) {
        this.entry = entry;
        this.builder = builder;
        this.fromHourField = fromHourField;
        this.toDateField = toDateField;
        this.toHourField = toHourField;
        this.fromDateField = fromDateField;
        this.fromHourButton = fromHourButton;
        this.toDateButton = toDateButton;
        this.toHourButton = toHourButton;
    }

    @Override
    public final void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        // startTime is in seconds; 1000L makes the product a long, so a large second count cannot
        // overflow int.
        calendar.setTime(new Date(entry.startTime * 1000L));
        // The picker is kept on the dialog entry, and this listener receives its onDateSet.
        entry.datePickerDialog = new DatePickerDialog(builder.getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The minimum and maximum keep the picker to days inside the track.
        entry.datePickerDialog.getDatePicker().setMinDate(entry.startTime * 1000L);
        entry.datePickerDialog.getDatePicker().setMaxDate(entry.endTime * 1000L);
        entry.datePickerDialog.setTitle("");
        entry.datePickerDialog.show();
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        // A new from-date clears the from-time and the whole to part.
        entry.fromTimestamp = 0;
        // Stored for the from-hour step, which builds the from timestamp from these values plus
        // the hour.
        entry.startYear = year;
        entry.startMonth = month;
        entry.startDay = day;
        fromHourField.setText("");
        toDateField.setText("");
        toHourField.setText("");
        // DatePicker months are 0-based: year 7, month 0 and day 5 show as 0007/01/05.
        fromDateField.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month + 1, day));
        fromHourField.setEnabled(true);
        fromHourButton.setEnabled(true);
        // The to controls stay disabled until a valid from hour is set.
        toDateField.setEnabled(false);
        toDateButton.setEnabled(false);
        toHourField.setEnabled(false);
        toHourButton.setEnabled(false);
    }
}
