/*
 * Table-of-contents result: the server status plus a list of chapter entries, which stays null
 * unless something fills it.
 */
package com.tallatix.android.model;

import java.util.List;

/**
 * 书籍目录
 */
public class BookDirectoryList {

    private ResponseInfo respInfo;

    private List<BookDirectoryInfo> list;

    public ResponseInfo getRespInfo() {
        return respInfo;
    }

    public List<BookDirectoryInfo> getList() {
        return list;
    }
}
