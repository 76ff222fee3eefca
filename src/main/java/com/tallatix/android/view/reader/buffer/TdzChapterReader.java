package com.tallatix.android.view.reader.buffer;

import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.error.ReaderException;
import com.tallatix.android.view.reader.view.animation.upanddown.CompressedTextReader;

import java.io.File;

/**
 * Reads a compressed .TDZ chapter file; every character becomes one TextBlock. The chapter title is
 * drawn by the page itself, so a first line that repeats it is left out.
 */
public class TdzChapterReader extends ChapterReader {

    private final ChapterInfo chapter;
    private char[] chars;

    public TdzChapterReader(ChapterInfo chapter) {
        this.chapter = chapter;
    }

    private char[] load() throws ReaderException {
        if (chars == null) {
            char[] content = CompressedTextReader.readChars(new File(text));
            chars = stripTitle(content);
        }
        return chars;
    }

    private char[] stripTitle(char[] content) {
        if (chapter == null || chapter.getChapterName() == null || chapter.getChapterName().trim().length() == 0) {
            return content;
        }
        String title = chapter.getChapterName().trim();
        int start = 0;
        while (start < content.length && Character.isWhitespace(content[start])) {
            start++;
        }
        int lineEnd = start;
        while (lineEnd < content.length && content[lineEnd] != '\n') {
            lineEnd++;
        }
        if (lineEnd >= content.length || !new String(content, start, lineEnd - start).trim().equals(title)) {
            return content;
        }
        char[] body = new char[content.length - lineEnd - 1];
        System.arraycopy(content, lineEnd + 1, body, 0, body.length);
        return body;
    }

    /**
     * Forward: up to length blocks from offset. Backward: up to length blocks ending just before
     * offset, or before the end of the text when offset is 0.
     */
    @Override
    public PageBlock[] getPages() throws Exception {
        char[] content = load();
        int start;
        int end;
        if (direction == DIRECTION_BACKWARD) {
            end = offset == 0 ? content.length : Math.min(offset, content.length);
            start = Math.max(0, end - length);
        } else {
            start = Math.max(0, offset);
            end = Math.min(content.length, start + length);
        }
        if (start >= end) {
            return null;
        }
        PageBlock[] blocks = new PageBlock[end - start];
        for (int i = start; i < end; i++) {
            TextBlock block = new TextBlock();
            block.setText(content[i]);
            blocks[i - start] = block;
        }
        return blocks;
    }

    @Override
    public int getSize() {
        try {
            return load().length;
        } catch (ReaderException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
