/*
 * Shelf entry for the ad banner, marked by getType returning 9; getDefaultItem returns a new
 * instance on each call.
 */
package com.tallatix.android.model;

/**
 * 书架上的广告banner条目
 */
public class BookShelfBannerInfo extends BookShelfItemInfo {

    public static BookShelfBannerInfo getDefaultItem() {
        return new BookShelfBannerInfo();
    }

    @Override
    public int getType() {
        return 9;
    }
}
