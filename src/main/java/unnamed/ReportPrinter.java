/*
 * Builds a text report for the activity's device and time range, using {tag} markup for layout,
 * then turns it into printer bytes and writes them out. print first fills a StringBuffer with a
 * header, temperature blocks per channel, optional humidity and door blocks, a legend and a
 * footer. It reads the values from activity.report and from range queries on activity.database. It
 * then writes the init and code-table commands, encodes the text as CP852, rewrites each
 * recognised tag into command bytes in a single pass, and writes the result, a paper feed and 1024
 * zero bytes. The activity given to the constructor supplies every value and string.
 */
package unnamed;

import android.app.ProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.ReportActivity;

public final class ReportPrinter implements ReportActivity.ReportMarker {

    @Override
    public final void print(ProgressDialog dialog, PrinterStreams printer) throws IOException {
        ReportActivity activity = this.activity;
        // A null activity throws NullPointerException here, before anything is sent to the
        // printer.
        Objects.requireNonNull(activity);
        StringBuffer buffer = new StringBuffer();
        // Each range end is printed as a date line and, under a blank label, a time line, both in
        // the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The title is upper-cased, stripped of diacritics and wrapped in {center}{h}. The
        // trailing {reset} clears the {h} font flag before the body starts.
        buffer.append(String.format("{center}{h}%s{br}{br}{reset}",
                DeviceUtils.removeDiacritics(activity.getString(R.string.report_report).toUpperCase(), false, false)));
        buffer.append("--------------------------------{br}{br}");
        StringBuilder deviceLine = new StringBuilder();
        // The helper writes the padded label into deviceLine, and the device id is appended after
        // it. Every label in the report is built with the same width of 20, so the values line up
        // in one column.
        TextBuilder.appendReportText(activity, R.string.report_device, false, false, new StringBuilder(), ":", 20, deviceLine);
        buffer.append(deviceLine.append(activity.report.deviceId).toString());
        buffer.append("{br}");
        StringBuilder nameLine = new StringBuilder();
        TextBuilder.appendReportText(activity, R.string.report_type, false, false, new StringBuilder(), ":", 20, nameLine);
        buffer.append(nameLine.append(activity.resolveReportName(activity.report.deviceTypeName, activity.reportName)).toString());
        buffer.append("{br}");
        buffer.append(DeviceUtils.padRight(DeviceUtils.removeDiacritics(activity.getString(R.string.report_from), false, false) + ":", 20)
                + dateFormat.format(new Date(activity.startTimestamp * 1000L)));
        buffer.append("{br}");
        // The empty label is padded to the same width so the time sits directly under the date
        // above it.
        buffer.append(DeviceUtils.padRight(DeviceUtils.removeDiacritics("", false, false), 20)
                + timeFormat.format(new Date(activity.startTimestamp * 1000L)));
        buffer.append("{br}");
        buffer.append(DeviceUtils.padRight(DeviceUtils.removeDiacritics(activity.getString(R.string.report_to), false, false) + ":", 20)
                + dateFormat.format(new Date(activity.endTimestamp * 1000L)));
        buffer.append("{br}");
        buffer.append(DeviceUtils.padRight(DeviceUtils.removeDiacritics("", false, false), 20)
                + timeFormat.format(new Date(activity.endTimestamp * 1000L)));
        buffer.append("{br}");

        // The 533 device type reports four temperature channels, labelled T1 to T4, and any other
        // device reports one, labelled T1.
        int channels = activity.is533Device ? 4 : 1;
        for (int channel = 0; channel < channels; channel++) {
            buffer.append(TextBuilder.newBuilder("T").append(channel + 1).toString());
            buffer.append("{br}");
            // Data type 1 is queried for this channel over the range. A result of Float.MAX_VALUE
            // is treated as no samples, and then only a single no-data line is printed for the
            // channel.
            float lowest = activity.database.minValueAlt(activity.report.deviceId, 1, channel,
                    activity.startTimestamp, activity.endTimestamp);
            if (lowest == Float.MAX_VALUE) {
                buffer.append(activity.getString(R.string.report_no_data));
                buffer.append("{br}");
            } else {
                StringBuilder lowLimitLine = new StringBuilder();
                // The low alarm limit for this channel is printed with one decimal and a
                // degree-Celsius suffix after the label that the helper put into lowLimitLine.
                buffer.append(lowLimitLine.append(String.format(TextBuilder.appendLocalizedAndGetLocale(activity, R.string.report_low_short,
                        false, false, new StringBuilder(), ":", 20, lowLimitLine),
                        "%.1f\u00b0C", Float.valueOf(activity.report.alarmTemperatureLow[channel]))).toString());
                buffer.append("{br}");
                StringBuilder highLimitLine = new StringBuilder();
                buffer.append(highLimitLine.append(String.format(TextBuilder.appendLocalizedAndGetLocale(activity, R.string.report_high_short,
                        false, false, new StringBuilder(), ":", 20, highLimitLine),
                        "%.1f\u00b0C", Float.valueOf(activity.report.alarmTemperatureHigh[channel]))).toString());
                buffer.append("{br}");
                StringBuilder alarmLine = new StringBuilder();
                TextBuilder.appendReportText(activity, R.string.report_outside_time_short, false, false, new StringBuilder(), ":", 20, alarmLine);
                // The time this channel spent outside its alarm limits comes from the activity and
                // is printed through formatDuration.
                buffer.append(alarmLine.append(DeviceUtils.formatDuration(activity.getTemperatureAlarmTime(channel))).toString());
                buffer.append("{br}");
                StringBuilder lowestLine = new StringBuilder();
                TextBuilder.appendReportText(activity, R.string.report_lowest_short, false, false, new StringBuilder(), ":", 20, lowestLine);
                TextBuilder.appendToBuffer(lowestLine,
                        lowest == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                                : String.format(Locale.getDefault(), "%.1f\u00b0C", Float.valueOf(lowest)), buffer, "{br}");
                // The highest value is queried separately and checked for Float.MAX_VALUE on its
                // own, in case this query has no data even though the minimum did.
                float highest = activity.database.maxValueAlt(activity.report.deviceId, 1, channel,
                        activity.startTimestamp, activity.endTimestamp);
                StringBuilder highestLine = new StringBuilder();
                TextBuilder.appendReportText(activity, R.string.report_highest_short, false, false, new StringBuilder(), ":", 20, highestLine);
                TextBuilder.appendToBuffer(highestLine,
                        highest == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                                : String.format(Locale.getDefault(), "%.1f\u00b0C", Float.valueOf(highest)), buffer, "{br}");
                // The linear average comes from averageSample and is forced to no data whenever
                // the minimum was missing.
                float linearAverage = activity.database.averageSample(activity.report.deviceId, 1, channel,
                        activity.startTimestamp, activity.endTimestamp);
                if (lowest == Float.MAX_VALUE) {
                    linearAverage = Float.MAX_VALUE;
                }
                StringBuilder linearAverageLine = new StringBuilder();
                TextBuilder.appendReportText(activity, R.string.report_linear_avg_short, false, false, new StringBuilder(), ":", 20, linearAverageLine);
                TextBuilder.appendToBuffer(linearAverageLine,
                        linearAverage == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                                : String.format(Locale.getDefault(), "%.1f\u00b0C", Float.valueOf(linearAverage)), buffer, "{br}");
                // This second average is computed by the activity rather than by a database query,
                // and it is printed under its own label after the linear average.
                double average = activity.computeAverageTemperature(channel);
                if (lowest == Float.MAX_VALUE) {
                    average = Float.MAX_VALUE;
                }
                StringBuilder averageLine = new StringBuilder();
                TextBuilder.appendReportText(activity, R.string.report_average, false, false, new StringBuilder(), ":", 20, averageLine);
                // Float.MAX_VALUE is widened to double here, so the average uses the same no-data
                // marker as the float readings.
                TextBuilder.appendToBuffer(averageLine,
                        average == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                                : String.format(Locale.getDefault(), "%.1f\u00b0C", Double.valueOf(average)), buffer, "{br}");
            }
        }

        // There is one humidity block, on channel 0 with data type 3, printed only when the
        // activity reports a humidity sensor. Its limits and values use a percent sign instead of
        // degrees.
        if (activity.hasHumidity) {
            StringBuilder lowLimitLine = new StringBuilder();
            buffer.append(lowLimitLine.append(String.format(TextBuilder.appendLocalizedAndGetLocale(activity, R.string.report_low_rh_short,
                    false, false, new StringBuilder(), ":", 20, lowLimitLine),
                    "%.1f%%", Float.valueOf(activity.report.alarmHumidityLow))).toString());
            buffer.append("{br}");
            StringBuilder highLimitLine = new StringBuilder();
            buffer.append(highLimitLine.append(String.format(TextBuilder.appendLocalizedAndGetLocale(activity, R.string.report_high_rh_short,
                    false, false, new StringBuilder(), ":", 20, highLimitLine),
                    "%.1f%%", Float.valueOf(activity.report.alarmHumidityHigh))).toString());
            buffer.append("{br}");
            buffer.append(DeviceUtils.padRight(DeviceUtils.removeDiacritics(activity.getString(R.string.report_time_outside_rh_short), false, false) + ":", 20)
                    + DeviceUtils.formatDuration(activity.getHumidityAlarmTime()));
            buffer.append("{br}");
            // The humidity queries use maxValue and minValue, unlike the temperature block, and
            // each result is checked for Float.MAX_VALUE separately.
            float highest = activity.database.maxValue(activity.report.deviceId, 3, 0,
                    activity.startTimestamp, activity.endTimestamp);
            StringBuilder highestLine = new StringBuilder();
            TextBuilder.appendReportText(activity, R.string.report_highest_rh_short, false, false, new StringBuilder(), ":", 20, highestLine);
            TextBuilder.appendToBuffer(highestLine,
                    highest == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                            : String.format(Locale.getDefault(), "%.1f%%", Float.valueOf(highest)), buffer, "{br}");
            float min = activity.database.minValue(activity.report.deviceId, 3, 0,
                    activity.startTimestamp, activity.endTimestamp);
            StringBuilder minLine = new StringBuilder();
            TextBuilder.appendReportText(activity, R.string.report_lowest_rh_short, false, false, new StringBuilder(), ":", 20, minLine);
            TextBuilder.appendToBuffer(minLine,
                    min == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                            : String.format(Locale.getDefault(), "%.1f%%", Float.valueOf(min)), buffer, "{br}");
            float average = activity.database.averageValue(activity.report.deviceId, 3, 0,
                    activity.startTimestamp, activity.endTimestamp);
            // With no highest humidity reading the average is also printed as no data. The minimum
            // is printed as returned.
            if (highest == Float.MAX_VALUE) {
                average = Float.MAX_VALUE;
            }
            StringBuilder averageLine = new StringBuilder();
            TextBuilder.appendReportText(activity, R.string.report_average_rh_short, false, false, new StringBuilder(), ":", 20, averageLine);
            TextBuilder.appendToBuffer(averageLine,
                    average == Float.MAX_VALUE ? activity.getString(R.string.report_no_data)
                            : String.format(Locale.getDefault(), "%.1f%%", Float.valueOf(average)), buffer, "{br}");
        }

        // The door block covers two doors for the 533 type and one for any other device, labelled
        // D1 and D2.
        if (activity.hasDoor) {
            int doors;
            if (activity.is533Device) {
                doors = 2;
            } else {
                doors = 1;
            }
            for (int door = 0; door < doors; door++) {
                buffer.append(TextBuilder.newBuilder("D").append(door + 1).toString());
                buffer.append("{br}");
                // The sample count for data type 10 is queried with the device id as a string and
                // without the time range. A count of zero prints no data for that door and skips
                // its two lines.
                if (activity.database.countSamples(activity.report.deviceId + "", door, 10) == 0) {
                    buffer.append(activity.getString(R.string.report_no_data));
                    buffer.append("{br}");
                } else {
                    StringBuilder countLine = new StringBuilder();
                    // The opening count is alarmDoor for this door truncated to int, followed
                    // directly by the localized times string with no space in between.
                    buffer.append(countLine.append(String.format(TextBuilder.appendLocalizedAndGetLocale(activity, R.string.report_doors_opened_short,
                            false, false, new StringBuilder(), ":", 20, countLine), "%d%s",
                            Integer.valueOf((int) activity.report.alarmDoor[door]), activity.getString(R.string.report_times)))
                            .toString());
                    buffer.append("{br}");
                    StringBuilder openTimeLine = new StringBuilder();
                    TextBuilder.appendReportText(activity, R.string.report_doors_open_time, false, false, new StringBuilder(), ":", 20, openTimeLine);
                    // The summed type-10 values over the range are printed as a duration, giving
                    // the total open time.
                    buffer.append(openTimeLine.append(DeviceUtils.formatDuration(activity.database.sumValue(
                            activity.report.deviceId, 10, door, activity.startTimestamp, activity.endTimestamp))).toString());
                    buffer.append("{br}");
                }
            }
        }

        // The legend is fixed text rather than string resources, and only its accented words go
        // through removeDiacritics.
        buffer.append("--------------------------------{br}")
                .append("DL - dolny{br}")
                .append("GN - " + DeviceUtils.removeDiacritics("g\u00f3rny", false, false) + "{br}")
                .append("T  - temperatura{br}")
                .append("RH - " + DeviceUtils.removeDiacritics("wilgotno\u015b\u0107", false, false) + "{br}")
                .append("D  - drzwi{br}")
                .append("--------------------------------{br}{br}");
        // The print time is the current time, formatted with the default locale because none is
        // passed.
        SimpleDateFormat printDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The footer is centered: the printed-at time, a dotted signature line with the supervisor
        // label, then the version and app name inside <<< >>>.
        buffer.append(TextBuilder.newBuilder("{center}").append(activity.getString(R.string.report_printed_at)).append(":{br}{center}")
                        .append(printDateFormat.format(new Date())).append("{br}{br}{br}").toString())
                .append("{center}.............................{br}{center}" + activity.getString(R.string.report_supervisor) + "{br}{br}{br}")
                .append(String.format("{center}<<< %s >>>{br}", activity.getString(R.string.app_version)))
                .append(String.format("{center}<<< %s >>>{br}{br}{br}", activity.getString(R.string.app_name)));

        // The printer is checked only after the whole text is built, so a null printer fails here
        // before any bytes are written.
        Objects.requireNonNull(printer);
        // Initialise the printer and reset the font and style settings
        byte[] init = {27, 64, 27, 50, 27, 73, 0, 27, 33, 0, 29, 76, 0, 0};
        // Every write holds the printer's monitor. The nested block further down re-enters the
        // same monitor, which Java allows.
        synchronized (printer) {
            printer.writeBytes(init);
        }
        // Select the character code table
        byte[] codePage = {27, 116, 4};
        synchronized (printer) {
            printer.writeBytes(codePage);
        }

        String text = buffer.toString();
        Objects.requireNonNull(text, "The s is null");
        // CP852 is a single-byte charset that matches ASCII, so the brace and tag characters keep
        // their ASCII byte values and the loop below can scan bytes. An unknown charset would
        // throw UnsupportedEncodingException, which is an IOException.
        byte[] textBytes = text.getBytes("CP852");
        Objects.requireNonNull(textBytes, "The b is null");
        int length = textBytes.length;
        // Six bytes are reserved for the header. No tag rewrite emits more bytes than the tag took
        // up, for example {br} drops from 4 bytes to 1 and {reset} from 7 to 6, so the output
        // never passes this size.
        byte[] out = new byte[length + 6];
        // The header is the same six bytes that {reset} emits, so the printer starts with no
        // styles, matching fontFlags at 0.
        out[0] = 27;
        out[1] = 33;
        out[2] = 0;
        out[3] = 27;
        out[4] = 73;
        out[5] = 0;
        int outLength = 6;
        byte fontFlags = 0;
        // A value of 0 means no '{' has been seen yet. Otherwise it is the index in out just after
        // the latest '{'.
        int tagStart = 0;

        // Copy the text and replace {tag} markup with ESC/POS commands
        for (int i = 0; i < length; i++) {
            byte current = textBytes[i];
            int next = outLength + 1;
            // Every byte is copied first, and next is where the following byte goes unless a
            // recognised tag moves it back.
            out[outLength] = current;
            if (current == '{') {
                tagStart = next;
            } else if (current == '}' && tagStart >= 1) {
                // tagEnd is the index of '}' in out, so the tag name is the bytes from tagStart up
                // to tagEnd.
                int tagEnd = next - 1;
                // Only names of at most six bytes, such as center, are examined. Longer brace text
                // stays in the output as literal text.
                if (tagEnd - 6 <= tagStart) {
                    boolean enable = true;
                    int nameStart = tagStart;
                    // A leading '/' makes this a closing tag, which clears the style instead of
                    // setting it, and it is skipped when hashing.
                    if (out[tagStart] == '/') {
                        enable = false;
                        nameStart = tagStart + 1;
                    }

                    // Case-insensitive hash of the tag name
                    int hash = 0;
                    for (int idx = nameStart; idx < tagEnd; idx++) {
                        int ch = out[idx] & 0xff;
                        if (ch >= 'A' && ch <= 'Z') {
                            ch += 32;
                        }
                        // For example, br hashes to 98 * 31 + 114 = 3152, and BR gives the same
                        // result because upper-case letters are lowered first.
                        hash = hash * 31 + ch;
                    }

                    // pos is the index of the '{'. The command bytes overwrite the tag from there,
                    // and setting next just after them removes the rest of the tag text from the
                    // output.
                    int pos = tagStart - 1;
                    switch (hash) {
                        case 3152:
                            // {br}: line feed
                            out[pos] = 10;
                            next = pos + 1;
                            break;
                        case 115:
                            // {s}
                            fontFlags = (byte) (enable ? fontFlags | 0x01 : fontFlags & ~0x01);
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = fontFlags;
                            next = pos + 3;
                            break;
                        case 98:
                            // {b}
                            fontFlags = (byte) (enable ? fontFlags | 0x08 : fontFlags & ~0x08);
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = fontFlags;
                            next = pos + 3;
                            break;
                        case 104:
                            // {h}
                            fontFlags = (byte) (enable ? fontFlags | 0x10 : fontFlags & ~0x10);
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = fontFlags;
                            next = pos + 3;
                            break;
                        case 119:
                            // {w}
                            fontFlags = (byte) (enable ? fontFlags | 0x20 : fontFlags & ~0x20);
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = fontFlags;
                            next = pos + 3;
                            break;
                        case 117:
                            // {u}
                            fontFlags = (byte) (enable ? fontFlags | 0x80 : fontFlags & ~0x80);
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = fontFlags;
                            next = pos + 3;
                            break;
                        case 105:
                            // {i}
                            out[pos] = 27;
                            out[pos + 1] = 73;
                            out[pos + 2] = (byte) (enable ? 1 : 0);
                            next = pos + 3;
                            break;
                        case 108404047:
                            // {reset}: clear all styles
                            out[pos] = 27;
                            out[pos + 1] = 33;
                            out[pos + 2] = 0;
                            out[pos + 3] = 27;
                            out[pos + 4] = 73;
                            out[pos + 5] = 0;
                            next = pos + 6;
                            // Zeroing the flags keeps later style tags from resending styles that
                            // were cleared here.
                            fontFlags = 0;
                            break;
                        case 3317767:
                            // {left}
                            out[pos] = 27;
                            out[pos + 1] = 97;
                            out[pos + 2] = 0;
                            next = pos + 3;
                            break;
                        case -1364013995:
                            // {center}
                            out[pos] = 27;
                            out[pos + 1] = 97;
                            out[pos + 2] = 1;
                            next = pos + 3;
                            break;
                        case 108511772:
                            // {right}
                            out[pos] = 27;
                            out[pos + 1] = 97;
                            out[pos + 2] = 2;
                            next = pos + 3;
                            break;
                        // An unrecognised tag leaves next unchanged, so its text stays in the
                        // output.
                        default:
                            break;
                    }
                }
            }
            // outLength moves to the next write position: one past the copied byte, or one past
            // the command bytes when a tag was rewritten.
            outLength = next;
        }

        synchronized (printer) {
            byte[] fixed = new byte[outLength];
            // Only the first outLength bytes are sent, which trims the unused tail of the
            // oversized buffer.
            System.arraycopy(out, 0, fixed, 0, outLength);

            synchronized (printer) {
                printer.writeBytes(fixed);
            }
        }

        // Feed the paper
        byte[] feed = {27, 74, 110};
        synchronized (printer) {
            printer.writeBytes(feed);
        }

        byte[] padding = new byte[1024];
        // The zero block is written straight to printer.output, outside writeBytes and the
        // monitor, and flush then pushes out everything still buffered.
        printer.output.write(padding);
        printer.output.flush();
    }

    /**
     * Set once by the constructor. print reads all report data and strings from it.
     */
    public final ReportActivity activity;

    public ReportPrinter(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }
}
