/*
 * Pairs the list of a book's chapters that carry a red packet with the red packet image model.
 * Both types are table classes from the ormlite database package.
 */
package com.tallatix.android.model.json;

import com.tallatix.android.common.database.ormlite.table.RedPacketsIndexModel;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;

import java.util.List;

/**
 * 书中带红包的章节与红包图片
 */
public class ChapterRedPaperInfo {

    private List<RedPacketsIndexModel> chapterList;

    private RedPaperBitmapModel chapterImg;

    public List<RedPacketsIndexModel> getChapterList() {
        return chapterList;
    }

    public RedPaperBitmapModel getChapterImg() {
        return chapterImg;
    }
}
