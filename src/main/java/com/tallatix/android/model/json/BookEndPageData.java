/*
 * Holds the data for the page shown at the end of a book: a serial flag, the tip page address, an
 * operations message, a page of comments, community posts and three book lists. Every field is
 * exposed only through a getter, so callers can read these values but not change them. Unset
 * booleans read false and unset references read null.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.json.result.BookEndCommunityInfo;
import com.tallatix.android.model.json.result.BookEndPageBooksInfo;
import com.tallatix.android.model.json.result.BookEndRelatedBooksInfo;

import java.util.List;

/**
 * 书末页数据
 */
public class BookEndPageData {

    /**
     * Read through isSerial(); an absent value reads false.
     */
    private boolean serial;

    /** 打赏页地址 */
    private String tipUrl;

    private MsInfo ms;

    private BookInfoCommentData commentInfo;

    private List<BookEndCommunityInfo> communityInfo;

    private List<BookEndPageBooksInfo> authorOtherBooks;

    private List<BookEndPageBooksInfo> similarBooks;

    private List<BookEndRelatedBooksInfo> relatedBooksList;

    /**
     * An absent value reads false, which is the same as having no further page.
     */
    private boolean hasNextPage;

    public boolean isSerial() {
        return serial;
    }

    public String getTipUrl() {
        return tipUrl;
    }

    public MsInfo getMs() {
        return ms;
    }

    public BookInfoCommentData getCommentInfo() {
        return commentInfo;
    }

    /**
     * Each list getter returns the stored list itself, with no null check or copy. A null field
     * therefore comes back as null, and any edit to the returned list changes this object.
     */
    public List<BookEndCommunityInfo> getCommunityInfo() {
        return communityInfo;
    }

    public List<BookEndPageBooksInfo> getAuthorOtherBooks() {
        return authorOtherBooks;
    }

    public List<BookEndPageBooksInfo> getSimilarBooks() {
        return similarBooks;
    }

    public List<BookEndRelatedBooksInfo> getRelatedBooksList() {
        return relatedBooksList;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }
}
