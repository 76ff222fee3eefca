/*
 * Pages a compressed chapter the way a text chapter is paged and replaces only how the characters
 * are loaded. CompressedTextReader inflates the file at text, a leading line equal to the chapter
 * name is dropped, and the result is cached for the inherited paging.
 */
package com.tallatix.android.view.reader.buffer;

import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.error.ReaderException;
import com.tallatix.android.view.reader.view.animation.upanddown.CompressedTextReader;

import java.io.File;

/**
 * Reads a compressed .TDZ chapter file, paged as a .txt chapter is. The chapter title is
 * drawn by the page itself, so a first line that repeats it is left out.
 */
public class TdzChapterReader extends TxtChapterReader {

    private final ChapterInfo chapter;
    private char[] chars;

    public TdzChapterReader(ChapterInfo chapter) {
        this.chapter = chapter;
    }

    @Override
    protected char[] load() throws ReaderException {
        if (chars == null) {
            char[] content = CompressedTextReader.readChars(new File(text));
            chars = stripTitle(content);
        }
        return chars;
    }

    private char[] stripTitle(char[] content) {
        // Without a usable chapter name there is nothing to match, so the content is kept whole.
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
        // The first line is dropped only when a newline follows it and its trimmed text equals the
        // trimmed name. For example, "  Ch1\nBody" with the name "Ch1" becomes "Body", while a
        // lone "Ch1" with no newline is kept.
        if (lineEnd >= content.length || !new String(content, start, lineEnd - start).trim().equals(title)) {
            return content;
        }
        char[] body = new char[content.length - lineEnd - 1];
        System.arraycopy(content, lineEnd + 1, body, 0, body.length);
        return body;
    }
}
