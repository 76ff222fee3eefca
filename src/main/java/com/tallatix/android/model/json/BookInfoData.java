/*
 * Holds everything the book detail page shows: the book itself, the first comments, three
 * recommendation lists and a notice. It also carries purchase and paging values and two flags,
 * binding and level. These two flags are the only fields with setters, so callers can update them
 * after the object is filled.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.BookEndPageBooksInfo;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;
import com.tallatix.android.model.json.result.BookInfoDetail;

import java.util.List;

/**
 * 书籍详情页数据
 */
public class BookInfoData {

    private BookInfoDetail bookInfo;

    private List<CommentInfo> commentList;

    private List<BookEndPageBooksInfo> similarBooks;

    private List<BookEndPageBooksInfo> authorOtherBooks;

    private List<BookEndRelatedBooksInfo> relatedBooksList;

    /** 公告 */
    private MsInfo noticeMessage;

    /** 大于 0 表示只能整本购买 */
    private int isOnlyWhole;

    /** 书评下一页的页码 */
    private int nextPageNO;

    private boolean hasNextPage;

    /**
     * binding and level are the only writable fields in this class. Both start false until they
     * are loaded or set.
     */
    private boolean binding;

    private boolean level;

    public BookInfoDetail getBookInfo() {
        return bookInfo;
    }

    public List<CommentInfo> getCommentList() {
        return commentList;
    }

    public List<BookEndPageBooksInfo> getSimilarBooks() {
        return similarBooks;
    }

    public List<BookEndPageBooksInfo> getAuthorOtherBooks() {
        return authorOtherBooks;
    }

    public List<BookEndRelatedBooksInfo> getRelatedBooksList() {
        return relatedBooksList;
    }

    public MsInfo getNoticeMessage() {
        return noticeMessage;
    }

    /**
     * Returns the raw int. Whole-book-only applies to any value above 0, so test it with > 0
     * rather than == 1.
     */
    public int getIsOnlyWhole() {
        return isOnlyWhole;
    }

    /**
     * If the page number is absent it reads 0, the int default.
     */
    public int getNextPageNO() {
        return nextPageNO;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public boolean isBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public boolean isLevel() {
        return level;
    }

    public void setLevel(boolean level) {
        this.level = level;
    }
}
