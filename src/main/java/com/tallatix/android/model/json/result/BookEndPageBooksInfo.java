/*
 * Read-only record of one recommended book: id, title, authors, cover image and intro. Each is a
 * String that stays null when absent, and there are no setters.
 */
package com.tallatix.android.model.json.result;

/**
 * 书末页、书籍详情页推荐的一本书
 */
public class BookEndPageBooksInfo {

    private String bookId;

    private String title;

    /**
     * Authors is a single String, not a list.
     */
    private String authors;

    private String coverImage;

    private String intro;

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getIntro() {
        return intro;
    }
}
