/*
 * Keeps a logger app's SQLite store of devices, per-series sample tables, report rows, tracks,
 * per-track device snapshots and GPS points. saveDeviceConfig first calls saveReport once per
 * series, which creates a table named "<deviceId>_<inputType>_<position>" and a matching report
 * row, and then writes the device row. storeSamples then sends each record of a decoded packet
 * through insertSample into those same tables, so the tables must exist before samples arrive. The
 * query methods read the tables back, with readings and alarm limits kept as integers in tenths
 * and turned back into floats on read. Three static caches are shared by every instance: removed
 * flags per device, the newest stored timestamp per device, and the newest accepted timestamp per
 * packed series key. The held Context is used for preferences and service starts until close
 * clears it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Schema version 9 lives in "data.sqlite". A fresh install builds the full schema in onCreate,
 * while older files are migrated step by step in onUpgrade.
 */
public class StoreDatabase extends SQLiteOpenHelper {
    /**
     * Maps a deviceId to its removed flag, so isDeviceRemoved can answer without a query.
     * markDeviceRemoved writes true and deleteDevice writes false. Once an entry exists, the
     * database is not read again for that id.
     */
    public static SparseBooleanArray removedDevices = new SparseBooleanArray();
    /**
     * Keyed by the decimal string of deviceId. It holds the highest timestamp insertSample has
     * handled for any series of that device and never moves backwards.
     */
    public static HashMap<String, Integer> lastTimestamps = new HashMap<>();
    /**
     * Keyed by the packed series int built in insertSample. It holds the newest accepted timestamp
     * per series and drives the saveInterval throttle.
     */
    public static SparseIntArray lastSeriesTimestamps = new SparseIntArray();
    /**
     * Needed by saveReport and onCreate for SharedPreferences and service starts. close sets it to
     * null, so those paths can't run on an instance after close.
     */
    public Context context;

    public StoreDatabase(Context context) {
        // Raising the version number triggers onUpgrade on existing files. The migrations there
        // are keyed to versions 3 through 9.
        super(context, "data.sqlite", null, 9);
        this.context = context;
    }

    /**
     * The order text is appended after "ORDER BY id" as given, so callers pass a direction such as
     * "ASC" or "DESC". A null order leaves the row order to SQLite. Each row is mapped by
     * readTrack, which relies on the track table's column positions.
     */
    public ArrayList<LBTrack> queryTracks(String order) {
        ArrayList<LBTrack> arrayList = new ArrayList<LBTrack>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        if (order != null) {
            cursor = db.rawQuery("SELECT * FROM track ORDER BY id " + order, new String[]{});
        } else {
            cursor = db.rawQuery("SELECT * FROM track", new String[]{});
        }
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned. The same first/loop/close pattern is used by every reader in
        // the class.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            LBTrack track = this.readTrack(cursor);

            arrayList.add(track);
            cursor.moveToNext();
        }

        cursor.close();
        return arrayList;
    }

    /**
     * saveReport carries the existing configId over when it rewrites a report row, so a bump made
     * here survives later saves of the same series.
     */
    public void incrementReportConfig(int reportId) {
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("UPDATE report SET configId = configId + 1 WHERE id = " + reportId);
    }

    /**
     * record indexes the parallel arrays of the packet. inputType 1 reads profileA to profileD by
     * position, and any other type reads profileE or profileF. The target table must already
     * exist, which saveReport ensures.
     */
    public final void insertSample(SQLiteDatabase sQLiteDatabase, int inputType, LBData LBData, int record, int position) {
        if (LBData.moduleType == 1) {
            // When moduleType is 1, the timestamp snaps to the nearest multiple of saveInterval. With saveInterval
            // 60, a timestamp of 125 gives round(2.083) = 2, so it becomes 120 and the offset is
            // 5. Samples more than saveInterval/2 past the grid point, or landing in the future, are
            // dropped.
            long steps = Math.round(LBData.timestamps[record] * 1.0 / ((double) LBData.saveInterval));
            // The snapped value is in seconds. The future check below compares it with the current
            // time divided by 1000, so timestamps are Unix seconds.
            int snapped = (int) (steps * LBData.saveInterval);

            if (LBData.timestamps[record] - snapped > LBData.saveInterval / 2 || snapped > System.currentTimeMillis() / 1000) {
                return;
            }
            // The snapped timestamp is written back into the packet's own array. storeSamples
            // calls this method several times for the same record, and later calls see the already
            // snapped value, which rounds to itself. For example, 120 stays 120.
            LBData.timestamps[record] = snapped;
        }

        // Archive packets skip the throttle and are inserted for every record that survives
        // snapping.
        if (!LBData.isArchiveData && LBData.moduleType == 1) {
            // The series key packs the input type, the position and deviceId into one int. For
            // input type 10, position 1 and deviceId 1234 the key is 101001234. Keys stay distinct
            // only while deviceId is below 1,000,000, and large input types can overflow int.
            int key = 10000000 * inputType + 1000000 * position + LBData.deviceId;

            // The value v is read before any refresh. On the first sample for a key, v is -1. The
            // put below loads the newest timestamp from the series' own table, but this call still
            // compares against -1, so the sample is accepted.
            int v = lastSeriesTimestamps.get(key, -1);
            // The check is v <= 0 rather than v == -1 because findLastTimestamp returns 0 for an
            // empty table. An empty series is therefore looked up again until a positive timestamp
            // is cached.
            if (v <= 0) {
                lastSeriesTimestamps.put(key, this.findLastTimestamp(LBData.deviceId, inputType, position));
            }

            // Throttle. Once a key has a known value, a sample is stored only when it is at least
            // saveInterval seconds after the last accepted one. The cache only ever moves forward.
            if (LBData.timestamps[record] - v >= LBData.saveInterval || v == -1) {
                // Since v is the value read before the refresh, a first sample with v == -1 always
                // overwrites the value just loaded from the table.
                if (v < LBData.timestamps[record]) {
                    lastSeriesTimestamps.put(key, LBData.timestamps[record]);
                }
            } else {
                return;
            }
        }

        // The row holds deviceId, timestamp, value in tenths (for example 21.5 becomes 215) and
        // step. The hide column takes its table default of 0.
        ContentValues contentValues = new ContentValues();

        contentValues.put("deviceId", LBData.deviceId);
        contentValues.put("timestamp", LBData.timestamps[record]);

        // A position outside the cases below puts no "value" key, so the row is inserted with a
        // NULL value.
        if (inputType == 1) {
            switch (position) {
                case 0:
                    contentValues.put("value", LBData.profileA[record] * 10f);
                    break;

                case 1:
                    contentValues.put("value", LBData.profileB[record] * 10f);
                    break;

                case 2:
                    contentValues.put("value", LBData.profileC[record] * 10f);
                    break;

                case 3:
                    contentValues.put("value", LBData.profileD[record] * 10f);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    contentValues.put("value", LBData.profileE[record] * 10f);
                    break;

                case 1:
                    contentValues.put("value", LBData.profileF[record] * 10f);
                    break;
            }
        }
        // step is read back by loadSamplesWithGaps, where step * 60 gives the expected spacing in
        // seconds between samples.
        contentValues.put("step", LBData.interval);

        // timestamp is the table's primary key, so with CONFLICT_IGNORE a second sample at the
        // same second is dropped and the first one stays. A re-sent archive therefore adds no
        // duplicates.
        sQLiteDatabase.insertWithOnConflict("'" + LBData.deviceId + "_" + inputType + "_" + position + "'", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The per-device cache is updated even when the insert above was ignored as a duplicate.
        Integer integer = lastTimestamps.get("" + LBData.deviceId);

        if (integer == null || integer < LBData.timestamps[record]) {
            lastTimestamps.put("" + LBData.deviceId, LBData.timestamps[record]);
        }
    }

    /**
     * A cache hit returns at once. On a miss the device row is read, and no row gives false. The
     * result of the query is not put into the cache.
     */
    public boolean isDeviceRemoved(int deviceId) {
        if (removedDevices.indexOfKey(deviceId) >= 0) {
            return removedDevices.get(deviceId);
        } else {
            SQLiteDatabase db = getReadableDatabase();

            boolean removed = false;

            Cursor cursor = db.rawQuery("SELECT removed FROM device WHERE deviceId = ?", new String[]{String.valueOf(deviceId)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                removed = cursor.getInt(0) == 1;

                cursor.moveToNext();
            }
            cursor.close();

            return removed;
        }
    }

    /**
     * Expects the column order of listReportsForTrack's SELECT: id, name, input, deviceId,
     * inputType, deviceType, tableName, four low/high temperature pairs, the humidity pair, the
     * door pair, configId and deviceTypeName. Each limit is divided by 10 back into units.
     */
    public final DataSeries readReportRow(Cursor cursor) {
        DataSeries series = new DataSeries();
        // Each counter holds the index of the next column, so col 0 is read into id and i6 ends at
        // 6.
        int i = 0 + 1;

        series.id = cursor.getInt(0);
        int i2 = i + 1;

        series.name = cursor.getString(i);
        int i3 = i2 + 1;

        series.input = cursor.getInt(i2);
        int i4 = i3 + 1;

        series.deviceId = cursor.getInt(i3);
        int i5 = i4 + 1;

        series.inputType = cursor.getInt(i4);
        int i6 = i5 + 1;

        series.deviceType = cursor.getInt(i5);

        // Column 6 (tableName) is read only to step past it.
        cursor.getString(i6++);

        // Columns 7 to 14 hold low and high interleaved per input. For example, input 0 takes
        // columns 7 and 8, and input 3 takes columns 13 and 14.
        for (int i7 = 0; i7 < 4; i7++) {
            series.alarmTemperatureLow[i7] = cursor.getInt(i6++) / 10f;
            series.alarmTemperatureHigh[i7] = cursor.getInt(i6++) / 10f;
        }
        series.alarmHumidityLow = cursor.getInt(i6++) / 10f;
        series.alarmHumidityHigh = cursor.getInt(i6++) / 10f;
        series.alarmDoor[0] = cursor.getInt(i6++) / 10f;
        series.alarmDoor[1] = cursor.getInt(i6++) / 10f;

        // Column 19 (configId) is stepped over, and deviceTypeName is read from column 20.
        cursor.getInt(i6++);
        series.deviceTypeName = cursor.getString(i6);

        return series;
    }

    /**
     * A soft delete: the row stays with removed = 1, and the cache entry lets isDeviceRemoved
     * return true without a query.
     */
    public void markDeviceRemoved(int deviceId) {
        getWritableDatabase().execSQL("UPDATE device SET removed = 1 WHERE deviceId = " + deviceId);
        removedDevices.append(deviceId, true);
    }

    /**
     * Archive packets never touch the device table. For live packets, the limits come from the
     * packet and are stored in tenths with an UPDATE keyed by deviceId, which changes only rows
     * that already exist.
     */
    public void saveDevice(LBData LBData, int trackId) {
        if (!LBData.isArchiveData) {
            DeviceConfig findDevice = findDevice(LBData.deviceId);
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues;

            if (findDevice == null) {
                contentValues = new ContentValues();

                for (int i = 0; i < 4; i++) {
                    // Limits are stored in tenths, so a limit of 21.5 is stored as 215.
                    contentValues.put("alarmTemperatureLow" + (i + 1), (int) (LBData.minValues[i] * 10));
                    contentValues.put("alarmTemperatureHigh" + (i + 1), (int) (LBData.maxValues[i] * 10));
                }
                contentValues.put("alarmHumidityLow", (int) (LBData.levelLow * 10));
                contentValues.put("alarmHumidityHigh", (int) (LBData.levelHigh * 10));
                contentValues.put("alarmDoor1", LBData.limits[0] * 10);
                contentValues.put("alarmDoor2", LBData.limits[1] * 10);
                writableDatabase.update("device", contentValues, "deviceId = ?", new String[]{String.valueOf(LBData.deviceId)});
            } else {
                // The device's stored settings are copied into trackDevice for this track before
                // any change below, so the track keeps the limits that were stored when it saw the
                // device.
                saveTrackDevice(trackId, findDevice);
                // A matching name means only the limits change. A different name takes the rename
                // path, because name is the device table's primary key and the row has to be
                // written again under the new key.
                if (TextUtils.equals(LBData.name, findDevice.name)) {
                    contentValues = new ContentValues();

                    for (int i = 0; i < 4; i++) {
                        contentValues.put("alarmTemperatureLow" + (i + 1), (int) (LBData.minValues[i] * 10));
                        contentValues.put("alarmTemperatureHigh" + (i + 1), (int) (LBData.maxValues[i] * 10));
                    }
                    contentValues.put("alarmHumidityLow", (int) (LBData.levelLow * 10));
                    contentValues.put("alarmHumidityHigh", (int) (LBData.levelHigh * 10));
                    contentValues.put("alarmDoor1", (int) LBData.limits[0] * 10);
                    contentValues.put("alarmDoor2", (int) LBData.limits[1] * 10);

                    writableDatabase.update("device", contentValues, "deviceId = ?", new String[]{String.valueOf(LBData.deviceId)});
                } else {
                    // On rename, the stored config, not the packet, supplies every limit. Only the
                    // name comes from the packet.
                    findDevice.name = LBData.name;
                    // The old row must be removed first, or the replace under the new name would
                    // leave a second row with the same deviceId. deleteDevice also caches the
                    // device as not removed.
                    deleteDevice(findDevice.deviceId);
                    writableDatabase = getWritableDatabase();
                    contentValues = new ContentValues();

                    contentValues.put("deviceId", findDevice.deviceId);
                    contentValues.put("deviceType", findDevice.deviceType);
                    contentValues.put("name", findDevice.name);
                    contentValues.put("typeName", findDevice.typeName);

                    for (int i = 0; i < 4; i++) {
                        contentValues.put("alarmTemperatureLow" + (i + 1), (int) (findDevice.alarmTemperatureLow[i] * 10));
                        contentValues.put("alarmTemperatureHigh" + (i + 1), (int) (findDevice.alarmTemperatureHigh[i] * 10));
                    }
                    contentValues.put("alarmHumidityLow", (int) (findDevice.alarmHumidityLow * 10));
                    contentValues.put("alarmHumidityHigh", (int) (findDevice.alarmHumidityHigh * 10));
                    contentValues.put("alarmDoor1", (int) (findDevice.alarmDoor[0] * 10));
                    contentValues.put("alarmDoor2", (int) (findDevice.alarmDoor[1] * 10));
                    contentValues.put("id", findDevice.id);
                    contentValues.put("ipAddress", findDevice.ipAddress);

                    contentValues.put("inputConfigs", findDevice.inputConfigs);
                    // removed is not in the values, so the rewritten row takes the column default
                    // of 0.
                    writableDatabase.replace("device", null, contentValues);
                }
            }
        }
    }

    /**
     * Only the timestamp and gpsDistance columns of the track row change. An unknown trackId
     * updates nothing.
     */
    public void updateTrackTimestamp(int trackId, int timestamp, int gpsDistance) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("gpsDistance", gpsDistance);

        db.update("track", values, "id = ?", new String[]{"" + trackId});
    }

    /**
     * A packet with an empty or null name stores nothing. Otherwise the series layout is chosen
     * once, and then every record is inserted into each enabled series.
     */
    public void storeSamples(LBData LBData) {
        if (TextUtils.isEmpty(LBData.name)) {
            return;
        }
        SQLiteDatabase sQLiteDatabase = getWritableDatabase();
        int deviceID = LBData.deviceId;

        // The stored deviceType decides whether a second series exists. When no device row is
        // found, the packet's mode is used in its place.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT deviceType FROM device WHERE deviceId = ? LIMIT 1", new String[]{"" + deviceID});

        cursor.moveToFirst();

        int deviceType = -1;

        while (!cursor.isAfterLast()) {
            deviceType = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();

        // -1 is the marker for "no device row found", since stored types start at 0.
        if (deviceType == -1) {
            deviceType = LBData.mode;
        }
        for (int record = 0; record < LBData.recordCount; record++) {
            /**
             * For titles with the checked model string, up to four type-1 series (positions 0 to
             * 3) and up to two type-10 series (positions 0 and 1) are written, each gated by its
             * flag. These are the same type/position pairs that saveDeviceConfig's six-series
             * branch creates tables for.
             */
            if (LBData.title.contains("LB-533")) {
                for (int i4 = 0; i4 < 4; i4++) {
                    if (LBData.sensorFlags[i4]) {
                        insertSample(sQLiteDatabase, 1, LBData, record, i4);
                    }
                }
                for (int i5 = 0; i5 < 2; i5++) {
                    if (LBData.doorFlags[i5]) {
                        insertSample(sQLiteDatabase, 10, LBData, record, i5);
                    }
                }
            } else {
                // Any other device has one type-1 series at position 0. A non-zero deviceType adds
                // a second series at position 0: type 10 when deviceType is 2, otherwise type 3.
                insertSample(sQLiteDatabase, 1, LBData, record, 0);
                if (deviceType != 0) {
                    insertSample(sQLiteDatabase, deviceType == 2 ? 10 : 3, LBData, record, 0);
                }
            }
        }
    }

    /**
     * This creates the sample tables and report rows for every series of the device, then writes
     * the device row. reportId ends up as the report id of the last saved series, and is stored as
     * the device "id".
     */
    public void saveDeviceConfig(DeviceConfig deviceConfig) {
        // In the branch whose typeName lacks the checked substring, reportId keeps the id of the
        // input-0 series, because the second call's return value is not kept.
        int reportId = 0;
        // Two layouts are created: one or two series, or six series numbered as input 0 to 5 with
        // the type/position pairs that storeSamples writes to.
        if (!deviceConfig.typeName.contains("533")) {
            reportId = saveReport(deviceConfig, 0, 1, 0);
            if (deviceConfig.deviceType != 0) {
                saveReport(deviceConfig, 1, deviceConfig.deviceType == 2 ? 10 : 3, 0);
            }

        } else {
            saveReport(deviceConfig, 0, 1, 0);
            saveReport(deviceConfig, 1, 1, 1);
            saveReport(deviceConfig, 2, 1, 2);
            saveReport(deviceConfig, 3, 1, 3);
            saveReport(deviceConfig, 4, 10, 0);
            reportId = saveReport(deviceConfig, 5, 10, 1);
        }
        SQLiteDatabase sQLiteDatabase = getWritableDatabase();
        String name = deviceConfig.name;

        // Looks up whichever device row already holds this name. name is the primary key, so at
        // most one row comes back.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT deviceId, deviceType, name, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4, alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, typeName, ipAddress FROM device WHERE name = ?", new String[]{name});

        cursor.moveToFirst();

        DeviceConfig deviceConfig2 = null;

        while (!cursor.isAfterLast()) {
            deviceConfig2 = new DeviceConfig();
            deviceConfig2.deviceId = cursor.getInt(0);
            deviceConfig2.deviceType = cursor.getInt(1);
            deviceConfig2.name = cursor.getString(2);

            int i3 = 3;

            for (int i4 = 0; i4 < 4; i4++) {
                deviceConfig2.alarmTemperatureLow[i4] = cursor.getInt(i3++) / 10f;
                deviceConfig2.alarmTemperatureHigh[i4] = cursor.getInt(i3++) / 10f;
            }

            deviceConfig2.alarmHumidityLow = cursor.getInt(i3++) / 10f;
            deviceConfig2.alarmHumidityHigh = cursor.getInt(i3++) / 10f;

            for (int i4 = 0; i4 < 2; i4++) {
                deviceConfig2.alarmDoor[i4] = cursor.getInt(i3++) / 10f;
            }
            deviceConfig2.typeName = cursor.getString(i3++);
            deviceConfig2.ipAddress = cursor.getString(i3);
            cursor.moveToNext();
        }
        cursor.close();
        // The service is started with the "configId" command only when the name already belongs to
        // a different deviceId.
        if (!(deviceConfig2 == null || deviceConfig2.deviceId == deviceConfig.deviceId)) {
            Context context = this.context;
            Intent intent = new Intent(context, StoreDataService.class);
            intent.putExtra("command", "configId");
            context.startService(intent);
        }

        // If this deviceId is stored under another name, that row is deleted. The replace below is
        // keyed on name and would otherwise leave both rows.
        DeviceConfig findDevice = findDevice(deviceConfig.deviceId);

        if (!(findDevice == null || TextUtils.equals(deviceConfig.name, findDevice.name))) {
            deleteDevice(findDevice.deviceId);
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put("deviceId", deviceConfig.deviceId);
        contentValues.put("deviceType", deviceConfig.deviceType);
        contentValues.put("name", deviceConfig.name);
        contentValues.put("typeName", deviceConfig.typeName);

        for (int i5 = 0; i5 < 4; i5++) {
            contentValues.put("alarmTemperatureLow" + (i5 + 1), (int) (deviceConfig.alarmTemperatureLow[i5] * 10));
            contentValues.put("alarmTemperatureHigh" + (i5 + 1), (int) (deviceConfig.alarmTemperatureHigh[i5] * 10));
        }
        contentValues.put("alarmHumidityLow", (int) (deviceConfig.alarmHumidityLow * 10));
        contentValues.put("alarmHumidityHigh", (int) (deviceConfig.alarmHumidityHigh * 10));
        contentValues.put("alarmDoor1", (int) (deviceConfig.alarmDoor[0] * 10));
        contentValues.put("alarmDoor2", (int) (deviceConfig.alarmDoor[1] * 10));
        // The device's "id" column receives the report id chosen above, not the deviceId.
        contentValues.put("id", reportId);
        contentValues.put("ipAddress", deviceConfig.ipAddress);

        contentValues.put("inputConfigs", deviceConfig.inputConfigs);
        // REPLACE deletes any row with the same name and inserts a fresh one, so removed goes back
        // to its default of 0.
        sQLiteDatabase.replace("device", null, contentValues);
    }

    /**
     * Only the first temperature pair and the humidity pair are kept per track, stored in tenths.
     * The key (trackId, deviceId) makes a repeat call overwrite the snapshot.
     */
    public void saveTrackDevice(int trackId, DeviceConfig deviceConfig) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("trackId", trackId);
        contentValues.put("deviceId", deviceConfig.deviceId);
        contentValues.put("name", deviceConfig.name);
        contentValues.put("tempAlarmLow", (int) (deviceConfig.alarmTemperatureLow[0] * 10));
        contentValues.put("tempAlarmHigh", (int) (deviceConfig.alarmTemperatureHigh[0] * 10));
        contentValues.put("humAlarmLow", (int) (deviceConfig.alarmHumidityLow * 10));
        contentValues.put("humAlarmHigh", (int) (deviceConfig.alarmHumidityHigh * 10));
        // listTrackDevices reads this column back as deviceType at index 7.
        contentValues.put("deviceType2", deviceConfig.deviceType);

        db.replace("trackDevice", null, contentValues);
    }

    @Override
    public synchronized void close() {
        super.close();
        this.context = null;
    }

    @SuppressLint("CommitPrefEdits")
    public final int saveReport(DeviceConfig deviceConfig, int input, int inputType, int inputPosition) {
        SQLiteDatabase sQLiteDatabase = getWritableDatabase();

        // deviceId goes in through %s as a string and the two ints through %d. For example, device
        // 1234, type 10, position 1 gives table '1234_10_1'.
        sQLiteDatabase.execSQL(String.format("CREATE TABLE IF NOT EXISTS '%s_%d_%d' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp));", "" + deviceConfig.deviceId, inputType, inputPosition));

        ContentValues values = new ContentValues();

        values.put("name", deviceConfig.name);
        values.put("input", input);
        values.put("deviceId", deviceConfig.deviceId);
        values.put("inputType", inputType);
        values.put("inputPosition", inputPosition);
        values.put("deviceType", deviceConfig.deviceType);

        for (int i4 = 0; i4 < 4; i4++) {
            values.put("alarmTemperatureLow" + (i4 + 1), (int) (deviceConfig.alarmTemperatureLow[i4] * 10));
            values.put("alarmTemperatureHigh" + (i4 + 1), (int) (deviceConfig.alarmTemperatureHigh[i4] * 10));
        }

        values.put("alarmHumidityLow", (int) (deviceConfig.alarmHumidityLow * 10));
        values.put("alarmHumidityHigh", (int) (deviceConfig.alarmHumidityHigh * 10));

        for (int i5 = 0; i5 < 2; i5++) {
            values.put("alarmDoor" + (i5 + 1), (int) (deviceConfig.alarmDoor[i5] * 10));
        }

        // Matches the table name created above without the quotes, for example "1234_10_1".
        values.put("tableName", deviceConfig.deviceId + "_" + inputType + "_" + inputPosition);
        values.put("deviceTypeName", deviceConfig.typeName);

        // findReportId returns 0 when no row exists. Issued ids start at 1, so a positive value
        // means the series is already known.
        int reportId = findReportId(deviceConfig.name, inputType, inputPosition);
        if (reportId > 0) {
            SQLiteDatabase readableDatabase = getReadableDatabase();

            Cursor cursor = readableDatabase.rawQuery("SELECT configId FROM report WHERE id = ?", new String[]{String.valueOf(reportId)});

            cursor.moveToFirst();

            int leftValue = 0;

            while (!cursor.isAfterLast()) {
                leftValue = cursor.getInt(0);

                cursor.moveToNext();
            }
            cursor.close();
            values.put("id", reportId);
            // REPLACE rebuilds the row from these values, so configId has to be copied in here.
            // Otherwise any bump from incrementReportConfig would fall back to the default of 0.
            values.put("configId", leftValue);
        } else {
            // The preference remembers the last issued
            // report id so numbering continues when the report table is empty. If the highest id
            // is 5, the new id is 6. If the table is empty and the preference holds 12, the new id
            // is 13.
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS);

            SQLiteDatabase readableDatabase = getReadableDatabase();

            Cursor cursor = readableDatabase.rawQuery("SELECT id FROM report ORDER BY id DESC LIMIT 1;", null);

            cursor.moveToFirst();

            int leftValue = 0;

            while (!cursor.isAfterLast()) {
                leftValue = cursor.getInt(0);

                cursor.moveToNext();
            }
            cursor.close();

            // 0 means the report table had no row, so numbering continues from the stored
            // preference.
            if (leftValue == 0) {
                leftValue = sharedPreferences.getInt("reportId", 0);
            }
            reportId = leftValue + 1;
            values.put("id", reportId);
            Context context = this.context;
            // For a new report id the service is started twice, first with the "logId" command and
            // then with "configId".
            Intent intent = new Intent(context, StoreDataService.class);
            intent.putExtra("command", "logId");
            context.startService(intent);

            context = this.context;
            intent = new Intent(context, StoreDataService.class);
            intent.putExtra("command", "configId");
            context.startService(intent);

            // apply saves the preference in the background. The value stored is the id just
            // issued, which is the base for numbering once the table is empty.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("reportId", reportId);
            editor.apply();
        }

        // The row is keyed on (name, inputType, inputPosition), so a later save of the same series
        // overwrites it rather than adding another row.
        sQLiteDatabase.replace("report", null, values);

        return reportId;
    }

    /**
     * Builds a quoted SQL list. For example, {"a","b"} gives "('a','b')". An empty array throws
     * StringIndexOutOfBoundsException, because lastIndexOf(",") returns -1 and substring(0, -1)
     * fails.
     */
    public final String toSqlList(String[] strArr) {
        StringBuilder stringBuilder = new StringBuilder("(");
        int length = strArr.length;

        for (int i = 0; i < length; i++) {
            stringBuilder.append("'");
            stringBuilder.append(strArr[i]);
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        return stringBuilder.toString().substring(0, stringBuilder.lastIndexOf(",")) + ")";
    }

    /**
     * A hard delete of the device row only. Its sample tables and report rows stay, and the cache
     * now records the device as not removed.
     */
    public void deleteDevice(int deviceId) {
        getWritableDatabase().delete("device", "deviceId = ?", new String[]{String.valueOf(deviceId)});
        removedDevices.append(deviceId, false);
    }

    /**
     * Writes only the timestampEnd column of the given track.
     */
    public void updateTrackEnd(int trackId, int timestampEnd) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("timestampEnd", timestampEnd);

        db.update("track", values, "id = ?", new String[]{"" + trackId});
    }

    /**
     * Returns the average of visible values in [timeStart, timeEnd], in tenths converted to units.
     * avg() always yields one row, and getInt truncates the average to a whole number of tenths.
     */
    public float averageValue(int deviceId, int type, int position, int timeStart, int timeEnd) {
        // With no visible row in range, avg returns NULL and getInt yields 0. The result is then
        // 0f, and Float.MAX_VALUE is never returned here.
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT avg(value) FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float average = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            average = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return average;
    }

    /**
     * Runs the same query as averageValue and returns the same value: the visible average in
     * tenths, truncated by getInt and divided by 10.
     */
    public float averageSample(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT avg(value) FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float average = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            average = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return average;
    }

    /**
     * Returns visible samples in ascending time with values still in tenths. SELECT * maps column
     * 0 to timestamp, 2 to value and 3 to step, with deviceId at 1 unused. Values and steps are
     * cast to short, so anything beyond the short range wraps.
     */
    public ArrayList loadSamplesWithGaps(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM '" + (deviceId + "_" + type + "_" + position) + "' AS t WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp", new String[]{timeStart + "", timeEnd + ""});
        ArrayList arrayList = new ArrayList();

        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            Sample sample = new Sample();

            sample.timestamp = rawQuery.getInt(0);
            sample.value = (short) rawQuery.getInt(2);
            sample.step = (short) rawQuery.getInt(3);

            // A single missing reading between two samples is filled with a copy of the current one
            if (!arrayList.isEmpty()) {
                Sample sample2 = (Sample) arrayList.get(arrayList.size() - 1);

                // deviceId and type are reused here as scratch: the gap in seconds to the previous
                // sample and the expected spacing of step * 60. The query was already built from
                // their first values.
                deviceId = sample.timestamp - sample2.timestamp;
                type = sample.step * 60;

                // t is the current sample's timestamp again, read straight from the cursor.
                int t = rawQuery.getInt(0);

                // With step 0 there is no spacing to compare, so only two fixed gaps are filled. A
                // 60 s gap gets a point at t - 30, and a 20 s gap gets one at t - 10.
                if (type == 0) {
                    if (deviceId == 60) {
                        sample2 = new Sample();
                        sample2.timestamp = t - 30;
                        sample2.value = (short) rawQuery.getInt(2);
                        sample2.step = (short) rawQuery.getInt(3);
                        arrayList.add(sample2);
                    }
                    if (deviceId == 20) {
                        sample2 = new Sample();
                        sample2.timestamp = t - 10;
                        sample2.value = (short) rawQuery.getInt(2);
                        sample2.step = (short) rawQuery.getInt(3);
                        arrayList.add(sample2);
                    }
                } else if (deviceId == type * 2) {
                    sample2 = new Sample();
                    sample2.timestamp = sample.timestamp - type;
                    sample2.value = (short) rawQuery.getInt(2);
                    sample2.step = (short) rawQuery.getInt(3);
                    arrayList.add(sample2);
                }
            }
            arrayList.add(sample);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return arrayList;
    }

    /**
     * The table is "<deviceId>_<type>_<position>", while the parameters take the position second
     * and the type third. Any failure, such as a missing table, returns 0.
     */
    public int countSamples(String deviceId, int position, int type) {
        try {
            // Uses the writable database and counts every row, hidden ones included, unlike the
            // other readers.
            SQLiteDatabase writableDatabase = getWritableDatabase();
            StringBuilder append = new StringBuilder().append("SELECT count(*) FROM '").append(deviceId).append("_").append(type).append("_").append(position);

            int count = 0;

            Cursor rawQuery = writableDatabase.rawQuery(append.append("'").toString(), null);
            rawQuery.moveToFirst();

            while (!rawQuery.isAfterLast()) {
                count = rawQuery.getInt(0);

                rawQuery.moveToNext();
            }
            rawQuery.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when no row matches. deviceId is not a key of the device table, so when several
     * rows share it, the last row read wins. Limits are turned from tenths back into units.
     */
    public DeviceConfig findDevice(int deviceId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();

        DeviceConfig deviceConfig = null;
        Cursor rawQuery = readableDatabase.rawQuery("SELECT deviceId, deviceType, name, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4, alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, typeName, id, removed, ipAddress FROM device WHERE deviceId = ?", new String[]{String.valueOf(deviceId)});

        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            deviceConfig = new DeviceConfig();
            deviceConfig.deviceId = rawQuery.getInt(0);
            deviceConfig.deviceType = rawQuery.getInt(1);
            deviceConfig.name = rawQuery.getString(2);

            int i2 = 3;

            for (int i3 = 0; i3 < 4; i3++) {
                deviceConfig.alarmTemperatureLow[i3] = rawQuery.getInt(i2++) / 10f;
                deviceConfig.alarmTemperatureHigh[i3] = rawQuery.getInt(i2++) / 10f;
            }

            deviceConfig.alarmHumidityLow = rawQuery.getInt(i2++) / 10f;
            deviceConfig.alarmHumidityHigh = rawQuery.getInt(i2++) / 10f;

            for (int i4 = 0; i4 < 2; i4++) {
                deviceConfig.alarmDoor[i4] = rawQuery.getInt(i2++) / 10f;
            }
            deviceConfig.typeName = rawQuery.getString(i2++);
            // id holds the report id saved by saveDeviceConfig, and removed is true only for the
            // stored value 1.
            deviceConfig.id = rawQuery.getInt(i2++);
            deviceConfig.removed = rawQuery.getInt(i2++) == 1;
            deviceConfig.ipAddress = rawQuery.getString(i2);

            rawQuery.moveToNext();
        }
        rawQuery.close();

        return deviceConfig;
    }

    /**
     * Builds lightweight configs from the per-track snapshots. Only the first temperature pair and
     * the humidity pair are filled, from columns 3 to 6, and column 0 (trackId) is skipped.
     */
    public ArrayList<DeviceConfig> listTrackDevices(int trackId) {
        SQLiteDatabase readableDatabase = getReadableDatabase();

        ArrayList<DeviceConfig> arrayList = new ArrayList<>();

        Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM trackDevice WHERE trackId = ?", new String[]{String.valueOf(trackId)});

        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            DeviceConfig deviceConfig = new DeviceConfig();

            rawQuery.getInt(0);

            deviceConfig.deviceId = rawQuery.getInt(1);
            deviceConfig.name = rawQuery.getString(2);
            deviceConfig.alarmTemperatureLow[0] = rawQuery.getInt(3) / 10f;
            deviceConfig.alarmTemperatureHigh[0] = rawQuery.getInt(4) / 10f;
            deviceConfig.alarmHumidityLow = rawQuery.getInt(5) / 10f;
            deviceConfig.alarmHumidityHigh = rawQuery.getInt(6) / 10f;
            deviceConfig.deviceType = rawQuery.getInt(7);
            // Every entry gets the same fixed typeName, whatever deviceType was stored.
            deviceConfig.typeName = "LB-518";

            arrayList.add(deviceConfig);
            rawQuery.moveToNext();
        }
        rawQuery.close();

        return arrayList;
    }

    /**
     * Filters on timestamp alone, so points of every track in the window are returned, in no set
     * order. Column 1 is read as latitude and column 2 as longitude, and seconds are turned into
     * milliseconds for Location.
     */
    public ArrayList<Location> loadGpsTrack(int timeStart, int timeEnd) {
        ArrayList<Location> arrayList = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();

        Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?", new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            Location location = new Location("GPS");
            location.setLatitude(rawQuery.getDouble(1));
            location.setLongitude(rawQuery.getDouble(2));
            location.setTime(rawQuery.getInt(3) * 1000L);
            arrayList.add(location);
            rawQuery.moveToNext();
        }

        rawQuery.close();
        return arrayList;
    }

    /**
     * Returns up to limit visible samples not older than timeStart, newest first. Errors are logged
     * and give the samples collected so far.
     */
    public ArrayList loadRecentSamples(int deviceId, int type, int position, int limit, int timeStart) {
        ArrayList arrayList = new ArrayList();
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();

            StringBuilder append = new StringBuilder().append("SELECT timestamp, value, step FROM '").append(deviceId).append("_").append(type).append("_").append(position);
            // The limit is bound as a string parameter, and timestampless rows are not expected
            // since timestamp is the primary key.
            Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?").toString(), new String[]{timeStart + "", limit + ""});
            rawQuery.moveToFirst();

            while (!rawQuery.isAfterLast()) {
                Sample sample = new Sample();
                sample.timestamp = rawQuery.getInt(0);
                sample.value = (short) rawQuery.getInt(1);
                sample.step = (short) rawQuery.getInt(2);
                arrayList.add(sample);
                rawQuery.moveToNext();
            }
            rawQuery.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so deviceId may repeat across rows. This is why findDevice
        // keeps the last row it reads.
        db.execSQL("CREATE TABLE 'device' " + "(" + "'name' text PRIMARY KEY, " + "'deviceId' integer, " + "'deviceType' integer, " + "'alarmTemperatureLow1' integer, " + "'alarmTemperatureHigh1' integer, " + "'alarmTemperatureLow2' integer, " + "'alarmTemperatureHigh2' integer, " + "'alarmTemperatureLow3' integer, " + "'alarmTemperatureHigh3' integer, " + "'alarmTemperatureLow4' integer, " + "'alarmTemperatureHigh4' integer, " + "'alarmHumidityLow' integer, " + "'alarmHumidityHigh' integer, " + "'alarmDoor1' integer, " + "'alarmDoor2' integer, " + "'typeName' text, " + "'id' integer, " + "'removed' integer DEFAULT 0, " + "'ipAddress' text, " + "'inputConfigs' integer " + ");");

        // The composite key (name, inputType, inputPosition) is what saveReport's REPLACE and
        // findReportId rely on.
        db.execSQL("CREATE TABLE 'report' " + "(" + "'name' text, " + "'input' integer, " + "'deviceId' integer, " + "'inputType' integer, " + "'inputPosition' integer, " + "'deviceType' integer, " + "'id' integer, " + "'tableName' text, " + "'alarmTemperatureLow1' integer, " + "'alarmTemperatureHigh1' integer, " + "'alarmTemperatureLow2' integer, " + "'alarmTemperatureHigh2' integer, " + "'alarmTemperatureLow3' integer, " + "'alarmTemperatureHigh3' integer, " + "'alarmTemperatureLow4' integer, " + "'alarmTemperatureHigh4' integer, " + "'alarmHumidityLow' integer, " + "'alarmHumidityHigh' integer, " + "'alarmDoor1' integer, " + "'alarmDoor2' integer, " + "'configId' integer DEFAULT 0, " + "'deviceTypeName' text, " + "PRIMARY KEY (name, inputType, inputPosition)" + ");");

        db.execSQL("CREATE TABLE 'track' (" + "'id' integer PRIMARY KEY AUTOINCREMENT, " + "'userCarId' text, " + "'userTrackId' text, " + "'timestampStart' integer, " + "'timestamp' integer, " + "'timestampEnd' integer, " + "'gpsDistance' integer" + ")");

        db.execSQL("CREATE TABLE 'trackDevice' " + "(" + "'trackId' integer, " + "'deviceId' integer, " + "'name' text, " + "'tempAlarmLow' integer, " + "'tempAlarmHigh' integer, " + "'humAlarmLow' integer, " + "'humAlarmHigh' integer, " + "'deviceType2' integer, " + "PRIMARY KEY (trackId, deviceId)" + ")");

        // The key allows one point per second per track.
        db.execSQL("CREATE TABLE 'gpsTrack' (" + "'trackId' integer, " + "'lat' real, " + "'lng' real, " + "'timestamp' integer, " + "PRIMARY KEY (timestamp, trackId)" + ");");

        int lastTrackId = context.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS).getInt("lastTrackId", 0);

        AppLog.log("[TRACK ID] load " + lastTrackId);

        ContentValues values = new ContentValues();
        values.put("userCarId", "1");
        values.put("userTrackId", "1");
        values.put("timestampStart", 0);
        values.put("timestamp", 0);
        values.put("timestampEnd", 0);
        values.put("gpsDistance", 0);

        // A throwaway row is inserted so that SQLITE_SEQUENCE gets an entry for 'track'. Without
        // it, the UPDATE below would match no row.
        db.insert("track", null, values);

        Cursor cursor = db.rawQuery("SELECT * FROM track ORDER BY ROWID DESC limit 1", new String[]{});
        cursor.moveToFirst();
        LBTrack track = null;

        while (!cursor.isAfterLast()) {
            track = this.readTrack(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        // This assumes the insert above produced a row; track would be null otherwise.
        db.delete("track", "id = ?", new String[]{"" + track.id});
        db.delete("trackDevice", "trackId = ?", new String[]{"" + track.id});
        // AUTOINCREMENT gives the next id as seq + 1. For example, a stored lastTrackId of 41
        // makes the first real track id 42.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = " + lastTrackId + " WHERE name = 'track';");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            sQLiteDatabase.execSQL("ALTER TABLE 'device' ADD 'removed' integer DEFAULT 0;");
        }

        if (oldVersion < 5) {
            sQLiteDatabase.execSQL("ALTER TABLE 'report' ADD 'alarmDoor1' integer DEFAULT 0;");
            sQLiteDatabase.execSQL("ALTER TABLE 'report' ADD 'alarmDoor2' integer DEFAULT 0;");
        }
        if (oldVersion < 6) {
            sQLiteDatabase.execSQL("ALTER TABLE 'report' ADD 'deviceTypeName' text;");
        }
        if (oldVersion < 7) {
            sQLiteDatabase.execSQL("ALTER TABLE 'device' ADD 'ipAddress' text;");
            sQLiteDatabase.execSQL("ALTER TABLE 'device' ADD 'inputConfigs' integer;");
        }
        if (oldVersion < 8) {
            sQLiteDatabase.execSQL("CREATE TABLE 'gpsTrack' (" + "'trackId' integer, " + "'lat' real, " + "'lng' real, " + "'timestamp' integer, " + "PRIMARY KEY (timestamp, trackId)" + ");");
        }
        if (oldVersion < 9) {
            // gpsDistance becomes column 6 of track, the index readTrack reads.
            sQLiteDatabase.execSQL("ALTER TABLE 'track' ADD 'gpsDistance' integer DEFAULT 0;");
        }
    }

    /**
     * Returns the oldest visible timestamp, or 0 when the table is empty.
     */
    public int findFirstTimestamp(int deviceId, int type, int position) {
        // A missing table makes rawQuery throw, and nothing here catches it.
        Cursor rawQuery = getReadableDatabase().rawQuery("SELECT timestamp FROM '" + deviceId + "_" + type + "_" + position + "' WHERE hide = 0 ORDER BY timestamp ASC LIMIT 1", null);
        int timestamp = 0;
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            timestamp = rawQuery.getInt(0);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return timestamp;
    }

    /**
     * Returns the newest visible timestamp, or 0 for an empty table. insertSample's v <= 0 test
     * treats that 0 as unknown. A missing table throws.
     */
    public int findLastTimestamp(int deviceId, int type, int position) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT timestamp FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        int timestamp = 0;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 ORDER BY timestamp DESC LIMIT 1").toString(), null);
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            timestamp = rawQuery.getInt(0);

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return timestamp;
    }

    /**
     * The highest ROWID is the highest track id, since id is the INTEGER PRIMARY KEY. Returns null
     * when the table is empty.
     */
    public LBTrack findLastTrack() {
        SQLiteDatabase readableDatabase = getReadableDatabase();

        Cursor rawQuery = readableDatabase.rawQuery("SELECT * FROM track ORDER BY ROWID DESC limit 1", new String[]{});
        rawQuery.moveToFirst();

        LBTrack track = null;

        while (!rawQuery.isAfterLast()) {
            track = this.readTrack(rawQuery);
            rawQuery.moveToNext();
        }
        rawQuery.close();

        return track;
    }

    /**
     * Returns the largest visible value in the window in units. With no row in range it returns
     * the sentinel Float.MAX_VALUE, unlike averageValue, which gives 0 on the same input.
     */
    public float maxValue(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT value FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float value = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            value = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return value;
    }

    /**
     * Runs the same query as maxValue and returns the same result, including Float.MAX_VALUE for
     * an empty window.
     */
    public float maxValueAlt(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT value FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float value = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            value = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return value;
    }

    /**
     * Returns the smallest visible value in units. An empty window also gives Float.MAX_VALUE, so
     * callers cannot tell "no data" apart by comparing it with maxValue.
     */
    public float minValue(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT value FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float value = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            value = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return value;
    }

    /**
     * Runs the same query as minValue and returns the same value.
     */
    public float minValueAlt(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT value FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        float value = Float.MAX_VALUE;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            value = rawQuery.getInt(0) / 10f;

            rawQuery.moveToNext();
        }
        rawQuery.close();
        return value;
    }

    /**
     * Returns 0 when no report row matches. saveReport treats that 0 as "allocate a new id".
     */
    public int findReportId(String name, int inputType, int inputPosition) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        int reportId = 0;

        Cursor rawQuery = readableDatabase.rawQuery("SELECT id FROM report WHERE name = ? AND inputType = ? AND inputPosition = ?", new String[]{name, inputType + "", inputPosition + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            reportId = rawQuery.getInt(0);

            rawQuery.moveToNext();
        }
        rawQuery.close();

        return reportId;
    }

    public ArrayList<DataSeries> listReportsForTrack(int trackId) {
        // The WHERE on trackDevice.trackId drops report rows without a snapshot, so the LEFT JOIN
        // acts as an inner join. The (trackId, deviceId) key allows one snapshot per device per
        // track, so each report appears at most once. The column order is the one readReportRow
        // expects.
        Cursor rawQuery = getReadableDatabase().rawQuery("SELECT report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName " + " FROM report LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId " + "WHERE trackDevice.trackId = ? ORDER BY id", new String[]{String.valueOf(trackId)});

        ArrayList<DataSeries> arrayList = this.readReports(rawQuery);
        rawQuery.close();
        return arrayList;
    }

    /**
     * Maps every row with readReportRow. The cursor is not closed here, which the caller does.
     */
    public final ArrayList<DataSeries> readReports(Cursor cursor) {
        ArrayList<DataSeries> arrayList = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            arrayList.add(this.readReportRow(cursor));
            cursor.moveToNext();
        }
        return arrayList;
    }

    /**
     * The total in tenths is divided by 10 with long division, which truncates. For example, 1234
     * gives 123. An empty window gives a NULL sum, which getLong reads as 0.
     */
    public long sumValue(int deviceId, int type, int position, int timeStart, int timeEnd) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        StringBuilder append = new StringBuilder().append("SELECT sum(value) FROM '").append(deviceId).append("_").append(type).append("_").append(position);

        long sum = 0;

        Cursor rawQuery = readableDatabase.rawQuery(append.append("' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ").toString(), new String[]{timeStart + "", timeEnd + ""});
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            sum = rawQuery.getLong(0) / 10;

            rawQuery.moveToNext();
        }
        rawQuery.close();

        return sum;
    }

    /**
     * Relies on the track table's column order: id, userCarId, userTrackId, timestampStart,
     * timestamp, timestampEnd and gpsDistance.
     */
    public final LBTrack readTrack(Cursor cursor) {
        LBTrack track = new LBTrack();

        track.id = cursor.getInt(0);
        track.userCarId = cursor.getString(1);
        track.userTrackId = cursor.getString(2);
        track.timestampStart = cursor.getInt(3);
        track.timestamp = cursor.getInt(4);
        track.timestampEnd = cursor.getInt(5);
        track.gpsDistance = cursor.getInt(6);

        return track;
    }
}
