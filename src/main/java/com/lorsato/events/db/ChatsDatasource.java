/*
 * Keeps each chat's last read time in a one-table SQLite database, keyed by chat id. The
 * constructor only creates the helper. open must be called before getAllChatsLastRead or
 * addLastReadAt, because both use the database field that open sets, and close releases the
 * helper's connection. Writes replace any existing row with the same id, so each id holds at most
 * one time.
 */
package com.lorsato.events.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Db storage of individual chat's last read time.
 */
public class ChatsDatasource {

	public static final String TAG = ChatsDatasource.class.getSimpleName();

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Column order matters: getAllChatsLastRead reads index 0 as the id and index 1 as the time.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_LAST_READ_AT };

	public ChatsDatasource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Fetches the last read time of every chat, keyed by chat id
	 */
	public Map<String, Long> getAllChatsLastRead() {
		Map<String, Long> map = new HashMap<String, Long>();
		
		Cursor cursor = database.query(MySQLiteHelper.TABLE_NAME,
		        allColumns, null, null, null, null, null);

		// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty map is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String id = cursor.getString(0);
			long lastReadAt = cursor.getLong(1);
			map.put(id, lastReadAt);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return map;
	}

	public void addLastReadAt(String id, long lastReadAt) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_ID, id);
		values.put(MySQLiteHelper.COLUMN_LAST_READ_AT, lastReadAt);

		// CONFLICT_REPLACE on the primary-key id makes this an upsert: calling it for chat "a"
		// with 100 and then 200 leaves one row holding 200.
		database.insertWithOnConflict(MySQLiteHelper.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static class MySQLiteHelper extends SQLiteOpenHelper {
		public static final String TABLE_NAME = "chats";
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_LAST_READ_AT = "last_read_at";

		// Database creation sql statement
		private static final String DATABASE_CREATE = "CREATE TABLE "
		        + TABLE_NAME + "(" + COLUMN_ID + " STRING PRIMARY KEY NOT NULL, " + COLUMN_LAST_READ_AT + " INTEGER NOT NULL" + ");";

		private static final String DATABASE_NAME = "chats.db";
		private static final int DATABASE_VERSION = 1;

		public MySQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version "
			        + oldVersion
			        + " to "
			        + newVersion
			        + ", which will destroy all old data");
			// Upgrading discards all stored read times and rebuilds an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
