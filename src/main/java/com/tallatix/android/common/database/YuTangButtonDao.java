/*
 * Stores two lists that share the YuTangNativeButton type, each in its own table: page tab buttons
 * with a URL, and the interest labels a user chose. getButtons reads the button table under
 * DatabaseManager's read lock. Both save methods go through replaceAll, which empties a table and
 * writes the new list in one transaction under the write lock.
 */
package com.tallatix.android.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallatix.android.common.log.ExceptionLogger;
import com.tallatix.android.model.YuTangNativeButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 鱼塘页签按钮及已选兴趣标签Dao类
 */
public class YuTangButtonDao {

    public static String BUTTON_TABLE_NAME = "t_yutang_button";

    public static String BUTTON_TABLE_COLUMNS = "_id integer primary key autoincrement,"
            + "buttonId varchar(200),"
            + "name varchar(200),"
            + "url varchar(200),"
            + "type varchar(200)";

    public static String LABEL_TABLE_NAME = "t_yutang_label";

    public static String LABEL_TABLE_COLUMNS = "_id integer primary key autoincrement,"
            + "labelId varchar(200),"
            + "name varchar(200),"
            + "type varchar(200)";

    /**
     * 获取保存的页签按钮，按保存顺序；没有记录或出错时返回空列表
     */
    public List<YuTangNativeButton> getButtons() {
        List<YuTangNativeButton> buttons = new ArrayList<YuTangNativeButton>();
        DatabaseManager.getInstance().beginRead();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            // Ordering by the autoincrement _id returns the buttons in the order replaceAll
            // inserted them.
            Cursor cursor = db.rawQuery("SELECT buttonId,name,url,type FROM " + BUTTON_TABLE_NAME + " ORDER BY _id ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    YuTangNativeButton button = new YuTangNativeButton();
                    // Cursor indexes follow the select list: 0 id, 1 name, 2 url, 3 type.
                    button.setId(cursor.getString(0));
                    button.setName(cursor.getString(1));
                    button.setUrl(cursor.getString(2));
                    button.setType(cursor.getString(3));
                    buttons.add(button);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.log(e);
        } finally {
            DatabaseManager.getInstance().endRead();
        }
        return buttons;
    }

    /**
     * 用新的按钮列表替换保存的页签按钮
     */
    public void saveButtons(List<YuTangNativeButton> buttons) {
        // withUrl true makes replaceAll bind four values, one for each placeholder of this insert.
        replaceAll(BUTTON_TABLE_NAME, "INSERT INTO " + BUTTON_TABLE_NAME + "(buttonId,name,url,type) VALUES (?,?,?,?)",
                buttons, true);
    }

    /**
     * 用用户选择的标签替换保存的兴趣标签
     */
    public void saveChosenLabels(List<YuTangNativeButton> labels) {
        // The label table has no url column, so withUrl false binds three values; the flag and the
        // insert's placeholder count must match.
        replaceAll(LABEL_TABLE_NAME, "INSERT INTO " + LABEL_TABLE_NAME + "(labelId,name,type) VALUES (?,?,?)",
                labels, false);
    }

    /**
     * Clears the table and inserts the list in one transaction; a null list leaves the table as it
     * is.
     */
    private void replaceAll(String tableName, String insertSql, List<YuTangNativeButton> buttons, boolean withUrl) {
        // Null keeps the stored list, while an empty list clears the table.
        if (buttons == null) {
            return;
        }
        DatabaseManager.beginWrite();
        try {
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().getWritableDatabase();
                DatabaseManager.beginTransaction(db);
                try {
                    // The delete runs inside the same transaction, so a failure during the inserts
                    // rolls it back too and the old list survives rather than an empty or partial
                    // one.
                    db.execSQL("DELETE FROM " + tableName);
                    for (YuTangNativeButton button : buttons) {
                        Object[] args = withUrl
                                ? new Object[] { button.getId(), button.getName(), button.getUrl(), button.getType() }
                                : new Object[] { button.getId(), button.getName(), button.getType() };
                        db.execSQL(insertSql, args);
                    }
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
}
