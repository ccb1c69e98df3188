/*
 * Wraps one SQLite table, FBWall, whose rows hold a feed entry's id, published value, alternate
 * link and content. Callers construct it with a context, call open before any other method, and
 * close when done; the first open creates the table through DatabaseHelper. Saving is done by
 * callers as an upsert: updateEntry first, then createEntry when no row changed. fetchAllEntries
 * returns every row ordered by published, highest first.
 */
package com.alravia.dm2widget.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FBDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_FB_PUBLISHED = "published";
	public static final String KEY_FB_ALTERNATE = "alternate";
	public static final String KEY_FB_CONTENT = "content";

	private static final String TAG = "TwitterDbAdapter";

	/**
	 * Database creation SQL statement
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE if not exists FBWall (_id SIGNED BIGINT PRIMARY KEY,published,alternate,content);";

	private static final String DATABASE_NAME = "DM2WidgetFB";
	private static final String SQLITE_TABLE = "FBWall";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, losing every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context mCtx = null;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public FBDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Must run before any read or write, since mDb stays null until here; getWritableDatabase
	 * throws SQLException when the database cannot be opened.
	 */
	public FBDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Lets close be called even when open never ran.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}


	public long createEntry(String id, String published, String alternate, String content) {
		Log.i("FBDbHelper", "save "+id);
		ContentValues initialValues = new ContentValues();
		// The id column's declared type gives it INTEGER affinity, so numeric-looking text is
		// stored as an integer; a duplicate id makes insert return -1 rather than throw.
		initialValues.put(KEY_ROWID, id);
		initialValues.put(KEY_FB_CONTENT, content);
		initialValues.put(KEY_FB_PUBLISHED, published);
		initialValues.put(KEY_FB_ALTERNATE, alternate);
		return mDb.insert(SQLITE_TABLE, null, initialValues);
	}


	/**
	 * Returns the number of rows changed. A result of 0 means no row has that id, and callers then
	 * fall back to createEntry.
	 */
	public int updateEntry(String id, String published, String alternate, String content) {

		Log.i("FBDbHelper", "try update "+id);
		ContentValues args = new ContentValues();
		args.put(KEY_FB_CONTENT, content);
		args.put(KEY_FB_PUBLISHED, published);
		args.put(KEY_FB_ALTERNATE, alternate);
		return mDb.update(SQLITE_TABLE, args, KEY_ROWID + "=?", new String[] { String.valueOf(id) });
	}

	public long deleteEntry(long rowId) {
		// rowId is a long, so the concatenated clause holds only digits and an optional minus
		// sign; the return value is the number of rows deleted.
		return mDb.delete(SQLITE_TABLE, KEY_ROWID + "=" + rowId, null);

	}

	public Cursor fetchAllEntries() {
		// The published column has no declared type, so text values compare as text: in descending
		// order "9" comes before "10".
		Cursor myCursor = mDb.query(SQLITE_TABLE, new String[] { KEY_ROWID, KEY_FB_PUBLISHED, KEY_FB_ALTERNATE, KEY_FB_CONTENT }, null, null,
				null, null, KEY_FB_PUBLISHED + " desc");
		if (myCursor != null) {
			// Leaves the cursor on the first row when there is one; with no rows moveToFirst
			// returns false and the cursor is still returned.
			myCursor.moveToFirst();
		}
		return myCursor;
	}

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
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Dropping first lets onCreate's CREATE TABLE build the table again from scratch.
			db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
			onCreate(db);
		}
	}
}
