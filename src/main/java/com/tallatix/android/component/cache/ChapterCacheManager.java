/*
 * Finds where a chapter URL's CDN sits among the CDN addresses stored in CdnBackupDao, and reads
 * or clears a chapter's read record by a "bookId_chapterId" key. A chapter counts as read when its
 * stored click time is above 0, and clearing it writes 0.
 */
package com.tallatix.android.component.cache;

import android.app.Activity;
import android.text.TextUtils;

import com.tallatix.android.common.database.ormlite.dao.ChapterCacheDao;
import com.tallatix.android.common.database.ormlite.dao.CdnBackupDao;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节内容的 CDN 来源与本地阅读记录。
 * 章节地址以某个 CDN 地址开头时，其余 CDN 作为备用；章节是否读过以阅读记录（ChapterCacheDao）为准。
 */
public class ChapterCacheManager {
    private static final ChapterCacheManager INSTANCE = new ChapterCacheManager();

    private ChapterCacheManager() {
    }

    public static ChapterCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * 章节地址的 CDN 来源
     */
    public static class CdnSource {
        /**
         * 章节地址所属 CDN 的地址前缀，不属于已知 CDN 时为 null
         */
        public String prefix;
        /**
         * 依次可换用的备用 CDN
         */
        public List<CdnBackupModel> backups = new ArrayList<>();
    }

    /**
     * Returns an empty source (null prefix, no backups) when the table query gives null or the URL
     * is empty.
     */
    public CdnSource getCdnSource(String url, Activity activity) {
        CdnSource source = new CdnSource();
        List<CdnBackupModel> all = new CdnBackupDao().queryAll();
        if (all == null || TextUtils.isEmpty(url)) {
            return source;
        }
        // Rows are visited in query order, and rows with an empty address are skipped.
        for (CdnBackupModel model : all) {
            String cdnUrl = model.getCdnUrl();
            if (TextUtils.isEmpty(cdnUrl)) {
                continue;
            }
            if (source.prefix == null && url.startsWith(cdnUrl)) {
                source.prefix = cdnUrl;
            } else {
                source.backups.add(model);
            }
        }
        return source;
    }

    /**
     * @param key 书籍 id + "_" + 章节 id
     */
    public boolean isChapterCached(String key) {
        String[] parts = split(key);
        if (parts == null) {
            return false;
        }
        try {
            // Read only when the stored click time is greater than 0; a non-numeric chapter part
            // gives false.
            return new ChapterCacheDao().getClickTime(parts[0], Integer.parseInt(parts[1])) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void removeChapterCache(String key) {
        String[] parts = split(key);
        if (parts == null) {
            return;
        }
        try {
            // Writing 0 makes isChapterCached return false for this key; a malformed key does
            // nothing.
            new ChapterCacheDao().saveClickTime(parts[0], Integer.parseInt(parts[1]), 0);
        } catch (NumberFormatException ignored) {
        }
    }

    private String[] split(String key) {
        if (key == null) {
            return null;
        }
        // Splitting at the last underscore lets the book part contain underscores: "a_b_7" gives
        // ["a_b", "7"].
        int pos = key.lastIndexOf('_');
        // Rejects keys with no underscore, a leading underscore such as "_5", or a trailing one
        // such as "12_", so neither part is ever empty.
        if (pos <= 0 || pos == key.length() - 1) {
            return null;
        }
        return new String[]{key.substring(0, pos), key.substring(pos + 1)};
    }
}
