/*
 * Shelf entry for the ad slot, marked by getType returning 3, with a display name;
 * getDefaultAdInfo builds a fresh one with a fixed name on each call.
 */
package com.tallatix.android.model;

/**
 * 书架首位的广告条目
 */
public class BookAdInfo extends BookShelfItemInfo {

    private String name;

    public static BookAdInfo getDefaultAdInfo() {
        BookAdInfo info = new BookAdInfo();
        info.setName("精品推荐");
        return info;
    }

    /**
     * 把 from 的内容复制到 to
     */
    public static void copyAdInfo(BookAdInfo to, BookAdInfo from) {
        // Copies only name, the one field this class declares.
        to.setName(from.getName());
    }

    @Override
    public int getType() {
        return 3;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
