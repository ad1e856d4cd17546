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
 * Click handler that opens a 24-hour time picker preset to the alarm's stored time.
 */
public final class FromHourClickListener implements View.OnClickListener {

    public final ReportRangeDialog alarm;

    public final AlertDialog.Builder builder;

    public final SimpleDateFormat timeFormat;

    public final EditText dateField;

    public final EditText hourField;

    public final EditText minuteField;

    public final Button confirmButton;

    public final Button cancelButton;

    public FromHourClickListener(ReportRangeDialog alarm, AlertDialog.Builder builder, SimpleDateFormat timeFormat, EditText dateField, EditText hourField, EditText minuteField, Button confirmButton, Button cancelButton) {
        this.alarm = alarm;
        this.builder = builder;
        this.timeFormat = timeFormat;
        this.dateField = dateField;
        this.hourField = hourField;
        this.minuteField = minuteField;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void onClick(View view) {
        ReportRangeDialog alarm = this.alarm;
        AlertDialog.Builder builder = this.builder;
        SimpleDateFormat timeFormat = this.timeFormat;
        EditText dateField = this.dateField;
        EditText hourField = this.hourField;
        EditText minuteField = this.minuteField;
        Button confirmButton = this.confirmButton;
        Button cancelButton = this.cancelButton;

        // Fails fast on a null alarm before timeSeconds is read.
        Objects.requireNonNull(alarm);

        Calendar now = Calendar.getInstance();
        // timeSeconds is in seconds; multiplying by 1000L in long arithmetic avoids int overflow
        // for current epoch values.
        now.setTimeInMillis(alarm.timeSeconds * 1000L);
        int hours = now.get(Calendar.HOUR_OF_DAY);
        int minutes = now.get(Calendar.MINUTE);

        // The final true selects 24-hour mode; the chosen time goes to FromHourSetListener together
        // with the form fields and buttons.
        TimePickerDialog picker = new TimePickerDialog(builder.getContext(), new FromHourSetListener(alarm, timeFormat, dateField, hourField, minuteField, confirmButton, cancelButton), hours, minutes, true);
        // The dialog is kept on the alarm so other code can reach or dismiss it.
        alarm.timePickerDialog = picker;
        picker.setTitle("");
        alarm.timePickerDialog.show();
    }
}
