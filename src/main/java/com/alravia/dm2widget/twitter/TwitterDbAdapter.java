/*
 * Stores tweets in one SQLite table keyed by tweet id, with text and creation-date columns.
 * Callers build it with a Context and must call open() before any insert, update, delete or fetch,
 * because those use mDb, which is set only there; close() comes afterwards. DatabaseHelper creates
 * the table on first use, and on a version change it drops the table and recreates it empty. Both
 * fetch methods return a cursor already moved to its first row.
 */
package com.alravia.dm2widget.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TwitterDbAdapter {

	private static final String	SQLITE_TABLE = "Twitter";
	public static final String	KEY_ROWID = "_id";
	public static final String	KEY_TWT_TEXT = "twttext";
	public static final String	KEY_CREATED_AT = "created_at";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "DM2WidgetTwt";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The id column is the primary key, so a second insert of the same id fails. The text and date
	 * columns have no declared type.
	 */
	private static final String DATABASE_CREATE = 
			"CREATE TABLE if not exists "+SQLITE_TABLE+" ("+
					KEY_ROWID +" SIGNED BIGINT PRIMARY KEY,"+ 
					KEY_TWT_TEXT +"," +
					KEY_CREATED_AT +");";

	private Context mCtx = null;

	private static final String TAG = "TwitterDbAdapter";

	public TwitterDbAdapter(Context ctx){
		this.mCtx = ctx;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w(TAG, DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The drop has to come before onCreate: DATABASE_CREATE says "if not exists", so
			// without it the old table and its rows would stay.
			db.execSQL("DROP TABLE IF EXISTS "+SQLITE_TABLE);
			onCreate(db);
		}
	}    

	/**
	 * Each call builds a new helper and replaces mDb, and close() closes only the latest helper,
	 * so open and close are meant to be called in pairs.
	 */
	public TwitterDbAdapter open() throws SQLException {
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
	 * Returns the new row id, or -1 when SQLite rejects the row, for example when twtID is already
	 * stored.
	 */
	public long createTweet(long twtID, String twtText, String date) {
		Log.i("TwitterDbHelper","save "+twtID+" "+twtText);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, twtID);
		initialValues.put(KEY_TWT_TEXT, twtText);
		initialValues.put(KEY_CREATED_AT, date);

		return mDb.insert(SQLITE_TABLE, null, initialValues);
	}

	/**
	 * Returns the number of rows changed. It is 0 when no row has this id, and
	 * TwitterUpdateService then inserts the tweet instead.
	 */
	public long updateTweet(long twtID, String twtText, String date) {
		ContentValues args = new ContentValues();
		args.put(KEY_TWT_TEXT, twtText);
		args.put(KEY_CREATED_AT, date);
		return mDb.update(SQLITE_TABLE, args, KEY_ROWID + "=" + twtID, null);
	}


	public long deleteTweet(long rowId) {

		return mDb.delete(SQLITE_TABLE, KEY_ROWID + "=" + rowId, null);
	}

	// All tweets, newest id first
	public Cursor fetchAllTweets() {
		Cursor mCursor = mDb.query(SQLITE_TABLE,
				new String[] {KEY_ROWID, KEY_TWT_TEXT, KEY_CREATED_AT}, null, null, null, null, KEY_ROWID + " desc");
		// On an empty table moveToFirst returns false, so callers must check getCount before
		// reading columns.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchTweetById(long rowId) throws SQLException {
		Cursor mCursor =
				mDb.query(SQLITE_TABLE, new String[] {KEY_ROWID, KEY_TWT_TEXT, KEY_CREATED_AT},
						KEY_ROWID + "=" + rowId, null,
						null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
}
