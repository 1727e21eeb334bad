/*
 * Stores received notifications in a single-table SQLite database and returns them as cursors for
 * display. addNotification and cleanupNotifications open the database, write, and close it again.
 * If SQLite raises an error, they delete the database file, and the helper's onCreate builds a new
 * one on the next access. The cursor and delete methods open the database without closing it,
 * which keeps a returned cursor usable. A schema version change drops and recreates the table,
 * losing stored notifications.
 */
package com.lorsato.events.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorsato.events.gcm.NotificationInfo;

import java.io.File;

/**
 * Local database of received notifications.
 *
 */
public class NotificationsDbAdapter {
	public static final String COL_TYPE = "type";
	public static final String COL_WHEN = "when_time";
	public static final String COL_EVENTID = "eventId";
	public static final String COL_USERID = "userId";
	public static final String COL_TITLE = "title";
	public static final String COL_ALERT = "alert";
	public static final String COL_CLICKED = "clicked";
	public static final String COL_DATA = "data";
	public static final String COL_CREATED_AT = "created_at";
	public static final String COL_CHATID = "chat";
	public static final String COL_KIND = "kind";

	private static final String DATABASE_NAME = "notifications";
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "HTDb";

	/**
	 * clicked and created_at are not in addNotification's insert, so new rows get clicked 0 and a
	 * null created_at.
	 */
	static final String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE "
			+ Table.NOTIFICATIONS.getName()
			+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TYPE + " INTEGER NOT NULL, " + COL_WHEN + " INTEGER NOT NULL, " + COL_EVENTID + " STRING, " + COL_TITLE
			+ " STRING NOT NULL, " + COL_ALERT + " STRING NOT NULL, " + COL_CLICKED + " INTEGER NOT NULL DEFAULT 0, " + COL_DATA + " STRING NOT NULL, "
			+ COL_CREATED_AT + " DATETIME, " + COL_USERID + " STRING, " + COL_CHATID + " STRING, " + COL_KIND + " STRING);";

	private final DatabaseHelper db;

	public NotificationsDbAdapter(Context context) {
		this(context, DATABASE_NAME);
	}

	public NotificationsDbAdapter(Context context, String dbName) {
		this.db = new DatabaseHelper(context, dbName);
	}

	/**
	 * Stores a notification. If the write fails, the whole database is deleted.
	 *
	 * @param ni
	 */
	public synchronized void addNotification(NotificationInfo ni) {
		// synchronized serializes calls to this method only; the other methods use the same helper
		// without locking.
		String table = Table.NOTIFICATIONS.getName();
		try {
			SQLiteDatabase sqldb = db.getWritableDatabase();
			sqldb.beginTransaction();
			try {
				// Values bind in the listed column order; ni.msg fills alert and ni.toJson() fills
				// data. The only unique column is the autoincrement _id, which is not supplied, so
				// OR REPLACE never finds a conflict and each call adds a new row.
				sqldb.execSQL("INSERT OR REPLACE INTO " + table
					+ " (" + COL_TYPE + ", " + COL_WHEN + ", " + COL_EVENTID + ", " + COL_USERID + ", " + COL_TITLE + ", " + COL_ALERT + ", " + COL_DATA + ", "
					+ COL_CHATID + ", " + COL_KIND
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { ni.type, ni.when, ni.eventId, ni.userId, ni.title, ni.msg, ni.toJson(), ni.chatId, ni.kind });
				sqldb.setTransactionSuccessful();
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
				// the insert is rolled back before the catch below runs.
				sqldb.endTransaction();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "addNotification " + table + " FAILED. Deleting DB.", e);
			db.deleteDatabase();
		} finally {
			db.close();
		}
	}

	public void cleanupNotifications() {
		String table = Table.NOTIFICATIONS.getName();
		Log.d(TAG, "cleanupNotifications from table " + table);
		try {
			SQLiteDatabase sqldb = db.getWritableDatabase();
			// delete all notifications
			sqldb.delete(table, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, "cleanupNotifications " + table + " by time FAILED. Deleting DB.", e);
			deleteDB();
		} finally {
			db.close();
		}
	}

	public void deleteDB() {
		db.deleteDatabase();
	}

	public Cursor getNotificationsCursor(boolean isChatLoader) {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		String table = Table.NOTIFICATIONS.getName();
		// When isChatLoader is true, rows with a chat id are selected; when false, rows without
		// one. Type 5 is excluded in both cases, as in the no-argument overload, and rows come
		// newest first by when_time.
		String sql = "select * from " + table + " where " + COL_TYPE + " <> 5 AND " + COL_CHATID + " IS " + (isChatLoader ? "NOT" : "")
				+ " NULL order by " + COL_WHEN + " desc";
		Cursor cursor = sqldb.rawQuery(sql, null);
		// The cursor is returned positioned on its first row and still open; the caller must close
		// it.
		if (!cursor.isClosed()) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getNotificationsCursor() {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		String table = Table.NOTIFICATIONS.getName();
		String sql = "select * from " + table + " where " + COL_TYPE + " <> 5 order by " + COL_WHEN + " desc";
		Cursor cursor = sqldb.rawQuery(sql, null);
		if (!cursor.isClosed()) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public void delete(int id) {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		// delete notification by item id
		sqldb.delete(Table.NOTIFICATIONS.getName(), "_id = " + id, null);
	}

	public void deleteAll() {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		// delete all notifications
		sqldb.delete(Table.NOTIFICATIONS.getName(), null, null);
	}

	/**
	 * Tables of the notifications database.
	 *
	 */
	public enum Table {
		NOTIFICATIONS("notifications");

		private final String mTableName;

		private Table(String tableName) {
			mTableName = tableName;
		}

		public String getName() {
			return mTableName;
		}
	}

	private static class DatabaseHelper
			extends SQLiteOpenHelper {

		private final File mDatabaseFile;

		DatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
			mDatabaseFile = context.getDatabasePath(databaseName);
		}

		public void deleteDatabase() {
			// Closing first releases open connections before the file is removed; the next
			// getWritableDatabase then creates a fresh database through onCreate.
			close();
			mDatabaseFile.delete();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Creating a new LorsaTo notifications DB");
			// create the only table this DB has
			db.execSQL(CREATE_NOTIFICATIONS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading app, replacing LorsaTo notifications DB");
			// drop the old table and recreate it
			db.execSQL("DROP TABLE IF EXISTS " + Table.NOTIFICATIONS.getName());
			db.execSQL(CREATE_NOTIFICATIONS_TABLE);
		}
	}
}
