/*
 * Table and column names for the bookshelf option records, matching the literal column strings
 * BookShelfOptionDao filters on.
 */
package com.tallatix.android.common.database.ormlite.columns;

public interface BookShelfOptionColumns {

    String TABLE_NAME = "bookshelf_option_recod";

    String BOOK_ID = "book_id";
    String OPTION_TYPE = "option_type";
    String CHAPTER_ID = "chapterId";
    String CHAPTER_NUM = "chapterNum";
}
