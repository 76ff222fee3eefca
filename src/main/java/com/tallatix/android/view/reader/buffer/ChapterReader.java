/*
 * Base for chapter readers: setup stores the chapter file path, the number of pages still wanted,
 * the starting page offset and the direction, which subclasses use to build pages and report size.
 */
package com.tallatix.android.view.reader.buffer;

import com.tallatix.android.view.reader.advert.PageBlock;

public abstract class ChapterReader {
    static final int DIRECTION_FORWARD = 0;
    static final int DIRECTION_BACKWARD = 1;

    String text = null;
    int length = 0;
    int direction = DIRECTION_FORWARD;

    int spare = 0;
    int offset = 0;
    public void setup(String chapterText, int spareLength, int startOffset, int reverseFlag) {
        text = chapterText;
        length = spareLength;
        offset = startOffset;
        direction = reverseFlag;
    }

    public abstract PageBlock[] getPages() throws Exception;

    public abstract int getSize();
}
