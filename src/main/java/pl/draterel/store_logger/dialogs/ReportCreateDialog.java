/*
 * Lets the user pick a report time range inside one track's recorded span and passes it, in epoch
 * seconds, to a listener. onCreateDialog reads the track's start and end from the database, then
 * chains four pickers: from-date, from-time, to-date and to-time, each enabled only after the
 * previous one is accepted. The picker callbacks write the chosen parts into shared fields, with
 * zero meaning not chosen, and onStart swaps in a positive-button handler that reports the range
 * only when both ends are set. Full reports the whole track span, and open pickers are dismissed
 * on configuration change.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBTrack;

import unnamed.StoreDatabase;

public class ReportCreateDialog extends DialogFragment{

    public interface CreateReportListener {
        /**
         * Timestamps are Unix seconds; from the positive button both are cut to whole minutes,
         * from Full they are the raw track bounds.
         */
        void onCreateReport(String reportName, int fromTimestamp, int toTimestamp);
    }

    private CreateReportListener listener;
    /**
     * Only the picker opened last is held here, so onConfigurationChanged can dismiss it.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private String title;

    public String positiveButtonText;
    public String negativeButtonText;

    private String reportName;
    private int deviceId;
    private int trackId;
    private String deviceTypeName;
    /**
     * Track bounds in Unix seconds, filled in onCreateDialog and replaced by the current time when
     * they stay zero.
     */
    private int firstTimestamp;
    private int lastTimestamp;

    /**
     * Selection state shared by the picker callbacks; a timestamp of 0 means that end has not been
     * chosen, and the year/month/day parts hold the last picked date, with a zero-based month,
     * until the matching time is chosen.
     */
    private int fromTimestamp, toTimestamp;
    private int fromYear, fromMonth, fromDay, toYear, toMonth, toDay;

    public ReportCreateDialog() {}

    /**
     * Listener and texts live only in fields, so an instance rebuilt through the no-argument
     * constructor has a null listener, title and button texts.
     */
    @SuppressLint("ValidFragment")
    public ReportCreateDialog(CreateReportListener listener, String title, String negativeButtonText, String positiveButtonText, String reportName, int deviceId, int trackId) {
        this.listener = listener;
        this.title = title;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
        this.reportName = reportName;
        this.deviceId = deviceId;
        this.trackId = trackId;
    }

    private int getTimestamp(StoreDatabase db, boolean last){
        int newTimestamp;
        int outTimestamp = 0;
        if (deviceTypeName.contains("533")){
            // Earliest (or latest) non-zero timestamp over the four channels
            for (int i = 0; i < 4; i++) {
                if (!last)
                    newTimestamp = db.findFirstTimestamp(deviceId, 1, i);
                else
                    newTimestamp = db.findLastTimestamp(deviceId, 1, i);
                if (outTimestamp == 0)
                    outTimestamp = newTimestamp;
                if (outTimestamp != 0 && newTimestamp != 0){
                    if (!last) {
                        if (newTimestamp < outTimestamp)
                            outTimestamp = newTimestamp;
                    } else if (newTimestamp > outTimestamp)
                        outTimestamp = newTimestamp;
                }
            }
        } else {
            if (!last)
                outTimestamp = db.findFirstTimestamp(deviceId, 1, 0);
            else
                outTimestamp = db.findLastTimestamp(deviceId, 1, 0);
        }
        return outTimestamp;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // A null text leaves out the negative button; its empty handler lets the button just close
        // the dialog.
        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        builder.setTitle(title);

        @SuppressLint("InflateParams")
        View view = View.inflate(builder.getContext(), R.layout.dialog_create_report, null);
        final TextView textViewDateRange = (TextView) view.findViewById(R.id.textViewDateRange);
        final EditText editTextReportFrom = (EditText) view.findViewById(R.id.editTextReportFrom);
        final EditText editTextReportFromHour = (EditText) view.findViewById(R.id.editTextReportFromHour);
        final EditText editTextReportTo = (EditText) view.findViewById(R.id.editTextReportTo);
        final EditText editTextReportToHour = (EditText) view.findViewById(R.id.editTextReportToHour);

        final Button buttonReportFrom = (Button) view.findViewById(R.id.buttonReportFrom);
        final Button buttonReportFromHour = (Button) view.findViewById(R.id.buttonReportFromHour);
        final Button buttonReportTo = (Button) view.findViewById(R.id.buttonReportTo);
        final Button buttonReportToHour = (Button) view.findViewById(R.id.buttonReportToHour);

        // Only the from-date is usable at first; each accepted step enables the next field, and
        // picking an earlier step again disables or clears the later ones.
        editTextReportFromHour.setEnabled(false);
        buttonReportFromHour.setEnabled(false);
        editTextReportTo.setEnabled(false);
        buttonReportTo.setEnabled(false);
        editTextReportToHour.setEnabled(false);
        buttonReportToHour.setEnabled(false);

        // Used for the messages shown to the user, in the device's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        final StoreDatabase db = new StoreDatabase(getActivity());
        // Reads the track row by id; if several rows matched, the last one read would win, and an
        // empty result leaves track null.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM track WHERE id = ?", new String[]{String.valueOf(trackId)});
        cursor.moveToFirst();
        LBTrack track = null;
        while (!cursor.isAfterLast()) {
            track = db.readTrack(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        // If the track's start and end are equal, its timestamp field is used as the end of the
        // range. A track without a row leaves both bounds missing.
        if (track != null) {
            firstTimestamp = track.timestampStart;
            if (track.timestampStart == track.timestampEnd)
                lastTimestamp = track.timestamp;
            else
                lastTimestamp = track.timestampEnd;
        }
        db.close();
        // Zero, from a missing row or an unset field, falls back to the current time, so the range
        // collapses to now rather than starting in 1970.
        if (firstTimestamp == 0)
            firstTimestamp = (int) (System.currentTimeMillis() / 1000);

        if (lastTimestamp == 0)
            lastTimestamp = (int) (System.currentTimeMillis() / 1000);

        // Multiplying by 1000L widens to long first; current epoch seconds times an int 1000 would
        // overflow.
        textViewDateRange.setText(getString(R.string.data_range, sdf.format(new Date(firstTimestamp * 1000L)), sdf.format(new Date(lastTimestamp * 1000L))));

        buttonReportFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // The from-date picker opens on the track's first day.
                calendar.setTime(new Date(firstTimestamp * 1000L));
                datePickerDialog = new DatePickerDialog(builder.getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // A new from-date voids the from time and everything after it, so the
                        // from-time must be picked again before the to-date opens.
                        fromTimestamp = 0;
                        fromYear = year;
                        fromMonth = month;
                        fromDay = day;
                        editTextReportFromHour.setText("");
                        editTextReportTo.setText("");
                        editTextReportToHour.setText("");
                        // DatePicker months are zero-based, so month 0 is shown as 01.
                        editTextReportFrom.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month + 1, day));
                        editTextReportFromHour.setEnabled(true);
                        buttonReportFromHour.setEnabled(true);
                        editTextReportTo.setEnabled(false);
                        buttonReportTo.setEnabled(false);
                        editTextReportToHour.setEnabled(false);
                        buttonReportToHour.setEnabled(false);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Below API 21 the date limits are not set here, so any date can be picked and
                // only the time checks below keep the range inside the track.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    datePickerDialog.getDatePicker().setMinDate(firstTimestamp * 1000L);
                    datePickerDialog.getDatePicker().setMaxDate(lastTimestamp * 1000L);
                    datePickerDialog.setTitle("");
                    datePickerDialog.show();
                } else {
                    datePickerDialog.setTitle("");
                    datePickerDialog.show();
                }
            }
        });

        buttonReportFromHour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The time picker starts at the track's first hour and minute, whatever date was
                // picked.
                calendar.setTimeInMillis(firstTimestamp * 1000L);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                timePickerDialog = new TimePickerDialog(builder.getContext(), new TimePickerDialog.OnTimeSetListener() {
                   @Override
                   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                       Calendar cal = Calendar.getInstance();
                       // Calendar.set with these five fields keeps the seconds and milliseconds of
                       // the current time; the /1000 drops the milliseconds and later minute
                       // truncation drops the seconds.
                       cal.set(fromYear, fromMonth, fromDay, hourOfDay, minute);
                       fromTimestamp = (int) (cal.getTime().getTime() / 1000L);
                       // A new from time drops the chosen to time, which must be picked again.
                       toTimestamp = 0;
                       // Both sides are cut to whole minutes, so a pick in the track's first
                       // minute passes: with firstTimestamp 1030 and a from time of 1025, both
                       // become 1020 and the check is false.
                       if (fromTimestamp / 60 * 60 < firstTimestamp / 60 * 60){
                           fromTimestamp = 0;
                           Toast.makeText(getActivity(), getString(R.string.date_should_be_after, sdf.format(new Date(firstTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
                       } else if (fromTimestamp / 60 * 60 > lastTimestamp / 60 * 60){
                           // A from time past the track's end is clamped to lastTimestamp rather
                           // than cleared, and none of the to fields change.
                           fromTimestamp = lastTimestamp;
                           Toast.makeText(getActivity(), getString(R.string.date_should_be_before, sdf.format(new Date(lastTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
                       } else {
                           // Accepted: the to fields are cleared and only the to-date is enabled,
                           // since the to-time needs a date first.
                           editTextReportTo.setText("");
                           editTextReportToHour.setText("");
                           editTextReportFromHour.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                           editTextReportTo.setEnabled(true);
                           buttonReportTo.setEnabled(true);
                           editTextReportToHour.setEnabled(false);
                           buttonReportToHour.setEnabled(false);
                       }
                   }
                }, hour, minute, true);
                timePickerDialog.setTitle("");
                timePickerDialog.show();
            }
        });

        buttonReportTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // Unlike the from-date, this picker opens on today's date; on API 21+ the limits
                // below still keep it between the from time and the track's end.
                datePickerDialog = new DatePickerDialog(builder.getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        toYear = year;
                        toMonth = month;
                        toDay = day;
                        toTimestamp = 0;
                        editTextReportToHour.setText("");
                        editTextReportTo.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month + 1, day));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    long start = fromTimestamp * 1000L;
                    long end = lastTimestamp * 1000L;
                    datePickerDialog.getDatePicker().setMinDate(start);
                    // The maximum is never set below the minimum: with lastTimestamp 1510 and a
                    // from time of 1535, both truncate to 1500 and pass the from check, so end is
                    // below start and the maximum becomes 1535000.
                    datePickerDialog.getDatePicker().setMaxDate(end >= start ? end : start);
                    datePickerDialog.setTitle("");
                    datePickerDialog.show();
                } else {
                    datePickerDialog.setTitle("");
                    datePickerDialog.show();
                }
                // The to-time controls are enabled as soon as the to-date picker opens, before a
                // date is picked.
                editTextReportToHour.setEnabled(true);
                buttonReportToHour.setEnabled(true);
            }
        });

        buttonReportToHour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The to-time picker starts at the track's last hour and minute.
                calendar.setTimeInMillis(lastTimestamp * 1000L);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                timePickerDialog = new TimePickerDialog(builder.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(toYear, toMonth, toDay, hourOfDay, minute);
                        toTimestamp = (int) (cal.getTime().getTime() / 1000L);
                        // Only the to time is cut to the minute here, so a to time in the track's
                        // last minute is accepted; a to time before the from time, compared to the
                        // second, is rejected. Either rejection resets it to 0, which keeps the
                        // report from being sent.
                        if (toTimestamp / 60 * 60 > lastTimestamp){
                            toTimestamp = 0;
                            Toast.makeText(getActivity(), getString(R.string.date_should_be_before, sdf.format(new Date(lastTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
                        } else if (toTimestamp < fromTimestamp){
                            toTimestamp = 0;
                            Toast.makeText(getActivity(), getString(R.string.date_should_be_after_from), Toast.LENGTH_SHORT).show();
                        } else
                            editTextReportToHour.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                    }
                }, hour, minute, true);
                timePickerDialog.setTitle("");
                timePickerDialog.show();
            }
        });

        builder.setView(view);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Checks only the to time; once onStart has run, the button's own listener set
                // there is called instead.
                if (toTimestamp == 0){
                    Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                } else if (listener != null)
                    // Timestamps are truncated to full minutes
                    listener.onCreateReport(reportName, fromTimestamp / 60 * 60, toTimestamp / 60 * 60);
            }
        });

        // Full ignores any picked range and reports the track bounds without minute truncation.
        builder.setNeutralButton(getString(R.string.full), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onCreateReport(reportName, firstTimestamp, lastTimestamp);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null)
        {
            // Replacing the click listener here keeps the dialog open when the from- or to-time is
            // missing, which the builder's listener cannot do.
            Button positiveButton = (Button) dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the builder's handler, this also requires a from time, and it
                    // dismisses the dialog itself only after a report request, as a View listener
                    // does not close it.
                    if (fromTimestamp == 0 || toTimestamp == 0){
                        Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                    } else {
                        if (listener != null)
                            listener.onCreateReport(reportName, fromTimestamp / 60 * 60, toTimestamp / 60 * 60);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Closes any picker left open when the configuration changes; only the last date and time
     * pickers created are tracked.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (timePickerDialog != null)
            timePickerDialog.dismiss();
        if (datePickerDialog != null)
            datePickerDialog.dismiss();
    }
}
