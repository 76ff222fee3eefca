/*
 * Keeps text-to-speech speakers and their download state in one table. Reads map rows through
 * readSpeaker under DatabaseManager's read lock. saveSpeakers takes the write lock and, in one
 * transaction, updates or inserts each speaker depending on exists. Single deletes and clearing go
 * through DatabaseManager.execute. Errors are logged, so callers see empty results or unchanged
 * rows instead of exceptions.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.model.SpeakerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 听书发音人Dao类
 */
public class SpeakerDao {

    public static String TABLE_NAME = "t_speaker";

    /**
     * speakerId holds SpeakerInfo.getID(); isDownload is 1 or 0.
     */
    public static String TABLE_COLUMNS = "_id integer primary key autoincrement,"
            + "speakerId varchar(200),"
            + "name varchar(200),"
            + "size integer,"
            + "downLoadUrl varchar(200),"
            + "isDownload integer(1) NOT NULL DEFAULT 0,"
            + "percent integer(3) NOT NULL DEFAULT 0";

    /**
     * This order fixes the cursor indexes in readSpeaker: 0 id, 1 name, 2 size, 3 url, 4 download
     * flag, 5 percent.
     */
    private static final String SELECT_COLUMNS = "speakerId,name,size,downLoadUrl,isDownload,percent";

    /**
     * 全部发音人，按保存顺序；没有记录或出错时返回空列表
     */
    public List<SpeakerInfo> queryAll() {
        List<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
        DatabaseManager.getInstance().beginRead();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " ORDER BY _id ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    speakers.add(readSpeaker(cursor));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            DatabaseManager.getInstance().endRead();
        }
        return speakers;
    }

    /**
     * Returns null when no speaker has this id.
     */
    public SpeakerInfo getSpeaker(String id) {
        SpeakerInfo speaker = null;
        DatabaseManager.getInstance().beginRead();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + SELECT_COLUMNS + " FROM " + TABLE_NAME + " WHERE speakerId=?",
                    new String[] { id });
            if (cursor != null) {
                // Only the first matching row is read; the query has no ORDER BY, so if several
                // rows shared an id, which one is returned is not fixed.
                if (cursor.moveToFirst()) {
                    speaker = readSpeaker(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            DatabaseManager.getInstance().endRead();
        }
        return speaker;
    }

    /**
     * Expects the cursor on a row selected with SELECT_COLUMNS; any stored isDownload value other
     * than 1 reads as false.
     */
    private SpeakerInfo readSpeaker(Cursor cursor) {
        SpeakerInfo speaker = new SpeakerInfo();
        speaker.setID(cursor.getString(0));
        speaker.setName(cursor.getString(1));
        speaker.setSize(cursor.getLong(2));
        speaker.setDownLoadUrl(cursor.getString(3));
        speaker.setDownload(cursor.getInt(4) == 1);
        speaker.setPercent(cursor.getInt(5));
        return speaker;
    }

    /**
     * Updates the row of each speaker id that is stored and inserts the others, in one transaction.
     */
    public void saveSpeakers(List<SpeakerInfo> speakers) {
        // Null or empty lists return before any lock is taken.
        if (speakers == null || speakers.isEmpty()) {
            return;
        }
        DatabaseManager.beginWrite();
        try {
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().getWritableDatabase();
                DatabaseManager.beginTransaction(db);
                try {
                    for (SpeakerInfo speaker : speakers) {
                        // One argument array serves both statements because the UPDATE and INSERT
                        // list their columns in the same order, with speakerId last; changing
                        // either column list means changing this array too.
                        Object[] args = new Object[] { speaker.getName(), speaker.getSize(), speaker.getDownLoadUrl(),
                                speaker.isDownload() ? 1 : 0, speaker.getPercent(), speaker.getID() };
                        // exists runs on the same connection inside the open transaction. An id
                        // repeated in the list is therefore inserted once and then updated by its
                        // later entry.
                        if (exists(db, speaker.getID())) {
                            db.execSQL("UPDATE " + TABLE_NAME
                                    + " SET name=?,size=?,downLoadUrl=?,isDownload=?,percent=? WHERE speakerId=?", args);
                        } else {
                            db.execSQL("INSERT INTO " + TABLE_NAME
                                    + "(name,size,downLoadUrl,isDownload,percent,speakerId) VALUES (?,?,?,?,?,?)", args);
                        }
                    }
                    // Reached only if every speaker was written; otherwise endTransaction rolls
                    // them all back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.log(e);
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.log(e);
            } finally {
                DatabaseManager.getInstance().closeDatabase(db);
            }
        } finally {
            DatabaseManager.endWrite();
        }
    }

    /**
     * Counts rows with this id; a missing cursor or empty result counts as zero, so the speaker is
     * treated as new.
     */
    private boolean exists(SQLiteDatabase db, String id) {
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME + " WHERE speakerId=?", new String[] { id });
        long count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        }
        return count > 0;
    }

    public void delete(String id) {
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME + " WHERE speakerId=?", new Object[] { id });
    }

    public void clearAll() {
        // An empty argument array, because the statement has no placeholders.
        DatabaseManager.execute("DELETE FROM " + TABLE_NAME, new Object[0]);
    }
}
