/*
 * A book's chapter list; chapters is null rather than empty when absent.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * 书籍目录
 */
public class DirectoryData {

    private List<DirectoryResultInfo> chapters;

    public List<DirectoryResultInfo> getChapters() {
        return chapters;
    }
}
