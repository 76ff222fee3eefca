/*
 * Holds one locally stored advert, together with the table and content URI constants used to read
 * it. Rows come in from a Cursor or from an AdvertModel entity. saveAdvertList replaces every
 * stored row with the server's list and then notifies the content URI. filter keeps only adverts
 * that have an image and whose time window, checked through isValid, covers the current time.
 */
package com.tallatix.android.provider.advert;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.tallatix.android.common.database.ormlite.DatabaseHelper;
import com.tallatix.android.common.database.ormlite.table.AdvertModel;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.component.sync.SyncAccount;
import com.tallatix.android.model.json.result.AdvertResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的自有广告，由 AdvertProvider 按广告位类型提供
 */
public class Advert {

    public static final String TABLE_NAME = "table_advert";
    public static final String PATH = "advert";
    /**
     * Base URI under the sync provider's authority. getContentUri appends the advert type to it as
     * one more path segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + SyncAccount.PROVIDER_AUTHORITY + "/" + PATH);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ADVERT_ID = "advertId";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_LINK_URL = "linkUrl";
    public static final String COLUMN_START_TIME = "startTime";
    public static final String COLUMN_END_TIME = "endTime";

    /**
     * The Cursor constructor looks its columns up by name, so it does not depend on this order,
     * but every column it reads must be present in the cursor.
     */
    public static final String[] PROJECTION = {COLUMN_ID, COLUMN_ADVERT_ID, COLUMN_TYPE, COLUMN_IMAGE_URL,
            COLUMN_LINK_URL, COLUMN_START_TIME, COLUMN_END_TIME};

    public String advertId;
    public int type;
    public String imageUrl;
    public String linkUrl;
    public long startTime;
    public long endTime;
    /**
     * 展示请求的标识，与广告位的 requestKey 对应
     */
    public String uuid = "";

    /**
     * Reads the row the cursor is currently positioned on. uuid keeps its empty default.
     */
    public Advert(Cursor cursor) {
        advertId = cursor.getString(cursor.getColumnIndex(COLUMN_ADVERT_ID));
        type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        linkUrl = cursor.getString(cursor.getColumnIndex(COLUMN_LINK_URL));
        startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
        endTime = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME));
    }

    /**
     * Copies the entity's fields one for one. uuid stays empty here as well.
     */
    public Advert(AdvertModel model) {
        advertId = model.getAdvertId();
        type = model.getType();
        imageUrl = model.getImageUrl();
        linkUrl = model.getLinkUrl();
        startTime = model.getStartTime();
        endTime = model.getEndTime();
    }

    /**
     * @return 某一广告位类型的内容地址
     */
    public static Uri getContentUri(int type) {
        return CONTENT_URI.buildUpon().appendPath(String.valueOf(type)).build();
    }

    /**
     * @return 投放时段包含当前时间（0 表示不限）
     */
    public boolean isValid(long now) {
        // Both bounds are inclusive. With startTime 0 and endTime 1000, now 500 and now 1000 are
        // valid, while now 1500 is not.
        return (startTime == 0 || startTime <= now) && (endTime == 0 || endTime >= now);
    }

    /**
     * A null list gives an empty list, and null entries are skipped.
     */
    public static List<Advert> from(List<AdvertModel> models) {
        List<Advert> adverts = new ArrayList<>();
        if (models != null) {
            for (AdvertModel model : models) {
                if (model != null) {
                    adverts.add(new Advert(model));
                }
            }
        }
        return adverts;
    }

    /**
     * @return 只留在投放时段内且有图片的广告
     */
    public static List<Advert> filter(List<Advert> adverts) {
        List<Advert> result = new ArrayList<>();
        if (adverts == null) {
            return result;
        }
        // The time is read once, so every advert in the pass is judged against the same moment.
        long now = System.currentTimeMillis();
        for (Advert advert : adverts) {
            if (advert != null && advert.imageUrl != null && advert.imageUrl.length() > 0 && advert.isValid(now)) {
                result.add(advert);
            }
        }
        return result;
    }

    /**
     * 用服务器下发的列表替换本地保存的广告，并通知正在读取的广告位
     */
    public static void saveAdvertList(Context context, AdvertResult.AdvertList advertList) {
        try {
            Dao<AdvertModel, Integer> dao = DatabaseHelper.getInstance().getDao(AdvertModel.class);
            // All stored rows are deleted before any insert, so on success the table holds exactly
            // the server list. A null adverts list leaves the table empty.
            dao.deleteBuilder().delete();
            List<AdvertResult.AdvertInfo> infos = advertList.getAdverts();
            if (infos != null) {
                for (AdvertResult.AdvertInfo info : infos) {
                    AdvertModel model = new AdvertModel();
                    model.setAdvertId(info.getAdvertId());
                    model.setType(info.getAdvertType());
                    model.setImageUrl(info.getImageUrl());
                    model.setLinkUrl(info.getLinkUrl());
                    model.setStartTime(info.getStartTime());
                    model.setEndTime(info.getEndTime());
                    dao.create(model);
                }
            }
            // Observers are notified on the base URI only after all inserts. If any earlier step
            // throws, no notification is sent.
            context.getContentResolver().notifyChange(CONTENT_URI, null);
        } catch (Exception e) {
            // Any failure, including a null advertList, is only logged and never rethrown to the
            // caller.
            Logger.error("Save advert list error, the msg: " + e.getMessage());
        }
    }
}
