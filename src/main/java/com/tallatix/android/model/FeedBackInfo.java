/*
 * Shelf item whose only behaviour is the fixed type code 7; getDefaultItem sets no other state.
 */
package com.tallatix.android.model;

/**
 * 书架上的反馈条目
 */
public class FeedBackInfo extends BookShelfItemInfo {

    public static FeedBackInfo getDefaultItem() {
        return new FeedBackInfo();
    }

    @Override
    public int getType() {
        return 7;
    }
}
