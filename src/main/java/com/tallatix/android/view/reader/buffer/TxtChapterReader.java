/*
 * Reads a text chapter from the path in text, guesses its encoding and caches its characters.
 * getPages turns a range of those characters into one TextBlock each, and getSize reports the
 * character count. load is protected, so a subclass can supply the characters another way and keep
 * this paging.
 */
package com.tallatix.android.view.reader.buffer;

import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.error.ReaderException;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a plain .txt chapter file; every character becomes one TextBlock.
 */
public class TxtChapterReader extends ChapterReader {

    /**
     * Cached decoded text; it stays null after a failed load, so the next call reads the file
     * again.
     */
    private char[] chars;

    protected char[] load() throws ReaderException {
        if (chars == null) {
            InputStream in = null;
            try {
                File file = new File(text);
                // The buffer is sized from the file length. The loop stops early at end of stream,
                // and read counts the bytes actually filled.
                byte[] data = new byte[(int) file.length()];
                in = new FileInputStream(file);
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // The detector guesses the charset from the bytes read. When it gives no name, or
                // the name is not supported on this device, UTF-8 is used.
                UniversalDetector detector = new UniversalDetector(null);
                detector.handleData(data, 0, read);
                detector.dataEnd();
                String charset = detector.getDetectedCharset();
                String content = new String(data, 0, read,
                        charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : Charset.forName("UTF-8"));
                // A byte order mark is not part of the text.
                if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
                    content = content.substring(1);
                }
                chars = content.toCharArray();
            } catch (Exception e) {
                throw new ReaderException("txt read error: " + text, 0);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return chars;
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
            // With 10 characters and length 4: backward from offset 0 gives indices 6 to 9,
            // backward from offset 6 gives 2 to 5, and forward from offset 8 gives 8 to 9.
            end = offset == 0 ? content.length : Math.min(offset, content.length);
            start = Math.max(0, end - length);
        } else {
            start = Math.max(0, offset);
            end = Math.min(content.length, start + length);
        }
        // Null means no character lies in the range.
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
            // A read error is logged and treated as an empty chapter.
            return load().length;
        } catch (ReaderException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
