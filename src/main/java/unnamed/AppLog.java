/*
 * Appends timestamped lines to a per-day file and HTML table rows to per-hour files, and lists or
 * deletes the files in the external Logs folder. createNewLog checks the write permission and then
 * calls createFile, which sets both formatters, creates the folders, picks the day's file and
 * writes a device-info line. write and writeLogTimes rely on timeFormat, logFile and logDir being
 * set before they run. Each write opens its file in append mode, writes, and closes it, and any
 * exception is swallowed.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static file logger writing one file per day into logDir. StoreLoggerApplication sets timeFormat,
 * logDir and logFile under the app's files dir; createNewLog sets them under external storage, in a
 * folder called name with a Logs subfolder. Until then they are null, and writes fail silently.
 */
public class AppLog {
    /**
     * Date-only pattern, used only to build the day file's name.
     */
    private static SimpleDateFormat timeFormatter;
    /**
     * Millisecond timestamp placed in front of every line and table row.
     */
    public static SimpleDateFormat timeFormat;

    public static File logFile;

    public static File logDir;
    /**
     * Folder under external storage. It must be set before createFile and before the clear and
     * list methods, which all build their paths from it.
     */
    public static String name;

    public static void createNewLog(Context context) {
        // Without the permission nothing is set up, so the static fields keep whatever they held
        // before.
        if (!DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            printLog("No WRITE_EXTERNAL_STORAGE permission");
            return;
        }

        createFile();
    }

    private static void createFile() {
        // Both formatters are created fresh on each call and use the default locale and time zone.
        timeFormatter = new SimpleDateFormat("yyyy-MM-dd");
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        try {
            File rootDir = new File(Environment.getExternalStorageDirectory(), name);

            // mkdir creates a single level, so the root folder is made before Logs. Neither result
            // is checked.
            if (!rootDir.exists())
                rootDir.mkdir();

            logDir = new File(Environment.getExternalStorageDirectory(), name + "/Logs");

            if (!logDir.exists())
                logDir.mkdir();

            // The date is fixed here, so a process that keeps running past midnight goes on
            // writing to the file of the day createFile ran.
            logFile = new File(logDir, ("log_" + timeFormatter.format(new Date())) + ".log");

            write("[DEVICE_INFO] " + android.os.Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ", " +
                    android.os.Build.DEVICE + ", " +
                    android.os.Build.MODEL + ", " +
                    Build.PRODUCT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void write(String data) {
        AppLog.printLog(data);

        // The true flag appends, so repeated sessions on one day add to the same file. The stream
        // is closed on a failed write too.
        try (FileOutputStream outputStream = new FileOutputStream(logFile, true)) {
            // Each line is the timestamp, four spaces, the text and a newline, encoded with the
            // platform's default charset.
            String timeString = timeFormat.format(System.currentTimeMillis());

            outputStream.write((timeString + "    " + data + "\n").getBytes());
            outputStream.flush();
        } catch (Exception ignore) {
        }
    }


    /**
     * Appends a row with a timestamp and three numbers to the given hour's file, coloring any
     * value above 200 red: 250 is red and 200 stays black.
     */
    public static void writeLogTimes(int hour, int repeat, int time1, int time2) {
        try {
            // Hour files sit in logDir beside the day files and are named by the bare hour number,
            // such as log_7.log. Rows from different days therefore collect in the same file.
            File hourFile = new File(logDir, "log_" + hour + ".log");

            String timeString = timeFormat.format(System.currentTimeMillis());

            String data = String.format("<tr>" +
                            "<td>%s</td>" +
                            "<td style=\"color:%s\">%d</td>" +
                            "<td style=\"color:%s\">%d</td>" +
                            "<td style=\"color:%s\">%d</td>" +
                            "</tr>",
                    timeString,
                    repeat > 200 ? "red" : "black",
                    repeat,
                    time1 > 200 ? "red" : "black",
                    time1,
                    time2 > 200 ? "red" : "black",
                    time2);

            try (FileOutputStream outputStream = new FileOutputStream(hourFile, true)) {
                outputStream.write((data + "\n").getBytes());
                outputStream.flush();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same hour file, but the row holds the timestamp and one free-text cell.
     */
    public static void writeLogTimes(int hour, String data2) {
        try {
            File hourFile = new File(logDir, "log_" + hour + ".log");

            String timeString = timeFormat.format(System.currentTimeMillis());

            String data = String.format("<tr><td>%s</td><td>%s</td></tr>", timeString, data2);

            try (FileOutputStream outputStream = new FileOutputStream(hourFile, true)) {
                outputStream.write((data + "\n").getBytes());
                outputStream.flush();
            }
        } catch (Exception ignore) {
        }
    }

    public static void clearLogsOlderThan(int days) {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");

        if (dir.exists()) {
            File[] files = dir.listFiles();

            // listFiles returns null when the path is not a directory or cannot be read.
            if (files == null) return;

            for (File file : files) {
                // The cutoff is now minus the given days in long milliseconds, so 7 gives
                // 604,800,000 ms. Files modified exactly at the cutoff are deleted too, and 0
                // deletes every file not dated in the future.
                long diff = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;

                if (file.lastModified() <= diff) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes every entry directly inside Logs and ignores whether each delete succeeded.
     */
    public static void clearLogs() {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");

        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files == null) return;

            for (File file : files)
                file.delete();
        }
    }

    /**
     * Returns null when the folder is missing or cannot be listed; otherwise it returns the array,
     * which may be empty.
     */
    public static File[] getFiles() {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");

        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files == null) return null;

            return files;
        }

        return null;
    }

    public static void printLog(String text) {
    }

    /**
     * Same as write: the line goes to the day's file in logDir.
     */
    public static void log(String data) {
        write(data);
    }
}
