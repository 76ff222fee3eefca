/*
 * Shared constants for bookshelf sync: the two operation type codes stored with each record (1
 * update, 2 delete), the map keys under which the manager returns saved records and request
 * parameters, and a 10-second sync interval, which is 10000 ms.
 */
package com.tallatix.android.common.bookshelfsync;

import java.util.concurrent.TimeUnit;

/**
 * 书架同步常量
 */

public abstract class BookShelfSyncConstants {
    public static final String SYNC_TAG = "syncBookShelf";

    /**
     * 存入数据库的操作类型：更新
     */
    public static final int OPTION_TYPE_UPDATE = 1;
    /**
     * 存入数据库的操作类型：删除
     */
    public static final int OPTION_TYPE_DELETE = 2;
    /**
     * 保存的操作记录列表
     */
    public static final String KEY_OPTIONS = "key_of_options";
    /**
     * {@link #OPTION_TYPE_DELETE}时的参数，以,分隔的bookId
     */
    public static final String KEY_BATCH_DEL_PARAMS = "key_of_batch_del_params";
    /**
     * {@link #OPTION_TYPE_UPDATE}时的参数，List&lt;{@link SyncBookInfo}&gt;
     */
    public static final String KEY_BATCH_UPDATE_PARAMS = "key_of_batch_update_params";

    /**
     * 同步间隔
     */
    public static final long SYNC_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);
}
