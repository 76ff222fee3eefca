/*
 * Builds the event names for shared book lists from the category and the sort order.
 */
package com.tallatix.android.component.analytics.tracker.events;

/**
 * 共享书单页的统计事件名
 */
public enum BookListEvents {
    INSTANCE;

    /**
     * 按分类和排序浏览书单，如 "gongXiangShuDan_都市_最新"
     */
    public String buildEvent(String categoryName, String sortName) {
        // For example, category A with sort B gives "gongXiangShuDan_A_B".
        return "gongXiangShuDan_" + categoryName + "_" + sortName;
    }

    /**
     * 在书单中点击书籍
     */
    public String buildClickEvent(String categoryName, String sortName, boolean bookClicked) {
        // Adds "_bookdetail" only when a book was clicked; otherwise the name is the same as
        // buildEvent's.
        return buildEvent(categoryName, sortName) + (bookClicked ? "_bookdetail" : "");
    }
}
