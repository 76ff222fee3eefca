/*
 * Accumulates ranking pages. addList appends a page's books to the one list made with this object
 * and takes that page's end flag; clear empties the list and resets the flag for a fresh load.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.json.RankingBeen;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜书籍，分页加载时追加到同一个列表
 */
public class RankingListResult {

    /**
     * Initialized here, and addList and clear keep this same list object, so a reference taken
     * from getBookList sees later pages.
     */
    private List<RankingBeen> bookList = new ArrayList<RankingBeen>();

    /** 是否已是最后一页 */
    private boolean end;

    public List<RankingBeen> getBookList() {
        return bookList;
    }

    public boolean isEnd() {
        return end;
    }

    /**
     * 追加下一页，列表对象不变
     */
    public void addList(RankingListResult result) {
        // A null page is ignored entirely; the end flag is left unchanged.
        if (result == null) {
            return;
        }
        // The end flag comes from the newest page even when that page brought no books.
        end = result.end;
        if (result.bookList != null) {
            bookList.addAll(result.bookList);
        }
    }

    /**
     * Empties the list in place rather than replacing it, so held references see it empty.
     */
    public void clear() {
        bookList.clear();
        end = false;
    }
}
