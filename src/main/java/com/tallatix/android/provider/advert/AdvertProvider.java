package com.tallatix.android.provider.advert;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.sync.SyncManager;

import java.util.List;

/**
 * 自有广告的内容提供者（Advert.CONTENT_URI）：按广告位类型查询投放时段内的广告；
 * call 方法 syncAdvertStatusMethod 从服务器同步广告，syncDestroyStatusMethod 取消等待中的同步。
 */
public class AdvertProvider extends ContentProvider {

    public static final String METHOD_SYNC_ADVERT = "syncAdvertStatusMethod";
    public static final String METHOD_SYNC_DESTROY = "syncDestroyStatusMethod";
    public static final String PARAM_ADVERT_TYPE = "syncAdvertTypeParameter";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String type = getAdvertType(uri);
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        String now = String.valueOf(System.currentTimeMillis());
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(Advert.TABLE_NAME, projection == null ? Advert.PROJECTION : projection,
                Advert.COLUMN_TYPE + " = ? AND (" + Advert.COLUMN_START_TIME + " = 0 OR " + Advert.COLUMN_START_TIME + " <= ?) AND ("
                        + Advert.COLUMN_END_TIME + " = 0 OR " + Advert.COLUMN_END_TIME + " >= ?)",
                new String[]{type, now, now}, null, null, Advert.COLUMN_ID + " ASC");
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), Advert.CONTENT_URI);
        }
        return cursor;
    }

    /**
     * 广告位类型取自查询参数，没有时取路径最后一段
     */
    private String getAdvertType(Uri uri) {
        String type = uri.getQueryParameter(PARAM_ADVERT_TYPE);
        if (TextUtils.isEmpty(type)) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 1) {
                type = segments.get(segments.size() - 1);
            }
        }
        return type;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Logger.info("Advert provider call " + method);
        if (METHOD_SYNC_ADVERT.equals(method)) {
            SyncManager.getInstance().syncAdvert();
        } else if (METHOD_SYNC_DESTROY.equals(method)) {
            SyncManager.getInstance().cancelAll();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + Advert.CONTENT_URI.getAuthority() + "." + Advert.PATH;
    }

    /**
     * 广告只由同步写入（Advert.saveAdvertList），不经内容提供者修改
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Adverts are written by the advert sync.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Adverts are written by the advert sync.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Adverts are written by the advert sync.");
    }
}
