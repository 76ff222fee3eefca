/*
 * Keeps one ad entry (id and num) per type1/type2 pair in a raw SQLite table. saveAd upserts: it
 * checks existsAd, then updates or inserts inside one transaction. queryAd reads the first
 * matching row, and deleteAd removes matching rows. Writes are bracketed by
 * DatabaseManager.beginWrite/endWrite and close the database afterwards, while reads are bracketed
 * by beginRead/endRead. Exceptions are printed and swallowed, so callers get no error; queryAd
 * returns null on failure.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.model.ADInfo;

public class AdTableDao {
    public static String TABLE_NAME = "adTable";

    /**
     * The schema has no unique constraint on type1/type2, so one row per pair depends on saveAd's
     * update-or-insert.
     */
    public static String TABLE_SCHEMA = "_id integer primary key autoincrement,"
            + "type1 varchar(200),"
            + "type2 varchar(200),"
            + "id varchar(200)," + "num numeric";

    public void saveAd(ADInfo ad) {
        // endWrite sits in the outermost finally, so it runs even when opening the database fails.
        DatabaseManager.beginWrite();
        try {
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().getWritableDatabase();
                DatabaseManager.beginTransaction(db);
                try {
                    // The existence check and the write run in the same transaction.
                    if (existsAd(db, ad.getType1(), ad.getType2())) {
                        db.execSQL("UPDATE " + TABLE_NAME
                                        + " SET id=?,num=?"
                                        + " WHERE type1=? and type2=?",
                                new Object[]{ad.getID(), ad.getNum(),
                                        ad.getType1(), ad.getType2()});
                    } else {
                        db.execSQL("INSERT INTO "
                                        + TABLE_NAME
                                        + "(type1,type2,id,num) VALUES (?,?,?,?)",
                                new Object[]{ad.getType1(), ad.getType2(),
                                        ad.getID(), ad.getNum()});
                    }
                    // Reached only when the statement succeeds. Otherwise endTransaction ends the
                    // transaction without marking it successful.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // db is still null here if getWritableDatabase threw.
                closeDatabase(db);
            }
        } finally {
            DatabaseManager.endWrite();
        }
    }

    private boolean existsAd(SQLiteDatabase db, String type1, String type2) {
        try {
            Cursor cursor = db.rawQuery("SELECT count(*)" + " FROM "
                            + TABLE_NAME + " WHERE type1=? and type2=?",
                    new String[]{type1, type2});
            if (cursor != null) {
                // count(*) yields exactly one row, so moving to the first row and reading column 0
                // gives the count.
                cursor.moveToFirst();
                long count = cursor.getLong(0);
                cursor.close();
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing lets saveAd's inner catch skip setTransactionSuccessful, and that catch
            // prints the error.
            throw new RuntimeException(e);
        }
        return false;
    }

    public ADInfo queryAd(String type1, String type2) {
        // endRead in the finally block pairs with this call on every path.
        DatabaseManager.getInstance().beginRead();
        ADInfo ad = null;
        try {
            Cursor c = null;
            String sql = "SELECT id,num" + " FROM " + TABLE_NAME
                    + " WHERE type1=? and type2=?";
            String[] params = {type1, type2};
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            try {
                c = db.rawQuery(sql, params);
            } catch (Exception e) {
                // A failed query leaves c null, so the method returns null.
                e.printStackTrace();
            }
            // Only the first matching row is read. With no match, ad stays null.
            if (c != null && c.getCount() != 0) {
                ad = new ADInfo();
                ad.setType1(type1);
                ad.setType2(type2);
                c.moveToFirst();
                String id = c.getString(0);
                ad.setID(id);
                ad.setNum(c.getInt(1));
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().endRead();
        }
        return ad;
    }

    public void deleteAd(String type1, String type2) {
        DatabaseManager.beginWrite();
        try {
            String sql = "DELETE FROM " + TABLE_NAME
                    + " WHERE type1=? and type2=?";
            // Removes every row matching the pair, not just one.
            Object[] params = {type1, type2};
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().getWritableDatabase();
                DatabaseManager.beginTransaction(db);
                try {
                    db.execSQL(sql, params);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase(db);
            }
        } finally {
            DatabaseManager.endWrite();
        }
    }

    private void closeDatabase(SQLiteDatabase mDatabase) {
        DatabaseManager.getInstance().closeDatabase(mDatabase);
    }
}
