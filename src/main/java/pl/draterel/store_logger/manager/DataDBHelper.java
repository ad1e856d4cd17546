/*
 * Keeps logger devices, their per-input report rows, recording tracks and measurement samples in
 * one SQLite database. Each device input gets its own sample table named
 * deviceId_inputType_position. addDevice creates that table through addReport, addData and
 * insertData fill it, and every read builds the same name again to query it. Alarm thresholds and
 * sample values are stored as integers in tenths and divided by 10 when read. Three static maps
 * hold removal flags and recent timestamps, and all instances share them. The last track id is
 * copied into shared preferences so that a recreated database can continue its track numbering.
 */
package pl.draterel.store_logger.manager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.common.Config;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBReport;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Every public read and write opens its database handle through the SQLiteOpenHelper getters. This
 * means the first call creates the schema with onCreate, or migrates it with onUpgrade.
 */
public class DataDBHelper extends SQLiteOpenHelper {

	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 7;

	private static final String DATABASE_NAME = "data.sqlite";

	/**
	 * The placeholders take deviceId, inputType and position, so device 123 with temperature input
	 * 0 gives '123_1_0'. The name starts with a digit, which is why it is always quoted. Because
	 * the table uses IF NOT EXISTS, addReport can run again for an input that already exists. The
	 * primary key is timestamp, so each table keeps at most one sample per second value.
	 */
	private static final String SQL_CREATE_ENTRIES_DATA = "CREATE TABLE IF NOT EXISTS '%s_%d_%d' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp));";
	/**
	 * The device table is keyed by name, not deviceId. db.replace with a name that already exists
	 * therefore overwrites that row, and deviceId by itself is not unique.
	 */
	private static final String SQL_CREATE_ENTRIES_DEVICE = "CREATE TABLE 'device' ('name' text PRIMARY KEY, 'deviceId' integer, 'deviceType' integer, 'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, 'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, 'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, 'alarmDoor1' integer, 'alarmDoor2' integer, 'typeName' text, 'id' integer, 'removed' integer DEFAULT 0, 'ipAddress' text, 'inputConfigs' integer );";
	/**
	 * AUTOINCREMENT gives the table a row in SQLITE_SEQUENCE. onCreate rewrites that row to
	 * continue the track numbering kept in preferences.
	 */
	public static final String SQL_CREATE_ENTRIES_TRACK = "CREATE TABLE 'track' ('id' integer PRIMARY KEY AUTOINCREMENT, 'userCarId' text, 'userTrackId' text, 'timestampStart' integer, 'timestamp' integer, 'timestampEnd' integer)";
	/**
	 * The composite key (trackId, deviceId) lets addDeviceToTrack's replace keep one threshold
	 * snapshot per device per track.
	 */
	public static final String SQL_CREATE_ENTRIES_TRACK_DEVICE = "CREATE TABLE 'trackDevice' ('trackId' integer, 'deviceId' integer, 'name' text, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, 'humAlarmLow' integer, 'humAlarmHigh' integer, 'deviceType2' integer, PRIMARY KEY (trackId, deviceId))";
	/**
	 * These ALTER statements are used only by onUpgrade, for databases created under older
	 * versions.
	 */
	public static final String SQL_CREATE_NEW_FIELD_DEVICE = "ALTER TABLE 'device' ADD 'removed' integer DEFAULT 0;";
	public static final String SQL_CREATE_NEW_FIELD_DEVICE2 = "ALTER TABLE 'device' ADD 'ipAddress' text;";
	public static final String SQL_CREATE_NEW_FIELD_DEVICE3 = "ALTER TABLE 'device' ADD 'inputConfigs' integer;";
	public static final String SQL_CREATE_NEW_FIELD_REPORT = "ALTER TABLE 'report' ADD 'alarmDoor1' integer DEFAULT 0;";
	public static final String SQL_CREATE_NEW_FIELD_REPORT2 = "ALTER TABLE 'report' ADD 'deviceTypeName' text;";
	public static final String SQL_CREATE_NEW_FIELD_REPORT3 = "ALTER TABLE 'report' ADD 'alarmDoor2' integer DEFAULT 0;";
	/**
	 * Each device has one report row per input, keyed by name, inputType and position. The
	 * separate id column is a report number that addReport assigns, and configId starts at 0.
	 */
	private static final String SQL_CREATE_REPORT = "CREATE TABLE 'report' ('name' text, 'input' integer, 'deviceId' integer, 'inputType' integer, 'inputPosition' integer, 'deviceType' integer, 'id' integer, 'tableName' text, 'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, 'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, 'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, 'alarmDoor1' integer, 'alarmDoor2' integer, 'configId' integer DEFAULT 0, 'deviceTypeName' text, PRIMARY KEY (name, inputType, inputPosition));";

	/**
	 * loadLastTrackId, saveLastTrackId, addReport, deleteReport and addDevice all use this
	 * context. close() sets it to null, so those methods must not run after close.
	 */
	private Context context;

	/**
	 * The order of these 21 columns is the order in which parseReport reads them by index, so both
	 * must change together. The report columns carry a table prefix because joined queries also
	 * have trackDevice.deviceId and trackDevice.name.
	 */
	private final String reportsFields = "report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, " +
			"alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, " +
			"alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4," +
			"alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName ";

	/**
	 * This is a static cache of removal flags keyed by deviceId, shared by all instances.
	 * isDeviceDeleted answers from it before it queries the table.
	 */
	public static SparseBooleanArray devicesDeleted = new SparseBooleanArray();

	/**
	 * This holds the newest inserted sample timestamp for each device, keyed by the device number
	 * as text. insertData only raises the value, and deleteReport drops the entry for the string
	 * it is given.
	 */
	public static HashMap<String, Integer> devicesTimestamps = new HashMap<>();
	/**
	 * insertData uses this to throttle live samples. The key combines device number, input type
	 * and position, and the value is the timestamp of the last accepted sample.
	 */
	public static SparseIntArray lastTimestampBLE = new SparseIntArray();

	public DataDBHelper(Context context) {
		// The database file is not opened here. SQLiteOpenHelper opens it, and runs onCreate or
		// onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public synchronized void close() {
		super.close();
		this.context = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES_DEVICE);
		db.execSQL(SQL_CREATE_REPORT);
		db.execSQL(SQL_CREATE_ENTRIES_TRACK);
		db.execSQL(SQL_CREATE_ENTRIES_TRACK_DEVICE);

		int lastTrackId = loadLastTrackId();
		deleteTrack(db, addTrack(db, "1", "1", 0));

		db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = " + lastTrackId + " WHERE name = 'track';");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE);
		}
		if (oldVersion < 5) {
			db.execSQL(SQL_CREATE_NEW_FIELD_REPORT);
			db.execSQL(SQL_CREATE_NEW_FIELD_REPORT3);
		}
		if (oldVersion < 6) {
			db.execSQL(SQL_CREATE_NEW_FIELD_REPORT2);
		}
		if (oldVersion < 7) {
			db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE2);
			db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE3);
		}
	}

	/**
	 * The range is inclusive at both ends, and unlike the data reads below, this count does not
	 * filter on hide.
	 */
	public int getDataSize(int deviceId, int timestampStart, int timestampEnd) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Counts rows in the deviceId_1_0 table, the first temperature input that addReport
			// creates for every device. Any error, including a missing table, yields 0.
			Cursor c = db.rawQuery("SELECT count(*) FROM '" + deviceId + "_1_0' WHERE timestamp >= ? AND timestamp <= ?",
					new String[]{timestampStart + "", timestampEnd + ""});

			// count(*) always returns exactly one row, so the loop runs once and keeps the count.
			c.moveToFirst();
			int result = 0;
			while (!c.isAfterLast()) {
				result = c.getInt(0);
				c.moveToNext();
			}
			c.close();
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Position comes before inputType in the parameters, but the table name puts inputType first.
	 * For example, ("123", 0, 10) counts every row in '123_10_0', with no time filter and no hide
	 * filter. Any error, such as a missing table, returns 0.
	 */
	public int getDataSize(String tableName, int position, int inputType) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT count(*) FROM '" + tableName + "_" + inputType + "_" + position + "'",
					null);

			c.moveToFirst();
			int result = 0;
			while (!c.isAfterLast()) {
				result = c.getInt(0);
				c.moveToNext();
			}
			c.close();
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	// Aktualny numer przejazdu
	private int loadLastTrackId() {
		// MODE_MULTI_PROCESS reads the settings file that saveLastTrackId writes. A missing key
		// gives 0, which leaves the track sequence at zero in onCreate.
		SharedPreferences prefs = context.getSharedPreferences(SettingManager.getSettingsName(), Context.MODE_MULTI_PROCESS);
		int lastTrackId = prefs.getInt(Config.LAST_TRACK_ID, 0);
		MMLogManager.writeLog("[TRACK ID] load " + lastTrackId);
		return lastTrackId;
	}

	// Zapisanie aktualnego numeru przejazdu
	private void saveLastTrackId(int lastTrackId) {
		// commit() writes synchronously, so the saved id is already on disk when addTrack returns.
		MMLogManager.writeLog("[TRACK ID] save " + lastTrackId);
		SharedPreferences sharedPreferences = context.getSharedPreferences(SettingManager.getSettingsName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(Config.LAST_TRACK_ID, lastTrackId);
		editor.commit();
	}

	/**
	 * The cursor must come from SELECT * on track, so the indices follow the table's column order:
	 * id, userCarId, userTrackId, timestampStart, timestamp, timestampEnd. configId is 1 while
	 * start equals end, which is the same test getNotFinishedTracks uses for an open track. For
	 * example, start 1000 and end 1000 gives 1; after finishTrack sets end to 1500 it gives 0.
	 */
	private LBTrack getTrack(Cursor c) {
		LBTrack track = new LBTrack();

		track.id = c.getInt(0);
		track.userCarId = c.getString(1);
		track.userTrackId = c.getString(2);
		track.timestampStart = c.getInt(3);
		track.timestamp = c.getInt(4);
		track.timestampEnd = c.getInt(5);
		track.configId = track.timestampStart == track.timestampEnd ? 1 : 0;

		return track;
	}

	/**
	 * Works on the handle passed in, for use while onCreate is running. The highest ROWID is the
	 * highest id, because id is the INTEGER PRIMARY KEY. Returns null when the table is empty.
	 */
	private LBTrack getLastTrack(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT * FROM track ORDER BY ROWID DESC limit 1", new String[]{});

		c.moveToFirst();
		LBTrack track = null;
		while (!c.isAfterLast()) {
			track = getTrack(c);
			c.moveToNext();
		}
		c.close();
		return track;
	}

	/**
	 * Returns the track with the highest id, or null when there are no tracks.
	 */
	public LBTrack getLastTrack() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM track ORDER BY ROWID DESC limit 1", new String[]{});

		c.moveToFirst();
		LBTrack track = null;
		while (!c.isAfterLast()) {
			track = getTrack(c);
			c.moveToNext();
		}
		c.close();
		return track;
	}

	/**
	 * Returns null when no track has this id.
	 */
	public LBTrack getTrack(int trackId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM track WHERE id = ?", new String[]{String.valueOf(trackId)});
		c.moveToFirst();
		LBTrack track = null;
		while (!c.isAfterLast()) {
			track = getTrack(c);
			c.moveToNext();
		}
		c.close();
		return track;
	}

	/**
	 * Only onCreate calls this. Unlike the public overload, it does not save the new id to
	 * preferences, so the temporary track never changes the saved numbering.
	 */
	private LBTrack addTrack(SQLiteDatabase db, String userCarId, String userTrackId, int timestamp) {
		ContentValues values = new ContentValues();
		values.put("userCarId", userCarId);
		values.put("userTrackId", userTrackId);
		values.put("timestampStart", timestamp);
		values.put("timestamp", timestamp);
		values.put("timestampEnd", timestamp);

		db.insert("track", null, values);
		return getLastTrack(db);
	}

	/**
	 * All three timestamps get the same value, so the new track counts as open until finishTrack
	 * gives it a different end. The highest-rowid row is read back as the track just inserted, and
	 * its id is saved so that a recreated database can continue after it.
	 */
	public LBTrack addTrack(String userCarId, String userTrackId, int timestamp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("userCarId", userCarId);
		values.put("userTrackId", userTrackId);
		values.put("timestampStart", timestamp);
		values.put("timestamp", timestamp);
		values.put("timestampEnd", timestamp);

		db.insert("track", null, values);

		LBTrack track = getLastTrack();
		saveLastTrackId(track.id);
		MMLogManager.writeLog("[TRACK ID] created " + track.id);

		return track;
	}

	/**
	 * Only the progress timestamp changes. Start and end stay as they were, so an open track stays
	 * open.
	 */
	public void updateTrack(int trackId, int timestamp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);

		db.update("track", values, "id = ?", new String[]{"" + trackId});
	}

	/**
	 * A track closes only when the end differs from its start. Passing the start value again
	 * leaves it open, which is why closeOldTracks adds one in that case.
	 */
	public void finishTrack(int trackId, int timestamp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timestampEnd", timestamp);

		db.update("track", values, "id = ?", new String[]{"" + trackId});
	}

	/**
	 * Sets one shared end timestamp on every track that is still open. A track whose start equals
	 * this value stays open.
	 */
	public void finishAllTrack(int timestamp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timestampEnd", timestamp);

		db.update("track", values, "timestampStart == timestampEnd", null);
	}

	/**
	 * order is added directly after ORDER BY id and is expected to be a direction such as ASC or
	 * DESC. null skips the ORDER BY clause, so SQLite returns rows in its own order.
	 */
	public ArrayList<LBTrack> getTracks(String order) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c;

		if (order != null) {
			c = db.rawQuery("SELECT * FROM track ORDER BY id " + order, new String[]{});
		} else {
			c = db.rawQuery("SELECT * FROM track", new String[]{});
		}

		c.moveToFirst();
		ArrayList<LBTrack> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			result.add(getTrack(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * A track is open while timestampStart equals timestampEnd. addTrack creates tracks in that
	 * state.
	 */
	public ArrayList<LBTrack> getNotFinishedTracks() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM track WHERE timestampStart == timestampEnd", new String[]{});

		c.moveToFirst();
		ArrayList<LBTrack> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			result.add(getTrack(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Removes the track and its device snapshots. Report rows and sample tables are not touched.
	 */
	private void deleteTrack(SQLiteDatabase db, LBTrack track) {
		db.delete("track", "id = ?", new String[]{String.valueOf(track.id)});
		db.delete("trackDevice", "trackId = ?", new String[]{String.valueOf(track.id)});
	}

	/**
	 * Same two deletes as the onCreate overload, on the helper's writable database.
	 */
	public void deleteTrack(LBTrack track) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("track", "id = ?", new String[]{String.valueOf(track.id)});
		db.delete("trackDevice", "trackId = ?", new String[]{String.valueOf(track.id)});
	}

	/**
	 * Closes every open track at its last progress timestamp. When no progress was recorded, the
	 * end becomes start + 1 so that end and start differ. For example, start 1000 with timestamp
	 * 1000 ends at 1001, and start 1000 with timestamp 1600 ends at 1600.
	 */
	public void closeOldTracks() {
		ArrayList<LBTrack> notClosedTracks = getNotFinishedTracks();
		for (LBTrack track : notClosedTracks) {
			finishTrack(track.id, track.timestampStart == track.timestamp ? track.timestamp + 1 : track.timestamp);
		}
	}

	/**
	 * Stores only the first temperature threshold pair and the humidity pair, in tenths. replace
	 * on (trackId, deviceId) overwrites an earlier snapshot of the same device in this track.
	 */
	public void addDeviceToTrack(int trackId, LBDevice device) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("trackId", trackId);
		values.put("deviceId", device.deviceId);
		values.put("name", device.name);
		// Stored in tenths: 4.7 is stored as 47, and getDevices divides by 10 to give 4.7 again.
		values.put("tempAlarmLow", (int) (device.alarmTemperatureLow[0] * 10));
		values.put("tempAlarmHigh", (int) (device.alarmTemperatureHigh[0] * 10));
		values.put("humAlarmLow", (int) (device.alarmHumidityLow * 10));
		values.put("humAlarmHigh", (int) (device.alarmHumidityHigh * 10));
		values.put("deviceType2", device.deviceType);

		db.replace("trackDevice", null, values);
	}

	/**
	 * The indices follow the trackDevice column order from SELECT *. Only slot 0 of the
	 * temperature threshold arrays is filled, and typeName is set to a fixed literal, not a stored
	 * value.
	 */
	public ArrayList<LBDevice> getDevices(int trackId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM trackDevice WHERE trackId = ?", new String[]{String.valueOf(trackId)});
		c.moveToFirst();
		ArrayList<LBDevice> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			LBDevice device = new LBDevice();
			device.trackId = c.getInt(0);
			device.deviceId = c.getInt(1);
			device.name = c.getString(2);
			device.alarmTemperatureLow[0] = c.getInt(3) / 10f;
			device.alarmTemperatureHigh[0] = c.getInt(4) / 10f;
			device.alarmHumidityLow = c.getInt(5) / 10f;
			device.alarmHumidityHigh = c.getInt(6) / 10f;
			device.deviceType = c.getInt(7);
			device.typeName = "LB-518";
			result.add(device);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * GROUP BY gives one row per deviceId across all tracks. SQLite does not define which track's
	 * row supplies the other columns.
	 */
	public ArrayList<LBDevice> getDevices() {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM trackDevice GROUP BY deviceId", null);
		c.moveToFirst();
		ArrayList<LBDevice> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			LBDevice device = new LBDevice();
			device.trackId = c.getInt(0);
			device.deviceId = c.getInt(1);
			device.name = c.getString(2);
			device.alarmTemperatureLow[0] = c.getInt(3) / 10f;
			device.alarmTemperatureHigh[0] = c.getInt(4) / 10f;
			device.alarmHumidityLow = c.getInt(5) / 10f;
			device.alarmHumidityHigh = c.getInt(6) / 10f;
			device.deviceType = c.getInt(7);
			device.typeName = "LB-518";
			result.add(device);
			c.moveToNext();
		}
		c.close();
		return result;
	}


	@SuppressLint("CommitPrefEdits")
	private int addReport(LBDevice device, int input, int inputType, int inputPosition) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Create new table for device data
		db.execSQL(String.format(SQL_CREATE_ENTRIES_DATA, device.deviceId + "", inputType, inputPosition));

		ContentValues values = new ContentValues();
		values.put("name", device.name);
		values.put("input", input);
		values.put("deviceId", device.deviceId);
		values.put("inputType", inputType);
		values.put("inputPosition", inputPosition);
		values.put("deviceType", device.deviceType);
		for (int i = 0; i < 4; i++) {
			values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
			values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
		}
		values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
		values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
		for (int i = 0; i < 2; i++) {
			values.put("alarmDoor" + (i + 1), (int) (device.alarmDoor[i] * 10));
		}
		values.put("tableName", device.deviceId + "_" + inputType + "_" + inputPosition);
		values.put("deviceTypeName", device.typeName);

		// The device name is what goes into the first parameter, because report rows are keyed by
		// name.
		int reportId = getReportId(device.name, inputType, inputPosition);

		if (reportId > 0) {
			int configId = getReportConfigId(reportId);
			values.put("id", reportId);
			values.put("configId", configId);
		} else {
			// No report yet: assign the next report id
			SharedPreferences prefs = context.getSharedPreferences(SettingManager.getSettingsName(),
					Context.MODE_MULTI_PROCESS);

			int reportLastReportId = getReportLastReportId();
			// The highest id is 0 only when no report rows are left. The counter saved in
			// preferences then carries the numbering on, so with an empty table and a saved 12 the
			// next id is 13.
			if (reportLastReportId == 0) {
				reportLastReportId = prefs.getInt("reportId", 0);
			}
			reportId = reportLastReportId + 1;
			values.put("id", reportId);

			// A new input changes the device configuration, so the log and config counters advance
			// before the new id is saved.
			MainActivity.increaseLogId(context);
			MainActivity.increaseConfigId(context);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("reportId", reportId);
			editor.commit();

			SettingManager.savePreferencesToExternal(prefs);
		}

		// replace keys on name, inputType and position, so a repeated call overwrites the existing
		// row with the current thresholds.
		db.replace("report", null, values);

		return reportId;
	}

	/**
	 * typeName must be non-null. A type name containing "533" gets four temperature inputs (type
	 * 1, positions 0 to 3) and two door inputs (type 10, positions 0 and 1). The id returned is
	 * the last door input's id. Any other type gets temperature input 0, and its id is the one
	 * returned.
	 */
	private int addReport(LBDevice device) {
		int reportId;
		if (device.typeName.contains("533")) {
			addReport(device, 0, 1, 0);
			addReport(device, 1, 1, 1);
			addReport(device, 2, 1, 2);
			addReport(device, 3, 1, 3);
			addReport(device, 4, 10, 0);
			reportId = addReport(device, 5, 10, 1);
		} else {
			reportId = addReport(device, 0, 1, 0);
			// Second input for devices with an extra sensor (door or other)
			if (device.deviceType != 0) {
				// deviceType 2 maps to input type 10 and any other non-zero type maps to 3.
				// addData uses the same mapping, so the samples land in this table.
				addReport(device, 1, device.deviceType == 2 ? 10 : 3, 0);
			}
		}

		return reportId;
	}

	/**
	 * Increments configId on every report row with this id. Rows whose id does not match are
	 * untouched.
	 */
	public void increaseReportConfig(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE report SET configId = configId + 1 WHERE id = " + id);
	}

	/**
	 * The same string is used as the sample-table prefix and as the report name to delete. The
	 * four temperature drops ignore tables that are missing. The _3_0 drop and the first _10_0
	 * drop are outside any try, so if their table is absent the exception leaves the report rows
	 * in place.
	 */
	public void deleteReport(String deviceName, int deviceType) {
		devicesTimestamps.remove(deviceName);
		SQLiteDatabase db = this.getWritableDatabase();

		for (int i = 0; i < 4; i++) {
			try {
				db.execSQL("DROP TABLE '" + deviceName + "_1_" + i + "'");
			} catch (Exception e) {
			}
		}
		if (deviceType == 1) {
			db.execSQL("DROP TABLE '" + deviceName + "_3_0'");
		}
		if (deviceType == 2) {
			db.execSQL("DROP TABLE '" + deviceName + "_10_0'");
			for (int i = 0; i < 2; i++) {
				try {
					db.execSQL("DROP TABLE '" + deviceName + "_10_" + i + "'");
				} catch (Exception e) {
				}
			}
		}
		db.delete("report", "name = ?", new String[]{deviceName});

		MainActivity.increaseConfigId(context);
	}

	/**
	 * Reads in the column order of reportsFields: seven identity columns, then low/high pairs for
	 * temperatures 1 to 4 at indices 7 to 14, humidity at 15 and 16, doors at 17 and 18, configId
	 * at 19 and deviceTypeName at 20. The stored tenths are divided back, so 215 becomes 21.5.
	 */
	private LBReport parseReport(Cursor c) {
		LBReport device = new LBReport();

		int i = 0;
		device.reportId = c.getInt(i++);
		device.name = c.getString(i++);
		device.input = c.getInt(i++);
		device.deviceId = c.getInt(i++);
		device.inputType = c.getInt(i++);
		device.deviceType = c.getInt(i++);
		device.tableName = c.getString(i++);

		for (int j = 0; j < 4; j++) {
			device.alarmTemperatureLow[j] = c.getInt(i++) / 10f;
			device.alarmTemperatureHigh[j] = c.getInt(i++) / 10f;
		}
		device.alarmHumidityLow = c.getInt(i++) / 10f;
		device.alarmHumidityHigh = c.getInt(i++) / 10f;
		for (int j = 0; j < 2; j++) {
			device.alarmDoor[j] = c.getInt(i++) / 10f;
		}
		device.configId = c.getInt(i++);
		device.deviceTypeName = c.getString(i);

		return device;
	}

	/**
	 * Reads every row from the first, but does not close the cursor; closing it is left to the
	 * caller.
	 */
	private ArrayList<LBReport> getReports(Cursor c) {
		ArrayList<LBReport> result = new ArrayList<>();

		c.moveToFirst();
		while (!c.isAfterLast()) {
			result.add(parseReport(c));
			c.moveToNext();
		}

		return result;
	}

	/**
	 * Builds a quoted SQL IN list: {"A","B"} becomes ('A','B'). The trailing comma is cut at its
	 * last index. An empty array has no comma, so substring(0, -1) throws
	 * StringIndexOutOfBoundsException, which means callers must pass at least one model.
	 */
	private String createType(String[] allowedDeviceModels) {
		StringBuilder s = new StringBuilder();
		s.append("(");
		for (String deviceName : allowedDeviceModels) {
			s.append("'").append(deviceName).append("'").append(",");
		}
		String result = s.toString();
		result = result.substring(0, s.lastIndexOf(",")) + ")";
		return result;
	}

	/**
	 * Matches on the stored deviceTypeName and orders by report id.
	 */
	public ArrayList<LBReport> getReports(String[] deviceModels) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report WHERE deviceTypeName IN "
						+ createType(deviceModels) + " ORDER BY id",
				new String[]{});
		ArrayList<LBReport> result = getReports(c);
		c.close();

		return result;
	}

	/**
	 * The WHERE condition on a trackDevice column drops the unmatched rows of the LEFT JOIN. Only
	 * reports whose deviceId has a snapshot in this track are returned, and the (trackId,
	 * deviceId) key means each appears once.
	 */
	public ArrayList<LBReport> getReports(int trackId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields +
						" FROM report LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId " +
						"WHERE trackDevice.trackId = ? ORDER BY id",
				new String[]{String.valueOf(trackId)});
		ArrayList<LBReport> result = getReports(c);
		c.close();

		return result;
	}

	/**
	 * deviceName is bound to LIKE, so % and _ in it act as wildcards. Without them it matches the
	 * whole name, ignoring case for ASCII letters.
	 */
	public ArrayList<LBReport> getReports(String deviceName, String[] deviceModels) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report " +
				"WHERE name LIKE ? AND deviceTypeName IN " + createType(deviceModels) + " ORDER BY id", new String[]{deviceName});
		ArrayList<LBReport> result = getReports(c);
		c.close();

		return result;
	}


	/**
	 * GROUP BY name returns one report row per device name. Which input's row SQLite picks for the
	 * other columns is not defined.
	 */
	public ArrayList<LBReport> getAllReportsByName(String[] allowedDeviceModels) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report " +
				"WHERE deviceTypeName IN " + createType(allowedDeviceModels) + " GROUP BY name ORDER BY id", new String[]{});
		return getReports(c);
	}

	/**
	 * Returns one report row per device in the track, grouped by deviceId, with the same undefined
	 * choice of row as above.
	 */
	public ArrayList<LBReport> getAllReportsByName(int trackId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report " +
						"LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId " +
						"WHERE trackDevice.trackId = ? " +
						"GROUP BY trackDevice.deviceId ORDER BY id",
				new String[]{trackId + ""});
		return getReports(c);
	}

	/**
	 * Returns null when no report has this id; if several rows share it, the last one read is
	 * returned.
	 */
	public LBReport getReport(int reportId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report WHERE id = ?",
				new String[]{String.valueOf(reportId)});
		c.moveToFirst();
		LBReport result = null;
		while (!c.isAfterLast()) {
			result = parseReport(c);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Matches the parameter against the name column. A device has one report row per input, so
	 * this returns the last of those rows that the cursor yields, or null.
	 */
	public LBReport getReport(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT " + reportsFields + " FROM report WHERE name = ?",
				new String[]{tableName});
		c.moveToFirst();
		LBReport result = null;
		while (!c.isAfterLast()) {
			result = parseReport(c);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Returns 0 when the input has no report row. addReport treats any value above 0 as an
	 * existing row.
	 */
	public int getReportId(String tableName, int inputType, int position) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT id FROM report " +
						"WHERE name = ? AND inputType = ? AND inputPosition = ?",
				new String[]{tableName, String.valueOf(inputType), String.valueOf(position)});
		c.moveToFirst();
		int result = 0;
		while (!c.isAfterLast()) {
			result = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Returns 0 both when the report is unknown and when its configId is still at the default.
	 */
	public int getReportConfigId(int reportId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT configId FROM report " +
						"WHERE id = ?",
				new String[]{String.valueOf(reportId)});
		c.moveToFirst();
		int result = 0;
		while (!c.isAfterLast()) {
			result = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Returns the highest report id, or 0 when the table is empty.
	 */
	public int getReportLastReportId() {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT id FROM report ORDER BY id DESC LIMIT 1;", null);
		c.moveToFirst();
		int result = 0;
		while (!c.isAfterLast()) {
			result = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * The cache is updated together with the table so that isDeviceDeleted can answer without a
	 * query. append acts as put here, replacing any earlier flag for the key.
	 */
	public void setDeviceAsRemoved(int deviceId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE device SET removed = 1 WHERE deviceId = " + deviceId);
		devicesDeleted.append(deviceId, true);
	}

	/**
	 * Clears the flag in both the table and the cache.
	 */
	public void setDeviceAsNotRemoved(int deviceId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE device SET removed = 0 WHERE deviceId = " + deviceId);
		devicesDeleted.append(deviceId, false);
	}

	/**
	 * The reports and sample tables come first, because the device row stores the returned report
	 * id. Another device already using this name is overwritten by the replace below, so the
	 * config id is bumped. An older row with this deviceId under a different name is deleted, so
	 * that the deviceId ends up under one name only. replace also resets removed to its default of
	 * 0, because the row is reinserted without that column.
	 */
	public void addDevice(LBDevice device) {
		// Add report also
		int reportId = addReport(device);

		SQLiteDatabase db = this.getWritableDatabase();

		LBDevice sameNameDevice = getDevice(device.name);
		if (sameNameDevice != null && sameNameDevice.deviceId != device.deviceId) {
			MainActivity.increaseConfigId(context);
		}

		LBDevice existingDevice = getDevice(device.deviceId);
		if (existingDevice != null && !TextUtils.equals(device.name, existingDevice.name)) {
			deleteDevice(existingDevice.deviceId);
		}

		ContentValues values = new ContentValues();
		values.put("deviceId", device.deviceId);
		values.put("deviceType", device.deviceType);
		values.put("name", device.name);
		values.put("typeName", device.typeName);
		for (int i = 0; i < 4; i++) {
			values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
			values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
		}
		values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
		values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
		values.put("alarmDoor1", (int) (device.alarmDoor[0] * 10));
		values.put("alarmDoor2", (int) (device.alarmDoor[1] * 10));
		values.put("id", reportId);
		values.put("ipAddress", device.ipAddress);
		values.put("inputConfigs", device.inputConfigs);

		db.replace("device", null, values);
	}

	/**
	 * Deletes every device row with this deviceId and caches the device as not removed. Reports
	 * and sample tables are kept.
	 */
	public void deleteDevice(int deviceId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("device", "deviceId = ?", new String[]{String.valueOf(deviceId)});
		devicesDeleted.append(deviceId, false);
	}

	/**
	 * Writes the device row back keyed by name, using the report id already in device.id rather
	 * than assigning a new one.
	 */
	private void updateDevice(LBDevice device) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("deviceId", device.deviceId);
		values.put("deviceType", device.deviceType);
		values.put("name", device.name);
		values.put("typeName", device.typeName);
		for (int i = 0; i < 4; i++) {
			values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
			values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
		}
		values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
		values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
		values.put("alarmDoor1", (int) (device.alarmDoor[0] * 10));
		values.put("alarmDoor2", (int) (device.alarmDoor[1] * 10));
		values.put("id", device.id);
		values.put("ipAddress", device.ipAddress);
		values.put("inputConfigs", device.inputConfigs);

		db.replace("device", null, values);
	}

	/**
	 * Archive data is ignored. For a known device, the track first gets a snapshot of the
	 * thresholds as they were stored before this call. If the name is unchanged, only the alarm
	 * columns are updated from the data.
	 */
	public void updateDeviceConfig(LBData data, int trackId) {
		if (data.isArchiveData) {
			return;
		}

		LBDevice existingDevice = getDevice(data.number);

		SQLiteDatabase db = this.getWritableDatabase();

		if (existingDevice != null) {
			addDeviceToTrack(trackId, existingDevice);

			if (TextUtils.equals(data.name, existingDevice.name)) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < 4; i++) {
					values.put("alarmTemperatureLow" + (i + 1), (int) (data.alarmTempLow[i] * 10));
					values.put("alarmTemperatureHigh" + (i + 1), (int) (data.alarmTempHigh[i] * 10));
				}
				values.put("alarmHumidityLow", (int) (data.alarmHumLow * 10));
				values.put("alarmHumidityHigh", (int) (data.alarmHumHigh * 10));
				values.put("alarmDoor1", data.alarmDoorTime[0] * 10);
				values.put("alarmDoor2", data.alarmDoorTime[1] * 10);

				db.update("device", values, "deviceId = ?", new String[]{String.valueOf(data.number)});
			} else {
				existingDevice.name = data.name;
				deleteDevice(existingDevice.deviceId);
				updateDevice(existingDevice);
			}
		}else{
			ContentValues values = new ContentValues();
			for (int i = 0; i < 4; i++) {
				values.put("alarmTemperatureLow" + (i + 1), (int) (data.alarmTempLow[i] * 10));
				values.put("alarmTemperatureHigh" + (i + 1), (int) (data.alarmTempHigh[i] * 10));
			}
			values.put("alarmHumidityLow", (int) (data.alarmHumLow * 10));
			values.put("alarmHumidityHigh", (int) (data.alarmHumHigh * 10));
			values.put("alarmDoor1", data.alarmDoorTime[0] * 10);
			values.put("alarmDoor2", data.alarmDoorTime[1] * 10);

			db.update("device", values, "deviceId = ?", new String[]{String.valueOf(data.number)});
		}
	}

	/**
	 * Returns -1 when the device is unknown. addData relies on that value to fall back to the type
	 * carried in the data.
	 */
	public int getDeviceType(int deviceId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT deviceType FROM device WHERE deviceId = ? LIMIT 1",
				new String[]{deviceId + ""});

		c.moveToFirst();
		int type = -1;
		while (!c.isAfterLast()) {
			type = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return type;
	}

	/**
	 * Returns at most 15 devices that are not removed, newest report id first. The indices follow
	 * the SELECT list; index 16 (id) is skipped, so ipAddress is read at 17 and inputConfigs at
	 * 18.
	 */
	public ArrayList<LBDevice> getDevices(String[] allowedDeviceModels) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT deviceId, deviceType, name, " +
						"alarmTemperatureLow1, alarmTemperatureHigh1, " +
						"alarmTemperatureLow2, alarmTemperatureHigh2, " +
						"alarmTemperatureLow3, alarmTemperatureHigh3, " +
						"alarmTemperatureLow4, alarmTemperatureHigh4, " +
						"alarmHumidityLow, alarmHumidityHigh, " +
						"alarmDoor1, alarmDoor2, typeName, id, ipAddress, inputConfigs " +
						"" +
						" FROM device WHERE removed = 0 AND typeName IN " +
						createType(allowedDeviceModels) + " ORDER BY id DESC LIMIT 15",
				new String[]{});
		c.moveToFirst();
		ArrayList<LBDevice> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			int i = 0;
			LBDevice device = new LBDevice();
			device.deviceId = c.getInt(i++);
			device.deviceType = c.getInt(i++);
			device.name = c.getString(i++);

			for (int j = 0; j < 4; j++) {
				device.alarmTemperatureLow[j] = c.getInt(i++) / 10f;
				device.alarmTemperatureHigh[j] = c.getInt(i++) / 10f;
			}
			device.alarmHumidityLow = c.getInt(i++) / 10f;
			device.alarmHumidityHigh = c.getInt(i++) / 10f;
			for (int j = 0; j < 2; j++) {
				device.alarmDoor[j] = c.getInt(i++) / 10f;
			}
			device.typeName = c.getString(i++);
			// Skip the id column
			i++;
			device.ipAddress = c.getString(i++);
			device.inputConfigs = c.getInt(i++);
			result.add(device);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Includes removed devices and returns one per deviceId in ascending id order. Here removed is
	 * read into deleted, and inputConfigs is not selected.
	 */
	public ArrayList<LBDevice> getDevicesList(String[] allowedDeviceModels) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT deviceId, deviceType, name, " +
						"alarmTemperatureLow1, alarmTemperatureHigh1, " +
						"alarmTemperatureLow2, alarmTemperatureHigh2, " +
						"alarmTemperatureLow3, alarmTemperatureHigh3, " +
						"alarmTemperatureLow4, alarmTemperatureHigh4, " +
						"alarmHumidityLow, alarmHumidityHigh, " +
						"alarmDoor1, alarmDoor2, typeName, id, removed, ipAddress" +
						" FROM device WHERE typeName IN " +
						createType(allowedDeviceModels) + " GROUP BY deviceId ORDER BY id",
				new String[]{});
		c.moveToFirst();
		ArrayList<LBDevice> result = new ArrayList<>();
		while (!c.isAfterLast()) {
			int i = 0;
			LBDevice device = new LBDevice();
			device.deviceId = c.getInt(i++);
			device.deviceType = c.getInt(i++);
			device.name = c.getString(i++);

			for (int j = 0; j < 4; j++) {
				device.alarmTemperatureLow[j] = c.getInt(i++) / 10f;
				device.alarmTemperatureHigh[j] = c.getInt(i++) / 10f;
			}
			device.alarmHumidityLow = c.getInt(i++) / 10f;
			device.alarmHumidityHigh = c.getInt(i++) / 10f;
			for (int j = 0; j < 2; j++) {
				device.alarmDoor[j] = c.getInt(i++) / 10f;
			}
			device.typeName = c.getString(i++);
			// Skip the id column
			i++;
			device.deleted = c.getInt(i++) == 1;
			device.ipAddress = c.getString(i++);
			result.add(device);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * name is the primary key, so at most one row matches; null means no device has this name. id,
	 * removed and inputConfigs are not read.
	 */
	public LBDevice getDevice(String deviceName) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT deviceId, deviceType, name, " +
						"alarmTemperatureLow1, alarmTemperatureHigh1, " +
						"alarmTemperatureLow2, alarmTemperatureHigh2, " +
						"alarmTemperatureLow3, alarmTemperatureHigh3, " +
						"alarmTemperatureLow4, alarmTemperatureHigh4, " +
						"alarmHumidityLow, alarmHumidityHigh, " +
						"alarmDoor1, alarmDoor2, typeName, ipAddress " +
						" FROM device WHERE name = ?",
				new String[]{deviceName});
		c.moveToFirst();
		LBDevice result = null;
		while (!c.isAfterLast()) {
			int i = 0;
			result = new LBDevice();
			result.deviceId = c.getInt(i++);
			result.deviceType = c.getInt(i++);
			result.name = c.getString(i++);

			for (int j = 0; j < 4; j++) {
				result.alarmTemperatureLow[j] = c.getInt(i++) / 10f;
				result.alarmTemperatureHigh[j] = c.getInt(i++) / 10f;
			}
			result.alarmHumidityLow = c.getInt(i++) / 10f;
			result.alarmHumidityHigh = c.getInt(i++) / 10f;
			for (int j = 0; j < 2; j++) {
				result.alarmDoor[j] = c.getInt(i++) / 10f;
			}
			result.typeName = c.getString(i++);
			result.ipAddress = c.getString(i++);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * If several rows share the deviceId, the last one read is returned. Here id and the removed
	 * flag are read, but inputConfigs is not.
	 */
	public LBDevice getDevice(int deviceId) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT deviceId, deviceType, name, " +
						"alarmTemperatureLow1, alarmTemperatureHigh1, " +
						"alarmTemperatureLow2, alarmTemperatureHigh2, " +
						"alarmTemperatureLow3, alarmTemperatureHigh3, " +
						"alarmTemperatureLow4, alarmTemperatureHigh4, " +
						"alarmHumidityLow, alarmHumidityHigh, " +
						"alarmDoor1, alarmDoor2, typeName, id, removed, ipAddress" +
						" FROM device WHERE deviceId = ?",
				new String[]{String.valueOf(deviceId)});
		c.moveToFirst();
		LBDevice result = null;
		while (!c.isAfterLast()) {
			int i = 0;
			result = new LBDevice();
			result.deviceId = c.getInt(i++);
			result.deviceType = c.getInt(i++);
			result.name = c.getString(i++);

			for (int j = 0; j < 4; j++) {
				result.alarmTemperatureLow[j] = c.getInt(i++) / 10f;
				result.alarmTemperatureHigh[j] = c.getInt(i++) / 10f;
			}
			result.alarmHumidityLow = c.getInt(i++) / 10f;
			result.alarmHumidityHigh = c.getInt(i++) / 10f;
			for (int j = 0; j < 2; j++) {
				result.alarmDoor[j] = c.getInt(i++) / 10f;
			}
			result.typeName = c.getString(i++);
			result.id = c.getInt(i++);
			result.deleted = c.getInt(i++) == 1;
			result.ipAddress = c.getString(i++);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * A cached flag answers without a query. On a cache miss the table is read but the result is
	 * not cached, and an unknown device counts as not deleted.
	 */
	public boolean isDeviceDeleted(int deviceId) {
		if (devicesDeleted.indexOfKey(deviceId) >= 0) {
			return devicesDeleted.get(deviceId);
		}

		boolean deleted = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT removed FROM device WHERE deviceId = ?",
				new String[]{String.valueOf(deviceId)});
		c.moveToFirst();
		while (!c.isAfterLast()) {
			deleted = c.getInt(0) == 1;
			c.moveToNext();
		}
		c.close();
		return deleted;
	}

	/**
	 * Live samples from module type 1 are throttled per input using lastTimestampBLE. For example,
	 * with saveInterval 60 and a cached 1000, a sample at 1030 (difference 30) is skipped and one
	 * at 1070 is stored and cached. A cache miss reads -1, so the table's newest timestamp is
	 * loaded into the cache, and this sample passes, because the skip test excludes -1.
	 */
	private void insertData(SQLiteDatabase db, int inputType, LBData lbData, int idx, int position) {
		if (!lbData.isArchiveData && lbData.moduleType == 1) {
			// One cache key per device, input type and position. For example, device 123 with input
			// type 10 at position 1 gives 123 + 100000000 + 1000000 = 101000123. Device numbers
			// must stay below 1,000,000, or keys for different types or positions collide.
			int key = lbData.number + 10_000_000 * inputType + 1_000_000 * position;
			int lastTimestamp = lastTimestampBLE.get(key, -1);

			if (lastTimestamp <= 0) {
				lastTimestampBLE.put(key, getLastTimestamp(lbData.name, lbData.number, inputType, position));
			}

			int timestampDiff = lbData.timestamps[idx] - lastTimestamp;

			if (timestampDiff < lbData.saveInterval && lastTimestamp != -1) {
				MMLogManager.printLog("SKIP " + lbData.name + " " + timestampDiff);
				return;
			}

			if (lastTimestamp < lbData.timestamps[idx]) {
				lastTimestampBLE.put(key, lbData.timestamps[idx]);
			}
		}

		ContentValues values = new ContentValues();
		values.put("deviceId", lbData.number);
		values.put("timestamp", lbData.timestamps[idx]);
		// Values are stored in tenths, so 21.5 becomes 215. Input type 1 reads the four
		// temperature arrays by position and every other type reads the two door arrays. A
		// position with no case leaves value out, so the row's value is NULL.
		if (inputType == 1) {
			switch (position) {
				case 0:
					values.put("value", lbData.inputT1[idx] * 10f);
					break;
				case 1:
					values.put("value", lbData.inputT2[idx] * 10f);
					break;
				case 2:
					values.put("value", lbData.inputT3[idx] * 10f);
					break;
				case 3:
					values.put("value", lbData.inputT4[idx] * 10f);
					break;
			}
		} else {
			switch (position) {
				case 0:
					values.put("value", lbData.inputB1[idx] * 10f);
					break;
				case 1:
					values.put("value", lbData.inputB2[idx] * 10f);
					break;
			}
		}
		values.put("step", lbData.step);

		String tableName = "" + lbData.number + "_" + inputType + "_" + position;

		ContentValues finalValues = values;
		// The name is quoted because it starts with a digit. CONFLICT_IGNORE keeps the row already
		// stored for a timestamp and drops the new one.
		db.insertWithOnConflict("'" + tableName + "'", null, finalValues, SQLiteDatabase.CONFLICT_IGNORE);

		// This keeps the newest timestamp per device across all of its inputs. It runs even when
		// the insert was ignored as a duplicate.
		Integer lastTimestamp = devicesTimestamps.get(lbData.number + "");

		if (lastTimestamp == null) {
			devicesTimestamps.put(lbData.number + "", lbData.timestamps[idx]);
		} else if (lastTimestamp < lbData.timestamps[idx]) {
			devicesTimestamps.put(lbData.number + "", lbData.timestamps[idx]);
		}
	}

	/**
	 * Nothing is stored without a name. The stored device type wins over the one in the data, and
	 * measurement sets how many sample indices are written, so 0 writes nothing. The input mapping
	 * matches addReport, so each insert targets a table that addReport creates. The "533" check
	 * here reads deviceName, while addReport checks typeName.
	 */
	public void addData(LBData lbData) {
		if (TextUtils.isEmpty(lbData.name)) {
			return;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		int deviceType = getDeviceType(lbData.number);
		if (deviceType == -1) {
			deviceType = lbData.deviceType;
		}

		for (int idx = 0; idx < lbData.measurement; idx++) {
			if (lbData.deviceName.contains("LB-533")) {
				// Temperatura
				for (int i = 0; i < 4; i++) {
					if (lbData.temperatureEnable[i]) {
						insertData(db, 1, lbData, idx, i);
					}
				}
				// Drzwi
				for (int i = 0; i < 2; i++) {
					if (lbData.doorEnable[i]) {
						insertData(db, 10, lbData, idx, i);
					}
				}
			} else {
				insertData(db, 1, lbData, idx, 0);

				if (deviceType != 0) {
					insertData(db, deviceType == 2 ? 10 : 3, lbData, idx, 0);
				}
			}
		}
	}


	// DATA

	public ArrayList<LBSimpleData> getData(String name, int deviceId, int inputType, int position,
										   int timestampStart, int timestampEnd) {

		// The table is built from deviceId. The range is inclusive and only visible rows are
		// returned, oldest first. SELECT * puts value at index 2 and step at 3. The short cast
		// holds tenths from -32768 to 32767.
		ArrayList<LBSimpleData> result = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String deviceName = deviceId + "_" + inputType + "_" + position;
		// Pobranie odpowiednich rekordów
		Cursor c = db.rawQuery("SELECT * FROM '" + deviceName +
						"' AS t WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		while (!c.isAfterLast()) {
			LBSimpleData data = new LBSimpleData();
			data.timestamp = c.getInt(0);
			data.value = (short) c.getInt(2);
			data.step = (short) c.getInt(3);

			result.add(data);

			c.moveToNext();
		}

		// Zamknięcie kursora
		c.close();
		return result;
	}


	/**
	 * Same as getData without the time range: every visible row, oldest first.
	 */
	public ArrayList<LBSimpleData> getAllData(String name, int deviceId, int inputType, int position) {

		ArrayList<LBSimpleData> result = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String deviceName = deviceId + "_" + inputType + "_" + position;
		// Pobranie odpowiednich rekordów
		Cursor c = db.rawQuery("SELECT * FROM '" + deviceName +
						"' AS t WHERE hide = 0 ORDER BY timestamp",
				new String[]{});
		c.moveToFirst();
		while (!c.isAfterLast()) {
			LBSimpleData data = new LBSimpleData();
			data.timestamp = c.getInt(0);
			data.value = (short) c.getInt(2);
			data.step = (short) c.getInt(3);

			result.add(data);

			c.moveToNext();
		}

		// Zamknięcie kursora
		c.close();
		return result;
	}

	/**
	 * age is a timestamp cutoff, not a duration. With 5000, a row at 4999 is deleted and one at
	 * 5000 is kept. Every table named in report.tableName is pruned. The first error ends the loop
	 * silently, so later tables stay unpruned.
	 */
	public void deleteDataOlderThen(int age) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor c = db.rawQuery("SELECT tableName FROM report",
					new String[]{});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String name = c.getString(0);
				db.delete("'" + name + "'", "timestamp < ?",
						new String[]{String.valueOf(age)});
				c.moveToNext();
			}

			// Zamknięcie kursora
			c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns up to count visible rows, newest first. timestamp is the table's key, so GROUP BY
	 * does not merge rows. On any error the stack trace is printed and the rows collected so far
	 * are returned, which is an empty list when the query itself failed.
	 */
	public ArrayList<LBSimpleData> getLastData(String tableName, int deviceId, int inputType,
											   int position, int count) {
		ArrayList<LBSimpleData> result = new ArrayList<>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Pobranie odpowiednich rekordów
			Cursor c = db.rawQuery("SELECT timestamp, value, step FROM '" + deviceId + "_" + inputType + "_" + position +
							"' WHERE hide = 0 GROUP BY timestamp ORDER BY timestamp DESC LIMIT ?",
					new String[]{count + ""});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				LBSimpleData data = new LBSimpleData();
				data.timestamp = c.getInt(0);
				data.value = (short) c.getInt(1);
				data.step = (short) c.getInt(2);

				result.add(data);
				c.moveToNext();
			}

			// Zamknięcie kursora
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Like the overload above, but only rows at or after timestamp. It also has no GROUP BY
	 * clause.
	 */
	public ArrayList<LBSimpleData> getLastData(String tableName, int deviceId, int inputType,
											   int position, int count, int timestamp, int interval) {
		ArrayList<LBSimpleData> result = new ArrayList<>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			// Pobranie odpowiednich rekordów
			Cursor c = db.rawQuery("SELECT timestamp, value, step FROM '" + deviceId + "_" + inputType + "_" + position +
							"' WHERE hide = 0 AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?",
					new String[]{timestamp + "", count + ""});
			c.moveToFirst();

			while (!c.isAfterLast()) {
				LBSimpleData data = new LBSimpleData();
				data.timestamp = c.getInt(0);
				data.value = (short) c.getInt(1);
				data.step = (short) c.getInt(2);

				result.add(data);
				c.moveToNext();
			}

			// Zamknięcie kursora
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Takes the lowest visible value in the inclusive range and converts it from tenths, so 215
	 * gives 21.5. With no matching rows it returns Float.MAX_VALUE.
	 */
	public float getMinTemperature(String tableName, int deviceId, int inputType, int position,
								   int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT value FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Takes the highest value in the range. With no matching rows it also returns Float.MAX_VALUE.
	 */
	public float getMaxTemperature(String tableName, int deviceId, int inputType, int position,
								   int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT value FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * avg() always yields one row. getInt truncates the average before the division, so 215.6
	 * becomes 215 and the method returns 21.5.
	 */
	public float getAvgTemperature(String tableName, int deviceId, int inputType, int position,
								   int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT avg(value) FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Same query and conversion as getMinTemperature, and Float.MAX_VALUE when the range is empty.
	 */
	public float getMinHumidity(String tableName, int deviceId, int inputType, int position,
								int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT value FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Same as getMaxTemperature, including Float.MAX_VALUE for an empty range.
	 */
	public float getMaxHumidity(String tableName, int deviceId, int inputType, int position,
								int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT value FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Same as getAvgTemperature: the average is truncated to whole tenths before the division.
	 */
	public float getAvgHumidity(String tableName, int deviceId, int inputType, int position,
								int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT avg(value) FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		float min = Float.MAX_VALUE;
		while (!c.isAfterLast()) {
			int i = 0;
			min = c.getInt(i) / 10f;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Returns the oldest visible timestamp, or 0 for an empty table. A missing table throws,
	 * because there is no try.
	 */
	public int getFirstTimestamp(String tableName, int deviceId, int inputType, int position) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT timestamp FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 ORDER BY timestamp ASC LIMIT 1",
				null);
		c.moveToFirst();
		int min = 0;
		while (!c.isAfterLast()) {
			min = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Returns the newest visible timestamp, or 0 when the table is empty. insertData uses this to
	 * fill its throttle cache.
	 */
	public int getLastTimestamp(String tableName, int deviceId, int inputType, int position) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT timestamp FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 ORDER BY timestamp DESC LIMIT 1",
				null);
		c.moveToFirst();
		int min = 0;
		while (!c.isAfterLast()) {
			min = c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * Sums the stored door values in the inclusive range and removes the tenths by integer
	 * division. For example, 300 + 150 = 450 gives 45.
	 */
	public long getTimeDoorOpened(String tableName, int deviceId, int inputType, int position, int timestampStart, int timestampEnd) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT sum(value) FROM '" + deviceId + "_" + inputType + "_" + position +
						"' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ",
				new String[]{timestampStart + "", timestampEnd + ""});
		c.moveToFirst();
		long min = 0;
		while (!c.isAfterLast()) {
			min = c.getLong(0) / 10;
			c.moveToNext();
		}
		c.close();
		return min;
	}

	/**
	 * tableName must be a full sample-table name such as '123_1_0', not a device name. min()
	 * always returns one row, and it holds NULL when no timestamp qualifies.
	 */
	public int getFirstTimestampAfterTime(String tableName, int timestamp) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT min(timestamp) FROM '" + tableName +
						"' WHERE hide = 0 AND timestamp >= ?",
				new String[]{timestamp + ""});

		c.moveToFirst();
		int minTime = 0;
		while (!c.isAfterLast()) {
			minTime = c.getInt(0);
			c.moveToNext();
		}
		c.close();

		return minTime;
	}

	/**
	 * Mirror of the method above: the newest visible timestamp at or before the given time, in a
	 * fully named sample table.
	 */
	public int getLastTimestampBeforeTime(String tableName, int timestamp) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT max(timestamp) FROM '" + tableName +
						"' WHERE hide = 0 AND timestamp <= ?",
				new String[]{timestamp + ""});
		c.moveToFirst();
		int maxTime = 0;
		while (!c.isAfterLast()) {
			maxTime = c.getInt(0);
			c.moveToNext();
		}
		c.close();

		return maxTime;
	}
}
