package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Dialog that loads one track's stored start and end times in epoch seconds and lets the user pick
 * a range. ReportCreateListener receives a report name and the chosen range.
 */
public class ReportRangeDialog extends DialogFragment {
    public static final int DEFAULT_TYPE = 0;

    /**
     * Picker state is public so the separate From/To click listener classes can read and write it.
     */
    public int startDay;
    public int startMonth;
    public int startHour;
    public int startMinute;
    public int endDay;
    public int endMonth;
    public int endHour;
    public int endMinute;

    public int startYear;
    public int endYear;
    /**
     * Epoch seconds of the picked range. It stays 0 until a value is picked, and
     * PositiveClickListener tests toTimestamp for that.
     */
    public int fromTimestamp;
    public int toTimestamp;
    public int timeSeconds;

    /**
     * The track's own range, in epoch seconds, loaded in onCreateDialog. NeutralClickListener uses
     * it to clamp and end the "today" range.
     */
    public int startTime;
    public int endTime;
    public int trackId;
    public ReportCreateListener listener;
    public String title;
    public String reportName;
    public String negativeText;
    public String positiveText;

    public TimePickerDialog timePickerDialog;
    public DatePickerDialog datePickerDialog;

    public interface ReportCreateListener{
        void onReportCreate(String reportName, int startTime, int endTime);
    }


    /**
     * On recreation every field keeps its default: no listener, null title and texts, trackId 0.
     */
    public ReportRangeDialog() {}

    @SuppressLint("ValidFragment")
    public ReportRangeDialog(ReportCreateListener listener, String title, String negativeText, String positiveText, String reportName, int deviceId, int trackId)
    {
        this.listener = listener;
        this.title = title;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        this.reportName = reportName;

        this.trackId = trackId;


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any open picker is dismissed rather than carried across the configuration change.
        if (timePickerDialog != null) timePickerDialog.dismiss();
        if (datePickerDialog != null) datePickerDialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so it closes only through its buttons.
        builder.setCancelable(false);

        // Without negativeText there is no negative button. Since the dialog is not cancelable, it
        // then closes only through OK or Today.
        if(negativeText != null) builder.setNegativeButton(this.negativeText, DialogDismissListener.instance);
        builder.setTitle(this.title);
        // Inflated with the builder's context so the fields take the dialog's theme.
        View view = View.inflate(builder.getContext(), R.layout.report_save_dialog, null);
        TextView tvSubtitle = view.findViewById(R.id.textviewSubtitle);
        EditText fromDateField = view.findViewById(R.id.etStartDate);
        EditText fromHourField = view.findViewById(R.id.etEndDate);
        EditText toDateField = view.findViewById(R.id.etStartTime);
        EditText toHourField = view.findViewById(R.id.etEndTime);
        Button fromDateButton = view.findViewById(R.id.buttonSetStartDate);
        Button fromHourButton = view.findViewById(R.id.buttonSetEndDate);
        Button toDateButton = view.findViewById(R.id.buttonSetStartTime);
        Button toHourButton = view.findViewById(R.id.buttonSetEndTime);

        // Only the start date can be set at first. The other fields and buttons are handed to the
        // click listeners registered below. The layout ids do not follow the steps: etStartDate is
        // the from-date, etEndDate the from-hour, etStartTime the to-date and etEndTime the to-hour.
        fromHourField.setEnabled(false);
        fromHourButton.setEnabled(false);
        toDateField.setEnabled(false);
        toDateButton.setEnabled(false);
        toHourField.setEnabled(false);
        toHourButton.setEnabled(false);

        // The same format goes to the hour listeners, so the subtitle and the picked values read
        // alike.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        // Opened and closed within this call; the cursor is closed before the database.
        StoreDatabase db = new StoreDatabase(getActivity());
        SQLiteDatabase readDb = db.getReadableDatabase();
        Cursor cursor = readDb.rawQuery("SELECT * FROM track WHERE id = ?",
                new String[]{String.valueOf(trackId)});
        // If several rows match, the loop keeps the last one. If no row matches (a deleted track, or
        // the fragment re-created without its track id), trackHeader stays null and both times
        // are missing.
        cursor.moveToFirst();

        LBTrack trackHeader = null;
        while (!cursor.isAfterLast()) {
            trackHeader = db.readTrack(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        if (trackHeader != null) {
            startTime = trackHeader.timestampStart;
            // When the track's end equals its start, the last recorded time is used as the end
            endTime = (startTime == trackHeader.timestampEnd ? trackHeader.timestamp : trackHeader.timestampEnd);
        }
        db.close();

        // Zero means no time is stored, so the current time in seconds is used instead.
        if (startTime == 0) startTime = (int) (System.currentTimeMillis() / 1000);
        if (endTime == 0) endTime = (int) (System.currentTimeMillis() / 1000);
        // Seeded after the zero fallback above, so timeSeconds is never 0.
        timeSeconds = startTime;
        // Multiplying by 1000L keeps the value in long range; 1,700,000,000 s × 1000 would
        // overflow an int.
        tvSubtitle.setText(this.getString(R.string.dialog_export_subtitle, sdf.format(new Date((startTime * 1000L))), sdf.format(new Date((endTime * 1000L)))));
        // Each listener gets the fields and buttons of its own step and of the later steps.
        fromDateButton.setOnClickListener(new FromDateClickListener(this, builder, fromHourField, toDateField, toHourField, fromDateField, fromHourButton, toDateButton, toHourButton));
        fromHourButton.setOnClickListener(new FromHourClickListener(this, builder, sdf, toDateField, toHourField, fromHourField, toDateButton, toHourButton));
        toDateButton.setOnClickListener(new ToDateClickListener(this, builder, toHourField, toDateField, toHourButton));
        toHourButton.setOnClickListener(new ToHourClickListener(this, builder, sdf, toHourField));
        builder.setView(view);
        // Setting a listener here makes the builder create the button that onStart looks up and
        // rewires.
        builder.setPositiveButton(this.positiveText, new PositiveClickListener(this));
        // Today closes the dialog after its listener runs, as AlertDialog buttons do by default.
        builder.setNeutralButton(this.getString(R.string.dialog_today), new NeutralClickListener(this));
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment shows no dialog, so the button is only rewired when
        // one exists.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the listener after the dialog is shown stops AlertDialog from dismissing
            // on click. The dialog stays open unless ValidateClickListener closes it.
            positiveButton.setOnClickListener(new ValidateClickListener(this, dialog));
        }
    }


}
