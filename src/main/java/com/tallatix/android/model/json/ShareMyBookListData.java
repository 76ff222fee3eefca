/*
 * One page of book lists, with a next-page flag and two counts.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;

import java.util.List;

/**
 * 书单列表的一页
 */
public class ShareMyBookListData {

    private List<BookEndRelatedBooksInfo> selectedBooks;

    private boolean hasNextPage;

    /** 书单总数 */
    private int count;

    /** 搜索命中的书单数 */
    private int selectedBookCount;

    public List<BookEndRelatedBooksInfo> getSelectedBooks() {
        return selectedBooks;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    /**
     * count is the total and getSelectedBookCount returns the search hits, so the two differ when
     * a search narrows the list.
     */
    public int getCount() {
        return count;
    }

    public int getSelectedBookCount() {
        return selectedBookCount;
    }
}
