/*
 * Reads the current user's reading preference and gene tag from per-user preference keys, and the
 * user id from the user manager. Nothing is cached, so every call reads the values afresh.
 */
package com.tallatix.android.common.update;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.PrefUtil;

/**
 * 当前用户的阅读偏好：readLike 3 女生网文，5 出版，其余男生网文；gene 为偏好标签
 */
public class ReaderPreferences {
    private static final int READ_LIKE_FEMALE = 3;
    private static final ReaderPreferences INSTANCE = new ReaderPreferences();

    private ReaderPreferences() {
    }

    public static ReaderPreferences getInstance() {
        return INSTANCE;
    }

    public int getReadLike() {
        // Defaults to 0 when unset, which getUserGender maps to "1".
        return PrefUtil.getInt(PrefUtil.userKey("readLike"), 0);
    }

    public String getGene() {
        return PrefUtil.getString(PrefUtil.userKey("gene"));
    }

    public String getUserId() {
        return ApplicationData.instance.getUserManager().getUserId();
    }

    /**
     * 按阅读偏好：女生网文为 "2"，其余为 "1"
     */
    public String getUserGender() {
        return getReadLike() == READ_LIKE_FEMALE ? "2" : "1";
    }
}
