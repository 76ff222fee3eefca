/*
 * Shelf folder entry, marked by getType returning 2, holding an ID, a name and an ordered, mutable
 * list of its books.
 */
package com.tallatix.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架上的文件夹条目及其中的书籍
 */
public class BookShelfFolderInfo extends BookShelfItemInfo {

    private int folderId;

    private String folderName;

    /**
     * Starts as an empty list so the add methods work on a new folder; setBookInfos swaps in the
     * caller's list, and later adds write into that list.
     */
    private List<BookInfo> bookInfos = new ArrayList<BookInfo>();

    @Override
    public int getType() {
        return 2;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public List<BookInfo> getBookInfos() {
        return bookInfos;
    }

    public void setBookInfos(List<BookInfo> bookInfos) {
        this.bookInfos = bookInfos;
    }

    public void addToFolderFirst(BookInfo book) {
        // Index 0 shifts the existing books back, so the book most recently added this way leads
        // the list.
        bookInfos.add(0, book);
    }

    public void addToFolderLast(BookInfo book) {
        bookInfos.add(book);
    }
}
