/*
 * Builds the event names for ranking lists from the ranking type and the list title.
 */
package com.tallatix.android.component.analytics.tracker.events;

/**
 * 排行榜的统计事件名
 */
public enum AnalyticsEvent {
    INSTANCE;

    /**
     * 浏览某个榜单，如 "rankinglist_1_畅销榜"
     */
    public String create(int rankingType, String title) {
        // For example, type 1 with title X gives "rankinglist_1_X".
        return "rankinglist_" + rankingType + "_" + title;
    }

    /**
     * 榜单中点击书籍
     */
    public String create(int rankingType, String title, boolean bookClicked) {
        // Adds "_bookdetail" only when a book was clicked: (1, X, true) gives
        // "rankinglist_1_X_bookdetail".
        return create(rankingType, title) + (bookClicked ? "_bookdetail" : "");
    }
}
