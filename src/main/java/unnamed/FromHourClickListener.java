package unnamed;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

/**
 * From-hour step of the report range: opens a 24-hour time picker preset to the track's start
 * time.
 */
public final class FromHourClickListener implements View.OnClickListener {

    public final ReportRangeDialog entry;

    public final AlertDialog.Builder builder;

    /**
     * Passed on to format the track bound shown in the out-of-range toast.
     */
    public final SimpleDateFormat timeFormat;

    public final EditText toDateField;

    public final EditText toHourField;

    public final EditText fromHourField;

    public final Button toDateButton;

    public final Button toHourButton;

    /**
     * The fields and buttons are passed on so that the set listener can clear and enable the later
     * steps.
     */
    public FromHourClickListener(ReportRangeDialog entry, AlertDialog.Builder builder, SimpleDateFormat timeFormat, EditText toDateField, EditText toHourField, EditText fromHourField, Button toDateButton, Button toHourButton) {
        this.entry = entry;
        this.builder = builder;
        this.timeFormat = timeFormat;
        this.toDateField = toDateField;
        this.toHourField = toHourField;
        this.fromHourField = fromHourField;
        this.toDateButton = toDateButton;
        this.toHourButton = toHourButton;
    }

    @Override
    public final void onClick(View view) {
        // Fails fast on a null entry before timeSeconds is read.
        Objects.requireNonNull(entry);

        // A fresh Calendar uses the device's default time zone and locale.
        Calendar now = Calendar.getInstance();
        // timeSeconds is in seconds; multiplying by 1000L in long arithmetic avoids int overflow
        // for current epoch values.
        now.setTimeInMillis(entry.timeSeconds * 1000L);
        // Hour and minute in the device time zone, as the picker will show them.
        int hours = now.get(Calendar.HOUR_OF_DAY);
        int minutes = now.get(Calendar.MINUTE);

        // The final true selects 24-hour mode; the chosen time goes to FromHourSetListener together
        // with the form fields and buttons.
        TimePickerDialog picker = new TimePickerDialog(builder.getContext(), new FromHourSetListener(entry, timeFormat, toDateField, toHourField, fromHourField, toDateButton, toHourButton), hours, minutes, true);
        // The dialog is kept on the entry so other code can reach or dismiss it.
        entry.timePickerDialog = picker;
        // An empty title gives the dialog no heading.
        picker.setTitle("");
        entry.timePickerDialog.show();
    }
}
