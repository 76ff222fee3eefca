/*
 * Preset shelf books as one list, null rather than empty when absent.
 */
package com.tallatix.android.model.json.result;

import com.tallatix.android.model.BookInfo;

import java.util.List;

/**
 * 新用户书架的预置书籍
 */
public class PresetResult {

    private List<BookInfo> booksInfo;

    public List<BookInfo> getBooksInfo() {
        return booksInfo;
    }
}
