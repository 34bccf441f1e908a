/*
 * Stores the scheduled local notifications in an SQLite table, one row per alarm id with its
 * trigger time in ms. The id column is the primary key, so each alarm id has at most one row. Rows
 * are written with replace-on-conflict and removed by id or all at once. queryAllAlarm reads back
 * every stored id.
 */
package com.norvevan.bijunityplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The scheduled local notifications: one row per alarm id with its alarm time in ms.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "bij_alarm.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "alarm";
	private static final String COL_ID = "id";
	private static final String COL_TIME = "time";

	public AlarmDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes id unique, which the replace-on-conflict insert below relies
		// on.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, " + COL_TIME + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Scheduling an id again replaces its row.
	 */
	public void insertAlarm(int id, long timeMillis) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_TIME, timeMillis);
		// CONFLICT_REPLACE drops any old row with the same id, so rescheduling id 7 leaves one row
		// holding the new time.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the number of rows removed.
	 */
	public int deleteAlarm(int id) {
		// The id is bound as a string argument; an id that was never scheduled deletes nothing and
		// returns 0.
		return getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[] { String.valueOf(id) });
	}

	public void deleteAllAlarm() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	public int[] queryAllAlarm() {
		// Only the id column is read; the stored times are not returned.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { COL_ID }, null, null, null, null, null);
		try {
			// The array is sized from the row count up front, so an empty table yields a
			// zero-length array.
			int[] ids = new int[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getInt(0);
			}
			return ids;
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			c.close();
		}
	}
}
