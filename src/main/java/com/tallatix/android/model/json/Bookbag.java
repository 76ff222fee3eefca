/*
 * A named group of books. The name and the book list are read-only through getters, and each is
 * null if absent.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.model.BookInfo;

import java.util.List;

/**
 * 书包：一组书，导入书架时放进以书包名命名的文件夹
 */
public class Bookbag {

    private String name;

    private List<BookInfo> books;

    public String getName() {
        return name;
    }

    public List<BookInfo> getBooks() {
        return books;
    }
}
