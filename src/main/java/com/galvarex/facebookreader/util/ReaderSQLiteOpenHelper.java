/*
 * Creates and upgrades the app's SQLite database of three tables (messages, threads and users) and
 * offers static helpers that empty them by dropping and recreating. The framework calls onCreate
 * when the database file does not exist yet and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. The nested definition classes supply each table's name, column names and
 * CREATE statement, so other code can refer to columns by constant. The static helpers do not use
 * an instance of this class; they work on the writable database held by AppSingleton and run their
 * drop-and-create steps inside a transaction.
 */
package com.galvarex.facebookreader.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvarex.facebookreader.AppSingleton;

public class ReaderSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DEBUG_TAG = "ReaderSQLiteOpenHelper";

	/**
	 * Name of the database file the framework opens or creates in the app's database directory.
	 */
	public static final String DATABASE_NAME = "facebook_reader_db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, passing the
	 * stored number as oldVersion.
	 */
	private static final int DATABASE_VERSION = 2;

	public ReaderSQLiteOpenHelper(Context context) {
		// A null cursor factory makes queries use the default cursor.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database and it is called
	// only once in the lifetime of the App
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables
		db.execSQL(MsgTableDefinition.TABLE_CREATE);
		// None of the CREATE statements declares foreign keys, so the order in which the tables
		// are created does not matter.
		db.execSQL(ThreadTableDefinition.TABLE_CREATE);
		db.execSQL(UserTableDefinition.TABLE_CREATE);

	}

	/**
	 * Only the message table is rebuilt; thread and user tables keep their rows and schema. With
	 * DATABASE_VERSION at 2, an upgrade can only come from version 1, so the branch below always
	 * runs and every stored message is discarded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Method is called during an upgrade of the database,
		// e.g. if you increase the database version

		if (oldVersion <= 10) {
			// IF EXISTS keeps the drop from throwing when the table was never created.
			db.execSQL("DROP TABLE IF EXISTS " + MsgTableDefinition.TABLE_NAME);
			Log.d(DEBUG_TAG, "Database updating...");
			Log.d(DEBUG_TAG, "Table " + MsgTableDefinition.TABLE_NAME + " updated from ver." + oldVersion + " to ver."
					+ newVersion);
			Log.d(DEBUG_TAG, "All data is lost.");

			// Recreates the message table, empty, from the current definition.
			db.execSQL(MsgTableDefinition.TABLE_CREATE);
		}

	}

	/**
	 * Empties the message table by dropping and recreating it, leaving thread and user rows
	 * untouched.
	 */
	public static void dropMsgTable() {

		SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
		// Running statements on a closed database would throw, so the method logs a warning and
		// returns without changes.
		if (!db.isOpen()) {
			Log.w(DEBUG_TAG, "dropMsgTable, database already closed!");
			return;
		}
		db.beginTransaction();
		// Without IF EXISTS this throws when the table is absent, so the table must already exist.
		db.execSQL("DROP TABLE " + MsgTableDefinition.TABLE_NAME);
		db.execSQL(MsgTableDefinition.TABLE_CREATE);
		// Marks the transaction for commit, so endTransaction commits the drop and the create
		// together.
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Resets all three tables to empty in one transaction. Unlike dropMsgTable, it does not check
	 * whether the database is open first.
	 */
	public static void clearDatabase() {

		SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("DROP TABLE " + MsgTableDefinition.TABLE_NAME);
		db.execSQL(MsgTableDefinition.TABLE_CREATE);

		db.execSQL("DROP TABLE " + ThreadTableDefinition.TABLE_NAME);
		db.execSQL(ThreadTableDefinition.TABLE_CREATE);

		db.execSQL("DROP TABLE " + UserTableDefinition.TABLE_NAME);
		db.execSQL(UserTableDefinition.TABLE_CREATE);

		db.setTransactionSuccessful();
		db.endTransaction();

	}

	// Class for objects containing the table definition for
	// the msg table
	public static class MsgTableDefinition {
		/**
		 * message_id is the primary key, so inserting a second row with the same id fails unless
		 * the caller gives a conflict strategy.
		 */
		public static final String TABLE_NAME = "msg";
		public static final String MESSAGE_ID = "message_id";
		public static final String AUTHOR_ID = "author_id";
		public static final String CREATED_TIME = "created_time";
		public static final String BODY = "body";
		public static final String SOURCE = "source";
		public static final String HAS_ATTACHMENT = "has_attachment";
		public static final String STICKER_ID = "sticker_id";
		public static final String THREAD_ID = "thread_id";

		// Database creation SQL statement
		private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + MESSAGE_ID + " TEXT PRIMARY KEY, " + AUTHOR_ID
				+ " INTEGER, " + CREATED_TIME + " INTEGER, " + BODY + " TEXT, " + SOURCE + " INTEGER, " + HAS_ATTACHMENT
				+ " INTEGER, " + STICKER_ID + " TEXT, " + THREAD_ID + " INTEGER);";

	}

	// Class for objects containing the table definition for
	// the Thread table
	public static class ThreadTableDefinition {
		/**
		 * The thread table declares no primary key or unique column, so the schema allows several
		 * rows with the same thread_id.
		 */
		public static final String TABLE_NAME = "thread";
		public static final String THREAD_ID = "thread_id";
		public static final String FOLDER_ID = "folder_id";
		public static final String MESSAGE_COUNT = "message_count";

		public static final String OBJECT_ID = "object_id";
		public static final String ORIGINATOR = "originator";
		public static final String PARENT_MESSAGE_ID = "parent_message_id";
		public static final String PARENT_THREAD_ID = "parent_thread_id";

		public static final String SNIPPET = "snippet";
		public static final String SNIPPET_AUTHOR = "snippet_author";
		public static final String SUBJECT = "subject";

		public static final String UNREAD = "unread";
		public static final String UNSEEN = "unseen";
		public static final String UPDATED_TIME = "updated_time";
		public static final String VIEWER_ID = "viewer_id";

		/**
		 * Stored as TEXT columns, so a list of authors or recipients has to be encoded into a
		 * single string before it is saved.
		 */
		public static final String RECENT_AUTHORS = "recent_authors";
		public static final String RECIPIENTS = "recipients";

		// Database creation SQL statement
		private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + THREAD_ID + " INTEGER, " + FOLDER_ID
				+ " INTEGER, " + MESSAGE_COUNT + " INTEGER, " + OBJECT_ID + " INTEGER, " + ORIGINATOR + " INTEGER, "
				+ PARENT_MESSAGE_ID + " INTEGER, " + PARENT_THREAD_ID + " INTEGER, " + SNIPPET + " TEXT, " + SNIPPET_AUTHOR
				+ " INTEGER, " + SUBJECT + " TEXT, " + UNREAD + " INTEGER, " + UNSEEN + " INTEGER, " + UPDATED_TIME
				+ " INTEGER, " + RECENT_AUTHORS + " TEXT, " + RECIPIENTS + " TEXT, " + VIEWER_ID + " INTEGER);";

	}

	// Class for objects containing the table definition for
	// the User table
	public static class UserTableDefinition {
		/**
		 * Like the thread table, the user table has no primary key, so the schema does not keep
		 * uid unique.
		 */
		public static final String TABLE_NAME = "user";
		public static final String UID = "uid";
		public static final String NAME = "name";
		public static final String USERNAME = "username";
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		public static final String MIDDLE_NAME = "middle_name";
		public static final String NAME_FORMAT = "name_format";
		public static final String ONLINE_PRESENCE = "online_presence";

		public static final String EMAIL = "email";
		public static final String PIC_SQUARE = "pic_square";
		public static final String PIC = "pic";
		public static final String CURRENT = "current";

		// Database creation SQL statement
		private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + UID + " INTEGER, " + NAME + " TEXT, "
				+ USERNAME + " TEXT, " + FIRST_NAME + " TEXT, " + LAST_NAME + " TEXT, " + MIDDLE_NAME + " TEXT, "
				+ NAME_FORMAT + " TEXT, " + ONLINE_PRESENCE + " TEXT, " + EMAIL + " TEXT, " + PIC_SQUARE + " TEXT, " + PIC
				+ " TEXT, " + CURRENT + " INTEGER);";
	}

}
