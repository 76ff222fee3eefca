package com.tallatix.android.model;

/**
 * 书架条目的基类。getType 决定书架列表中的条目类型：
 * 1 在线书籍、2 文件夹、3 广告、5 本地书籍、6 新建文件夹、7 反馈、8 书城入口、9 广告banner。
 */
public class BookShelfItemInfo {

    public int getType() {
        return 1;
    }
}
