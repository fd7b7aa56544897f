/*
 * Opens the app's SQLite database through the helper held by AppSingleton, and reads and writes
 * message rows. openDatabaseInner stores both writable and readable handles back into
 * AppSingleton. loadMsgsFromDb reads through the stored readable handle. persistMsgsToDb uses the
 * writable handle and calls openDatabaseInner again when that handle is missing or closed. Both
 * message methods do no database work unless saveMsgsToDb is set.
 */
package com.galvarex.facebookreader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.model.Attachment;
import com.galvarex.facebookreader.model.Message;
import com.galvarex.facebookreader.util.ReaderSQLiteOpenHelper.MsgTableDefinition;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
    /**
     * Returns the writable handle, or null when AppSingleton has no open helper or opening throws.
     * Failures are reported through reportSilentError instead of being thrown.
     */
    public static SQLiteDatabase openDatabaseInner(Context context) {
        SQLiteDatabase writableDb = null;
        try {
            final ReaderSQLiteOpenHelper sqLiteOpenHelper = AppSingleton.INSTANCE.getSqLiteOpenHelper();
            if (sqLiteOpenHelper != null) {
                writableDb = sqLiteOpenHelper.getWritableDatabase();
                AppSingleton.INSTANCE.setWritableDatabase(writableDb);

                // Also stores a readable handle, which is the one loadMsgsFromDb later uses.
                SQLiteDatabase readableDb = sqLiteOpenHelper.getReadableDatabase();
                AppSingleton.INSTANCE.setReadableDatabase(readableDb);
            }
        } catch (Exception e) {
            AppSingleton.INSTANCE.reportSilentError(e, "openDatabaseInner ", Thread.currentThread().getName(), context);
            writableDb = null;
        }
        return writableDb;
    }

    /**
     * Returns up to limit messages of one thread created before olderThan, oldest first. The query
     * sorts newest first, with message id breaking ties, so the limit keeps the newest rows, and
     * inserting each at index 0 reverses them. Example: times 30, 20, 10 with limit 2 are read as
     * 30, 20 and returned as [20, 30]. olderThan must be in seconds, because persistMsgsToDb
     * stores seconds.
     */
    public static List<Message> loadMsgsFromDb(Long threadId, int limit, long olderThan) {
        SQLiteDatabase db = AppSingleton.INSTANCE.getReadableDatabase();
        List<Message> msgList;
        // When saving is off or the database is closed, the result is an empty list, never null.
        if (AppSingleton.INSTANCE.saveMsgsToDb && db.isOpen()) {
            final String table = MsgTableDefinition.TABLE_NAME;
            final String selection = MsgTableDefinition.THREAD_ID + "=" +threadId + " AND " +
                    MsgTableDefinition.CREATED_TIME + "<" + olderThan ;
            final String orderBy = MsgTableDefinition.CREATED_TIME + " DESC, " + MsgTableDefinition.MESSAGE_ID + " DESC";
            // Distinct query over all columns (null projection), with the limit passed as a
            // string.
            Cursor cursor = db.query(true, table, null, selection, null, null, null, orderBy, "" + limit);

            msgList = new ArrayList<Message>();
            while (cursor.moveToNext()) {
                final Message msg = Message.createMessageFromCursor(cursor);
                msgList.add(0, msg);
            }
            Log.d("db", "db msg list size = " + msgList.size());
            cursor.close();
        } else {
            msgList = new ArrayList<Message>();
        }
        return msgList;
    }

    /**
     * Inserts one row per message and marks each one isInDB. The list is not deduplicated against
     * rows already stored.
     */
    public static void persistMsgsToDb(List<Message> msgList, Context context) {
        if (AppSingleton.INSTANCE.saveMsgsToDb) {

            SQLiteDatabase db = AppSingleton.INSTANCE.getWritableDatabase();
            // If the stored handle is unusable, it reopens once and silently gives up when the
            // result is still null, closed or read-only.
            if (db == null || !db.isOpen()) {
                db = openDatabaseInner(context);
                if (db == null || !db.isOpen() || db.isReadOnly()) {
                    return;
                }
            }
            Log.d("msg db", "persistMsgsToDb msgList.size()" + msgList.size());
            for (Message msg : msgList) {
                ContentValues values = new ContentValues();
                values.put(MsgTableDefinition.AUTHOR_ID, msg.getAutorId());
                values.put(MsgTableDefinition.BODY, msg.getBody());
                // Stored in seconds: a created time of 1,700,500 ms becomes 1700.
                values.put(MsgTableDefinition.CREATED_TIME, msg.getCreatedTime().getTime() / 1000);
                values.put(MsgTableDefinition.HAS_ATTACHMENT, msg.hasAttachment() ? 1 : 0);
                Log.d("msg db", "HAS_ATTACHMENT" + msg.hasAttachment());
                // Only the first attachment's sticker id is kept.
                if (msg.hasAttachment()) {
                    Attachment attachment = msg.getAttachment().get(0);
                    values.put(MsgTableDefinition.STICKER_ID, attachment.stickerId);
                    Log.d("msg db", "MsgTableDefinition.STICKER_ID" + attachment.stickerId);

                }
                values.put(MsgTableDefinition.MESSAGE_ID, msg.getMessageId());
                values.put(MsgTableDefinition.SOURCE, msg.getSource());
                values.put(MsgTableDefinition.THREAD_ID, msg.getThreadId());
                try {
                    // Checked before each insert: if the database closes partway through, the
                    // method returns and the remaining messages are not saved.
                    if (db.isOpen()) {
                        final long rowId = db.insert(MsgTableDefinition.TABLE_NAME, null, values);
                        Log.d("msg db", "persistMsgsToDb db.insert rowId=" + rowId);
                        msg.isInDB = true;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // A failure on one message is reported and the loop goes on with the next.
                    Log.d("msg db", "cannot persistMsgsToDb db.insert ");
                    AppSingleton.INSTANCE.reportSilentError(e, "persistMsgsToDb", Thread.currentThread().getName(), context);
                }

            }
        }
    }

}
