/*
 * Opens a date picker for the end of a report range and writes the result into the shared
 * ReportRangeDialog state. The picker's range runs from the dialog's fromTimestamp to its endTime.
 * The chosen day goes into endYear, endMonth and endDay, which ToHourSetListener later combines
 * with an hour. Choosing a day also clears toTimestamp, so a new hour must be picked before
 * ValidateClickListener accepts the range.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * To-date step of the report range: a date picker from the chosen from time to the track's end.
 * Opening it enables the to-hour step; a picked date clears the to-hour.
 */
public final class ToDateClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Shared dialog state: fromTimestamp and endTime are read from it, and endYear/endMonth/endDay
     * and toTimestamp are written to it.
     */
    public final ReportRangeDialog entry;
    public final AlertDialog.Builder builder;
    public final EditText toHourField;
    public final EditText toDateField;
    public final Button toHourButton;

    public ToDateClickListener(ReportRangeDialog entry, AlertDialog.Builder builder, EditText toHourField, EditText toDateField, Button toHourButton) {
        this.entry = entry;
        this.builder = builder;
        this.toHourField = toHourField;
        this.toDateField = toDateField;
        this.toHourButton = toHourButton;
    }

    @Override
    public final void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        entry.datePickerDialog = new DatePickerDialog(builder.getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Both timestamps are stored in seconds and DatePicker expects milliseconds, so a
        // fromTimestamp of 1000 becomes 1,000,000 ms.
        long start = entry.fromTimestamp * 1000L;
        long end = entry.endTime * 1000L;
        entry.datePickerDialog.getDatePicker().setMinDate(start);
        // If the track ends before the chosen from time, the maximum is clamped to the minimum,
        // which leaves only the from day selectable.
        entry.datePickerDialog.getDatePicker().setMaxDate(end >= start ? end : start);
        entry.datePickerDialog.setTitle("");
        entry.datePickerDialog.show();
        // The hour step is enabled as soon as the picker opens, even if the picker is then
        // cancelled without a date.
        toHourField.setEnabled(true);
        toHourButton.setEnabled(true);
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        entry.endYear = year;
        entry.endMonth = month;
        entry.endDay = day;
        // Zero is the "not set" value that ValidateClickListener rejects, so the to-hour picked
        // for the previous day no longer counts.
        entry.toTimestamp = 0;
        toHourField.setText("");
        // DatePicker months are 0-based, so month 0 is shown as "01".
        toDateField.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month + 1, day));
    }
}
