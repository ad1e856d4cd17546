package pl.draterel.store_logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.LBTrack;
import unnamed.DeviceConfig;
import unnamed.StoreDatabase;

/**
 * Stored data for the report tests: one LB-523 logger with a door input, a finished track and a
 * track still in progress (both recorded the logger), temperature and door samples.
 */
final class ReportsFixture {
    static final int DEVICE_ID = 501;
    static final String DEVICE_NAME = "Chlodnia_1";
    /** Minute-aligned start of the samples. */
    static final int T0 = 1700000040;
    /** Temperature in tenths, one a minute from T0 (limits 2.0 and 8.0). */
    static final int[] TEMPERATURES = {50, 20, 60, 90, 85, 70, 40, 40, 40, 40, 40};
    /** Door samples: offset from T0 and open time in tenths of a second. */
    static final int[][] DOOR = {{30, 100}, {90, 0}, {150, 250}};

    LBTrack finished;
    LBTrack inProgress;

    ReportsFixture(Context app) {
        app.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).edit()
                .putInt("moduleType", 0).commit();
        StoreDatabase db = new StoreDatabase(app);
        DeviceConfig config = new DeviceConfig();
        config.deviceId = DEVICE_ID;
        config.name = DEVICE_NAME;
        config.typeName = "LB-523";
        config.deviceType = 2;
        config.alarmTemperatureLow[0] = 2;
        config.alarmTemperatureHigh[0] = 8;
        config.alarmDoor[0] = 3;
        db.saveDeviceConfig(config);

        SQLiteDatabase sql = db.getWritableDatabase();
        finished = track(sql, "WX1234", "T-01", T0, T0 + 3600, T0 + 3600);
        inProgress = track(sql, "WX5678", "T-02", T0 + 7200, T0 + 7300, T0 + 7200);
        db.saveTrackDevice(finished.id, config);
        db.saveTrackDevice(inProgress.id, config);

        for (int i = 0; i < TEMPERATURES.length; i++) {
            // Eleven samples land at T0, T0+60 up to T0+600, all in table "501_1_0".
            sample(sql, DEVICE_ID + "_1_0", T0 + i * 60, TEMPERATURES[i]);
        }
        for (int[] door : DOOR) {
            // Door samples go to table "501_10_0", e.g. T0+30 with 100 tenths, which is 10 s open.
            sample(sql, DEVICE_ID + "_10_0", T0 + door[0], door[1]);
        }
        db.close();
    }

    private static LBTrack track(SQLiteDatabase sql, String car, String trip, int start, int last, int end) {
        ContentValues row = new ContentValues();
        row.put("userCarId", car);
        row.put("userTrackId", trip);
        row.put("timestampStart", start);
        row.put("timestamp", last);
        row.put("timestampEnd", end);
        row.put("gpsDistance", 0);
        LBTrack track = new LBTrack();
        // insert returns a long row id, or -1 when the insert fails.
        track.id = (int) sql.insert("track", null, row);
        track.userCarId = car;
        track.userTrackId = trip;
        track.timestampStart = start;
        track.timestamp = last;
        track.timestampEnd = end;
        return track;
    }

    private static void sample(SQLiteDatabase sql, String table, int timestamp, int value) {
        ContentValues row = new ContentValues();
        row.put("timestamp", timestamp);
        row.put("deviceId", DEVICE_ID);
        row.put("value", value);
        row.put("step", 1);
        // The name starts with a digit, as in 501_1_0, so it has to be quoted to be valid as an
        // SQL table name.
        sql.insert("'" + table + "'", null, row);
    }

    /** Mean kinetic temperature of the samples (dH/R = 10000 K), as the report prints it. */
    static double mkt(int[] tenths) {
        double sum = 0;
        // Each sample gives exp(-10000 / T), with T in kelvin: 50 tenths is 5.0 °C, which is
        // 278.15 K.
        for (int t : tenths) sum += Math.exp(-10000.0 / (t / 10.0 + 273.15));
        // An empty array gives 0/0 here, so the result is NaN.
        return -10000.0 / Math.log(sum / tenths.length) - 273.15;
    }
}
