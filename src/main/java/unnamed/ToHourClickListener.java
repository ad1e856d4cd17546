/*
 * Opens a 24-hour time picker on a report range entry, starting at the entry's end time. It stores
 * the dialog on the entry and passes the chosen time to ToHourSetListener with the same format and
 * input field.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ToHourClickListener implements View.OnClickListener {
    public final ReportRangeDialog entry;
    public final AlertDialog.Builder dialogBuilder;
    public final SimpleDateFormat timeFormat;
    public final EditText timeInput;
    public ToHourClickListener(final ReportRangeDialog entry, final AlertDialog.Builder dialogBuilder, final SimpleDateFormat timeFormat, final EditText timeInput) {
        this.entry = entry;
        this.dialogBuilder = dialogBuilder;
        this.timeFormat = timeFormat;
        this.timeInput = timeInput;
    }

    @Override
    public final void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        // endTime is held in seconds and is converted to milliseconds for Calendar; the default
        // time zone applies.
        calendar.setTimeInMillis(entry.endTime * 1000L);
        // The picker opens at the entry's end time.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The dialog runs in 24-hour mode and is kept on the entry; ToHourSetListener takes the
        // chosen time.
        entry.timePickerDialog = new TimePickerDialog(dialogBuilder.getContext(), new ToHourSetListener(entry, timeFormat, timeInput), hour, minute, true);
        // An empty title is set on the picker dialog.
        entry.timePickerDialog.setTitle("");
        // Each click creates and shows a new dialog, replacing the one stored on the entry.
        entry.timePickerDialog.show();
    }
}
