/*
 * Result of checking shelf books for updates: server status, the updated books and promotions,
 * each null until filled, with getters only.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 书架书籍更新检查的应答：有更新的书籍与公告
 */
public class BookInfoList {

    private ResponseInfo respInfo;

    private List<BookInfo> list;

    private Promotions promotions;

    public ResponseInfo getRespInfo() {
        return respInfo;
    }

    public List<BookInfo> getList() {
        return list;
    }

    public Promotions getPromotions() {
        return promotions;
    }
}
