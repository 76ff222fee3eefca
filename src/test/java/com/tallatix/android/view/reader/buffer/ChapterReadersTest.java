/*
 * Checks the chapter file readers directly on files written into a temporary folder. tdz builds a
 * .TDZ file in the layout its comment gives, file writes raw bytes, and text joins the TextBlocks
 * a reader returns. Each test calls setup with a path, a count, an offset and a direction, then
 * reads getPages. getPages returns null past the end and throws ReaderException for damaged or
 * missing files. The last test reaches the paging package's Adler-32 class only by name through
 * reflection and compares it with java.util.zip.Adler32.
 */
package com.tallatix.android.view.reader.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.view.reader.advert.PageBlock;
import com.tallatix.android.view.reader.advert.TextBlock;
import com.tallatix.android.view.reader.error.ReaderException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.GZIPOutputStream;

/** The chapter file readers the reader's buffer picks by extension, and the paging package's checksum. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterReadersTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tdzLeavesOutATitleLineAndReadsForwardFromAnOffsetOrBackFromTheEnd() throws Exception {
        ChapterInfo chapter = new ChapterInfo();
        chapter.setChapterName("第一章 回村");
        // The title line, padded with spaces, matches the chapter name once trimmed, so only
        // "三月的风\r吹进来" counts: 4 + 1 + 3 = 8 characters.
        String path = tdz(" 第一章 回村 \n三月的风\r吹进来");

        TdzChapterReader reader = new TdzChapterReader(chapter);
        // Reading 3 forward from offset 2 gives the characters at offsets 2 to 4, where the
        // carriage return is read as a space.
        reader.setup(path, 3, 2, ChapterReader.DIRECTION_FORWARD);
        assertEquals(8, reader.getSize());
        assertEquals("的风 ", text(reader.getPages()));

        // Reading backward takes the last 4 characters: the carriage return shown as a space, then
        // "吹进来".
        reader.setup(path, 4, 0, ChapterReader.DIRECTION_BACKWARD);
        assertEquals(" 吹进来", text(reader.getPages()));
        // Offset 8 is the end of the 8 characters, so a forward read finds nothing and returns
        // null.
        reader.setup(path, 4, 8, ChapterReader.DIRECTION_FORWARD);
        assertNull(reader.getPages());

        chapter.setChapterName("第二章");
        TdzChapterReader otherTitle = new TdzChapterReader(chapter);
        otherTitle.setup(path, 1, 0, ChapterReader.DIRECTION_FORWARD);
        // With a different chapter name the title line is kept: " 第一章 回村 \n" adds 9 characters to
        // the 8, giving 17.
        assertEquals(17, otherTitle.getSize());
    }

    @Test
    public void txtFindsItsCharsetAndDropsTheByteOrderMark() throws Exception {
        String text = "奶奶去世后，家里的三亩水田一直租给隔壁的周叔。周叔前年进城带孙子，田就这么荒了下来。小满站在田埂上。";
        TxtChapterReader gbk = new TxtChapterReader();
        // The count of 100 is more than the sample's length, so the whole GBK-encoded text is
        // expected back.
        gbk.setup(file("gbk.txt", text.getBytes(Charset.forName("GBK"))), 100, 0, ChapterReader.DIRECTION_FORWARD);
        assertEquals(text, text(gbk.getPages()));

        TxtChapterReader bom = new TxtChapterReader();
        // The byte order mark is not counted, so 4 characters give "奶奶去世".
        bom.setup(file("bom.txt", ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8)), 4, 0, ChapterReader.DIRECTION_FORWARD);
        assertEquals("奶奶去世", text(bom.getPages()));
    }

    @Test
    public void aDamagedOrMissingFileIsAReaderError() throws Exception {
        String damaged = file("bad.TDZ", "not a chapter".getBytes(StandardCharsets.UTF_8));
        ChapterReader[] readers = {new TdzChapterReader(null), new TxtChapterReader(), new TdazChapterReader("x")};
        String[] paths = {damaged, new File(folder.getRoot(), "none.txt").getPath(), damaged};
        for (int i = 0; i < readers.length; i++) {
            // setup itself does not fail; the error must come from getPages as a ReaderException.
            // The TDAZ reader gets the same damaged file as the TDZ reader.
            readers[i].setup(paths[i], 10, 0, ChapterReader.DIRECTION_FORWARD);
            try {
                readers[i].getPages();
                fail(readers[i].getClass().getSimpleName());
            } catch (ReaderException expected) {
            }
        }
    }

    @Test
    public void aTdzWhoseBufferSizeIsZeroIsStillRead() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(tdz("三月的风")).toPath());
        // The buffer size field starts at byte 27 (8 + 8 + 3 + 8); byte 28 holds its 4, so zeroing
        // it makes the size 0.
        bytes[28] = 0; // the buffer size, 0x0400 before
        TdzChapterReader reader = new TdzChapterReader(null);
        reader.setup(file("zero.TDZ", bytes), 4, 0, ChapterReader.DIRECTION_FORWARD);
        String[] read = new String[1];
        // The read runs on a daemon thread joined for at most 10 seconds, so a read that never
        // ends leaves read[0] null and fails the assertion without blocking the run.
        Thread thread = new Thread(() -> {
            try {
                read[0] = text(reader.getPages());
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        thread.join(10000);
        assertEquals("三月的风", read[0]);
    }

    @Test
    public void adler32MatchesTheStandardOneAcrossItsBlockSize() throws Exception {
        // Two full 5552-byte Adler-32 blocks plus 21 bytes, read from offset 3, cover block ends
        // and a partial block.
        byte[] data = new byte[5552 * 2 + 21];
        new Random(7).nextBytes(data);
        Class<?> type = Class.forName("com.tallatix.android.view.paging.checksum.Adler32Checksum");
        Object checksum = ReflectionHelpers.callConstructor(type);
        Adler32 standard = new Adler32();
        standard.update(data, 3, data.length - 3);
        assertEquals(standard.getValue(), (long) ReflectionHelpers.callInstanceMethod(checksum, "update",
                ClassParameter.from(long.class, 1L), ClassParameter.from(byte[].class, data),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, data.length - 3)));
        // A null buffer returns 1, the Adler-32 starting value, whatever value is passed in.
        assertEquals(1L, (long) ReflectionHelpers.callInstanceMethod(checksum, "update",
                ClassParameter.from(long.class, 99L), ClassParameter.from(byte[].class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0)));
    }

    /** A .TDZ file: two unused ints, a little-endian block length and block, 8 unused bytes, a buffer size, gzip of UTF-16LE. */
    private String tdz(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 8 zero bytes, then the block length 3 as eight little-endian bytes and the 3-byte block.
        out.write(new byte[8]);
        out.write(new byte[]{3, 0, 0, 0, 0, 0, 0, 0});
        out.write(new byte[]{9, 9, 9});
        out.write(new byte[8]);
        // 8 unused bytes, then the buffer size 0x0400 as eight little-endian bytes; the gzip
        // stream follows directly.
        out.write(new byte[]{0, 4, 0, 0, 0, 0, 0, 0});
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        return file("c.TDZ", out.toByteArray());
    }

    private String file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * Each block is cast to TextBlock, so a page holding any other kind of block would throw here.
     */
    private static String text(PageBlock[] blocks) {
        StringBuilder text = new StringBuilder();
        for (PageBlock block : blocks) {
            text.append(((TextBlock) block).getText());
        }
        return text.toString();
    }
}
