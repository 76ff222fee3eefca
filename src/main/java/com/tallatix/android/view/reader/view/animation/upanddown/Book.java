package com.tallatix.android.view.reader.view.animation.upanddown;

import android.text.TextUtils;

import com.tallatix.android.model.BookInfo;
import com.tallatix.android.view.reader.error.ReaderException;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * The book the scrolling reader lays out. An online book (no path) has its chapters as downloaded
 * files; a local book (path) is read from its file in blocks of BLOCK_SIZE bytes, one block per
 * chapter.
 */
public class Book {
    public static final int BLOCK_SIZE = 8192;

    public final BookInfo info;
    public final String path;
    // identifies the book: its id, or the file path of a local book
    public final String key;
    // byte length of a local book's file
    public int length;

    private byte[] data;
    private Charset charset;

    public Book(BookInfo info) {
        this.info = info;
        this.path = info.getBookPath();
        this.key = TextUtils.isEmpty(path) ? info.getBookId() : path;
    }

    public String getBookId() {
        return info.getBookId();
    }

    /**
     * Reads a local book's file and guesses its encoding. An online book has nothing to open.
     */
    public void open() throws ReaderException {
        if (TextUtils.isEmpty(path) || data != null) {
            return;
        }
        InputStream in = null;
        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(bytes, 0, Math.min(read, 4096));
            detector.dataEnd();
            String name = detector.getDetectedCharset();
            charset = name != null && Charset.isSupported(name) ? Charset.forName(name) : Charset.forName("GBK");
            data = bytes;
            length = read;
        } catch (Exception e) {
            throw new ReaderException("打开失败");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Chapters of an online book are numbered from 1, with 0 the cover; a local book has one per
     * block.
     */
    public int getChapterCount() {
        if (TextUtils.isEmpty(path)) {
            return info.getChapterTotalSize() + 1;
        }
        return (length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    /**
     * The text of block number of a local book. A character that a block edge would cut is kept
     * whole in one block.
     */
    String readBlock(int number) {
        int start = number * BLOCK_SIZE;
        if (data == null || start >= length) {
            return "";
        }
        int end = Math.min(length, start + BLOCK_SIZE);
        if ("UTF-8".equals(charset.name())) {
            while (start < end && (data[start] & 0xC0) == 0x80) {
                start++;
            }
            while (end < length && (data[end] & 0xC0) == 0x80) {
                end++;
            }
        } else {
            start = boundary(start);
            end = boundary(end);
        }
        return new String(data, start, end - start, charset);
    }

    // the last character boundary at or before offset, found by decoding from the file's start
    private int boundary(int offset) {
        if (offset >= length) {
            return length;
        }
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(data, 0, offset);
        CharBuffer out = CharBuffer.allocate(BLOCK_SIZE);
        while (decoder.decode(in, out, false).isOverflow()) {
            out.clear();
        }
        return in.position();
    }
}
