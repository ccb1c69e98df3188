package com.alravia.dm2widget.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple alarm database access helper class. Defines the basic CRUD operations
 * for the alarm, and gives the ability to list all alarm as well as
 * retrieve or modify a specific alarm.
 */
public class AlarmDbAdapter {



	public static final String KEY_ROWID = "_id";
	public static final String KEY_HOURS = "hours";
	public static final String KEY_MINUTES = "minutes";
	public static final String KEY_IS_ACTIVE = "active";
	public static final String KEY_LAUNCHED = "launched";

	private static final String TAG = "AlarmDbAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "DM2Widget";
	private static final String SQLITE_TABLE = "Alarm";
	private static final int DATABASE_VERSION = 1;

	private Context mCtx = null;

	/**
	 * hours, minutes and active have no declared type, and SQLite accepts that. The active boolean
	 * is stored through ContentValues; launched is an integer stamp.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE if not exists " + SQLITE_TABLE + " (" +
					KEY_ROWID + " integer PRIMARY KEY autoincrement," +
					KEY_HOURS + "," +
					KEY_MINUTES + "," +
					KEY_IS_ACTIVE + "," +
					KEY_LAUNCHED + " integer );";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w(TAG, DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so every stored alarm is lost.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
			onCreate(db);
		}
	}

	public AlarmDbAdapter(Context context) {
		this.mCtx = context;
	}

	/**
	 * Must be called before any query or update; until then mDb is null. Each call builds a new
	 * helper.
	 */
	public AlarmDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * Create a new alarm using the hh and mm provided. If the alarm is
	 * successfully created return the new rowId for that alarm, otherwise return
	 * a -1 to indicate failure.
	 */
	public long createAlarm(int hours, int minutes, boolean isActive) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOURS, hours);
		initialValues.put(KEY_MINUTES, minutes);
		initialValues.put(KEY_IS_ACTIVE, isActive);
		// 0 means never launched, so Alarm.isTimeForAlarm does not hold the alarm back.
		initialValues.put(KEY_LAUNCHED, 0);

		return mDb.insert(SQLITE_TABLE, null, initialValues);
	}

	/**
	 * Update the alarm using the details provided. The alarm to be updated is
	 * specified using the rowId, and it is altered to use the hours and minutes values passed in
	 */
	public long updateAlarm(long id, int hours, int minutes, boolean isActive) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HOURS, hours);
		initialValues.put(KEY_MINUTES, minutes);
		initialValues.put(KEY_IS_ACTIVE, isActive);
		// Editing resets the stamp, so a changed alarm can fire at its new time straight away.
		initialValues.put(KEY_LAUNCHED, 0);

		// Returns the number of rows changed, 0 when no row has this id.
		return mDb.update(SQLITE_TABLE, initialValues, KEY_ROWID + "=" + id, null);
	}
	
	/**
	 * Matches by time, not id. Every alarm set to the same hours and minutes gets the stamp, and
	 * the count of rows changed is returned.
	 */
	public long updateAlarmLaunched(int hours, int minutes, long launched) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LAUNCHED, launched);

		return mDb.update(SQLITE_TABLE, initialValues, KEY_HOURS + "=" + hours + " AND " + KEY_MINUTES + "=" + minutes, null);
	}

	/**
	 * Delete the alarm with the given rowId
	 */
	public long deleteAlarm(long id) {

		// Returns the number of rows removed, 0 when no row has this id.
		return mDb.delete(SQLITE_TABLE, KEY_ROWID + "=" + id, null);
	}

	/**
	 * Return a Cursor over the list of all alarm in the database
	 * 
	 * @return Cursor over all alarm
	 */
	public Cursor fetchAllAlarms() {

		Cursor mCursor = mDb.query(SQLITE_TABLE, new String[] {KEY_ROWID, KEY_HOURS,
				KEY_MINUTES, KEY_IS_ACTIVE, KEY_LAUNCHED}, null,	null, null, null, null);
		// Leaves the cursor on the first row. On an empty table moveToFirst fails and the count is
		// 0.
		if(mCursor != null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the alarm that matches the given rowId
	 * 
	 * @param rowId id of alarm to retrieve
	 * @return Cursor positioned to matching alarm, if found
	 */
	public Cursor fetchAlarmById(long rowId) throws SQLException {
		Cursor mCursor =
				mDb.query(SQLITE_TABLE, new String[] {
						KEY_ROWID, KEY_HOURS, KEY_MINUTES, KEY_IS_ACTIVE, KEY_LAUNCHED}, 
						KEY_ROWID + "=" + rowId, null, null,
						null, null);
		// If the id matches no row, the cursor count is 0; callers check it before reading
		// columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

}
