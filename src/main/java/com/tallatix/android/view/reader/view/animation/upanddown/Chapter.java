package com.tallatix.android.view.reader.view.animation.upanddown;

import com.tallatix.android.model.ChapterInfo;

/**
 * A chapter of the scrolling reader: the chapter record, whose size ChapterLayout sets to the
 * length of the laid-out text.
 */
public class Chapter extends ChapterInfo {

    public Chapter(ChapterInfo chapter) {
        super(chapter);
    }

    public Chapter(String name, int number, String id) {
        setChapterName(name);
        setChapterNum(number);
        setChapterId(id);
    }
}
