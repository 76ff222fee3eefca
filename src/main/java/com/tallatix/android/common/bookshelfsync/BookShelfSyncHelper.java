/*
 * Static helpers for bookshelf sync. isSyncNeeded compares a last-sync timestamp kept in AppPrefs
 * with the current time against the 10000 ms interval. The badge helpers show or hide a red-dot
 * ImageView according to a persisted flag, and hiding the badge clears that flag. serializeBooks
 * and convertBookShelfOptions turn stored operation records into upload parameters: a Gson JSON
 * list for updates and a comma-joined id string for deletes.
 */
package com.tallatix.android.common.bookshelfsync;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tallatix.android.common.database.ormlite.table.BookShelfOptionModel;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架同步工具
 */
public class BookShelfSyncHelper {
    public static final String NETWORK_ERROR_MSG = "网络异常，请检查网络";
    public static final String SYNC_SUCCESS_MSG = "同步成功";
    public static final String SYNC_FAIL_MSG = "同步失败，请稍后重试";

    /**
     * 判断是否需要同步书架
     *
     * @return true需要同步，false不需要
     */
    public static boolean isSyncNeeded() {
        long latestSyncTime = AppPrefs.INSTANCE.getLong("lastest_sync_bookshelf_time");
        // A stored value of 0, whether unset or never written, forces a sync without any time
        // comparison.
        if (latestSyncTime == 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        return isOverInterval(latestSyncTime, now);
    }

    /**
     * 判断是否在同步间隔内
     *
     * @param historyTime 与当前时间比较的时间
     * @param now         当前时间
     * @return true间隔在设定时间外，false时间在设定时间内
     */
    private static boolean isOverInterval(long historyTime, long now) {
        // Math.abs makes a clock that moved backwards count too: history 20000 and now 5000 differ
        // by 15000, which is over 10000, so a sync is due. The test is strict, so a gap of exactly
        // 10000 ms still counts as within the interval.
        return Math.abs(now - historyTime) > BookShelfSyncConstants.SYNC_INTERVAL_MILLIS;
    }

    /**
     * 显示toast
     *
     * @param msg 要显示的消息内容
     */
    public static void showToast(String msg) {
        AppUtils.showToast(msg, false);
    }

    /**
     * @return true网络正常，false网络异常
     */
    public static boolean isNetworkConnected() {
        return AppUtils.getNetworkInfo().isConnectToNetwork();
    }

    /**
     * 显示同步红点
     */
    public static void showSyncBadge(ImageView badgeView) {
        if (badgeView != null) {
            // The default is true, so the badge shows until hideSyncBadge has stored false.
            boolean isShowSyncBookShelfBadge = AppPrefs.INSTANCE.getBoolean("isShowSyncBookShelfBadge", true);
            if (isShowSyncBookShelfBadge) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏同步红点
     */
    public static void hideSyncBadge(ImageView badgeView) {
        // The flag is persisted only when a visible badge is hidden. A null or already-hidden view
        // leaves the stored value untouched.
        if (badgeView != null && badgeView.getVisibility() == View.VISIBLE) {
            badgeView.setVisibility(View.GONE);
            AppPrefs.INSTANCE.put("isShowSyncBookShelfBadge", false);
        }
    }

    /**
     * 序列化书籍信息，用于接口上传参数
     */
    public static String serializeBooks(List<SyncBookInfo> books) {
        if (books == null) {
            return null;
        }
        return new Gson().toJson(books);
    }

    /**
     * 转换同步操作记录
     *
     * @param sources 从数据库得到的原始记录
     * @param type    要转换成的类型，更新{@link BookShelfSyncConstants#OPTION_TYPE_UPDATE}或删除{@link BookShelfSyncConstants#OPTION_TYPE_DELETE}
     *
     * @return 由原始数据和指定的类型转换的结果
     */
    public static Object convertBookShelfOptions(List<BookShelfOptionModel> sources, @SyncMode int type) {
        // Null or empty input returns null for both types. This also keeps the trailing-comma trim
        // below from running on an empty builder.
        if (sources == null || sources.isEmpty()) {
            return null;
        }
        Object result = null;
        if (type == BookShelfSyncConstants.OPTION_TYPE_UPDATE) {
            List<SyncBookInfo> goals = new ArrayList<>();
            result = goals;
            for (BookShelfOptionModel source : sources) {
                SyncBookInfo goal = new SyncBookInfo();
                goal.setBookId(source.getBookId());
                goal.setChapterId(source.getChapterId());
                goal.setChapterNum(source.getChapterNum());
                goals.add(goal);
            }
        }
        if (type == BookShelfSyncConstants.OPTION_TYPE_DELETE) {
            StringBuilder sb = new StringBuilder();
            for (BookShelfOptionModel source : sources) {
                sb.append(source.getBookId()).append(",");
            }
            // Drops the trailing comma: ids a and b build "a,b," and become "a,b". A type that is
            // neither update nor delete leaves result null.
            result = sb.substring(0, sb.length() - 1);
        }
        return result;
    }
}
