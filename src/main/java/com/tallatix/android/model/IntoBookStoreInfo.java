/*
 * Shelf item whose only behaviour is the fixed type code 8; getDefaultItem sets no other state.
 */
package com.tallatix.android.model;

/**
 * 书架上的书城入口条目
 */
public class IntoBookStoreInfo extends BookShelfItemInfo {

    public static IntoBookStoreInfo getDefaultItem() {
        return new IntoBookStoreInfo();
    }

    @Override
    public int getType() {
        return 8;
    }
}
