/*
 * Shelf entry for the create-folder tile, marked by getType returning 6; getDefaultItem returns a
 * new instance on each call.
 */
package com.tallatix.android.model;

/**
 * 书架上的新建文件夹条目
 */
public class BookNewFolderInfo extends BookShelfItemInfo {

    public static BookNewFolderInfo getDefaultItem() {
        return new BookNewFolderInfo();
    }

    @Override
    public int getType() {
        return 6;
    }
}
