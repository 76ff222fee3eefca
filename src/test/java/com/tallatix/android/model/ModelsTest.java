/*
 * Checks how the app's data models behave once filled from JSON by Gson or built by hand. It
 * covers book identity and type on the shelf, cover lookup inside an EPUB zip, the order and
 * status of batch download chapters, and the paging of search results. Each test builds its own
 * input, so the tests share only the Gson instance.
 */
package com.tallatix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;
import com.tallatix.android.model.json.result.BookResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The data models the shelf, the batch download and the search read from the database and the server. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * One Gson parses every JSON fixture; fields missing from a fixture keep their Java defaults.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void aShelfBookIsKnownByItsIdAndShownAsOnlineOrLocal() {
        BookInfo online = GSON.fromJson("{\"bookId\":\"1001\",\"bookCoverPicUrl\":\"cover/1001.png\"}", BookInfo.class);
        // The copy is renamed yet still found in the shelf list, so contains, which relies on
        // equals, must judge books by id alone; the book with id 1002 is not found.
        BookInfo copy = new BookInfo(online);
        copy.setBookName("renamed");
        List<BookInfo> shelf = new ArrayList<BookInfo>(Arrays.asList(copy));
        assertTrue(shelf.contains(online));
        // The stored relative cover path is read back joined to the local server address.
        assertEquals("http://127.0.0.1:8080/cover/1001.png", online.getBookCoverPicUrl());
        assertEquals(1, online.getType());

        BookInfo other = new BookInfo();
        other.setBookId("1002");
        assertFalse(shelf.contains(other));
        BookInfo local = new BookInfo();
        local.setBookId("local_1");
        // The path ends in an upper-case .TXT; the test expects type 5 here, against type 1 for
        // the online book that has no path.
        local.setBookPath("/sdcard/novel.TXT");
        assertEquals(5, local.getType());
    }

    @Test
    public void anEpubCoverWhoseNameHasAPlusIsFound() throws Exception {
        File epub = File.createTempFile("plus", ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            // container.xml points at OEBPS/content.opf, whose cover item names
            // images/front+back.jpg relative to the opf's folder. The decoy images/cover.jpg holds
            // "other", so getting "front" shows the href was followed with its plus sign kept and
            // not turned into a space.
            String[][] entries = {
                    {"META-INF/container.xml", "<rootfile full-path=\"OEBPS/content.opf\"/>"},
                    {"OEBPS/content.opf", "<item id=\"c\" href=\"images/front+back.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>"},
                    {"OEBPS/images/cover.jpg", "other"},
                    {"OEBPS/images/front+back.jpg", "front"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("UTF-8"));
            }
        }
        assertEquals("front", new String(EpubFileModel.readCover(epub.getPath()), "UTF-8"));
        epub.delete();
    }

    @Test
    public void batchDownloadChaptersSortByNumberAndShowTheirDownloadStateFirst() {
        List<BatchDownloadListResultInfo> chapters = new ArrayList<BatchDownloadListResultInfo>();
        // Chapters arrive out of order (3, 1, 2), and the class's natural order must put 1 first
        // and 3 last.
        for (int num : new int[] {3, 1, 2}) {
            chapters.add(GSON.fromJson("{\"chapterNum\":" + num + ",\"status\":-1,\"chapterUrl\":\"/c/" + num + ".tdz\"}",
                    BatchDownloadListResultInfo.class));
        }
        Collections.sort(chapters);
        assertEquals(Integer.valueOf(1), chapters.get(0).getChapterNum());
        assertEquals(Integer.valueOf(3), chapters.get(2).getChapterNum());

        BatchDownloadListResultInfo first = chapters.get(0);
        assertEquals(-1, first.getStatus());
        // Marking the chapter as downloading moves getStatus from -1 to 3, and the already-bought
        // state brings it back to -1.
        first.setDownloadStatus(BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_DOWNLOADING);
        assertEquals(3, first.getStatus());
        first.setDownloadStatus(BatchDownloadListResultInfo.BATCH_DOWNLOAD_ITEM_INFO_BUY_YET);
        assertEquals(-1, first.getStatus());

        assertEquals("http://cdn/c/1.tdz", first.getChapterUrl("http://cdn"));
        first.addChapterUrlDomain("http://cdn");
        first.addChapterUrlDomain("http://cdn");
        assertEquals("http://cdn/c/1.tdz", first.getChapterUrl());
    }

    @Test
    public void searchPagesAppendAndTheHotListStandsInWithoutMatches() {
        BookResult shown = new BookResult();
        // First page: two matches plus a hot list. A count of 2 shows that the hot list is not
        // shown beside real matches.
        shown.reset(GSON.fromJson("{\"rowCount\":3,\"hasNextPage\":true,\"nextPageNum\":2,"
                + "\"bookList\":[{\"bookId\":\"1\"},{\"bookId\":\"2\"}],"
                + "\"hotSearchBookList\":[{\"bookId\":\"9\"}]}", BookResult.class));
        assertEquals(2, shown.getCount());
        // addAll appends page two instead of replacing page one: the third item is book 3, and the
        // next-page flag follows the newest page.
        shown.addAll(GSON.fromJson("{\"rowCount\":3,\"hasNextPage\":false,\"bookList\":[{\"bookId\":\"3\"}]}",
                BookResult.class));
        assertEquals(3, shown.getCount());
        assertEquals("3", shown.getItem(2).getBookId());
        assertFalse(shown.isHasNextPage());
        // A reset with no matches (rowCount 0, no bookList) shows the single hot book in place of
        // an empty list.
        shown.reset(GSON.fromJson("{\"rowCount\":0,\"hotSearchBookList\":[{\"bookId\":\"9\"}]}", BookResult.class));
        assertEquals(1, shown.getCount());
        assertEquals("9", shown.getItem(0).getBookId());

    }
}
