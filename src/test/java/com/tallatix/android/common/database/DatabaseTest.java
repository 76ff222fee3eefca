/*
 * Checks the app's local database through its shelf, chapter, bookmark, folder and reading-history
 * DAOs, each test writing rows and reading them back through the same DAO. Before every test a
 * guest user is saved and a fresh numeric book id is chosen, and each test filters or deletes by
 * that id so rows left by other tests don't disturb its counts. The book helper builds a record
 * whose chapter fields all derive from one chapter number, so expected values can be read straight
 * off the arguments. Several checks depend on a save's flag: a save without it leaves an existing
 * row as it was, and a save with it overwrites the row.
 */
package com.tallatix.android.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.tallatix.android.common.database.ormlite.dao.BookInfoDao;
import com.tallatix.android.common.database.ormlite.table.ReadingHistoryModel;
import com.tallatix.android.common.util.UserManager;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookMarkInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.FolderInfo;
import com.tallatix.android.model.UserInfo;
import com.tallatix.android.model.json.result.BookInfoDetail;
import com.tallatix.android.view.reader.session.ReaderSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's local database: shelf records, chapter records, bookmarks, folders and reading history. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Counter behind the per-test ids: the first id handed out is "900", the next "901", and so
     * on.
     */
    private static int run;
    /** Book ids of this test; the database outlives a test, so each test keeps to its own. */
    private String id;

    @Before
    public void guest() {
        // as after the guest session: a username from the server, no account logged in
        UserManager.getInstance().saveUserInfo(new Gson().fromJson("{\"username\":\"guest7\"}", UserInfo.class));
        // The id stays all digits because the folder test parses it as an int folder id.
        id = "90" + (run++);
    }

    private static BookInfo book(String bookId, int position, int chapterNum, int offset) {
        BookInfo book = new BookInfo();
        book.setBookId(bookId);
        book.setBookName("Book " + bookId);
        book.setPosition(position);
        book.setLineText("line " + chapterNum);
        ChapterInfo chapter = new ChapterInfo();
        chapter.setChapterNum(chapterNum);
        chapter.setChapterId("c" + chapterNum);
        chapter.setChapterName("Chapter " + chapterNum);
        chapter.setChapterOffset(offset);
        book.setChapterInfo(chapter);
        return book;
    }

    @Test
    public void readingProgressIsStoredAndOnlyAForcedSaveOverwritesIt() {
        BookShelfDao dao = new BookShelfDao();
        // The forced first save inserts the row.
        dao.saveBooks(Arrays.asList(book(id, 0, 3, 150)), true);
        BookInfo saved = dao.getBookById(id);
        assertEquals(3, saved.getChapterInfo().getChapterNum());
        assertEquals("c3", saved.getChapterInfo().getChapterId());
        assertEquals(150, saved.getChapterInfo().getChapterOffset());
        assertEquals("line 3", saved.getLineText());

        // An unforced save of chapter 7 leaves the stored chapter 3 in place, as the next line
        // asserts.
        dao.saveBooks(Arrays.asList(book(id, 0, 7, 20)), false);
        assertEquals(3, dao.getBookById(id).getChapterInfo().getChapterNum());
        // With the flag set, the same record replaces the progress, so the offset read back
        // becomes 20.
        dao.saveBooks(Arrays.asList(book(id, 0, 7, 20)), true);
        assertEquals(20, dao.getBookById(id).getChapterInfo().getChapterOffset());
        // Three saves of one book id must still leave a single row in the full listing.
        int rows = 0;
        for (BookInfo b : dao.getAllBooks()) {
            rows += b.getBookId().equals(id) ? 1 : 0;
        }
        assertEquals(1, rows);
        // An unknown id yields null, not an empty record.
        assertNull(dao.getBookById("no-such-book"));
    }

    @Test
    public void shelfKeepsItsOrderWithFoldersAndDeletesTheChosenBooks() {
        BookShelfDao dao = new BookShelfDao();
        BookShelfFolderInfo folder = new BookShelfFolderInfo();
        // The book inside the folder carries folder id 1 and position 1; the loose books sit at
        // positions 2 and 0.
        BookInfo inFolder = book(id + "3", 1, 1, 0);
        inFolder.setFolderId(1);
        folder.addToFolderLast(inFolder);
        List<BookShelfItemInfo> items = new ArrayList<BookShelfItemInfo>();
        items.add(book(id + "2", 2, 1, 0));
        items.add(folder);
        items.add(book(id + "1", 0, 1, 0));
        // The items are handed in as 2, folder, 1, so the expected 1, 3, 2 order can only come
        // from the stored positions.
        dao.saveBookShelfItems(items, true);

        List<String> order = new ArrayList<String>();
        for (BookInfo b : dao.getBooksByPosition()) {
            if (b.getBookId().startsWith(id)) {
                // Each entry is recorded as "suffix/folderId", e.g. "3/1" for the foldered book.
                order.add(b.getBookId().substring(id.length()) + "/" + b.getFolderId());
            }
        }
        assertEquals(Arrays.asList("1/0", "3/1", "2/0"), order);

        // as BookShelfManager.deleteBooks hands them on
        dao.deleteByBookIds("'" + id + "1','" + id + "3'");
        assertNull(dao.getBookById(id + "1"));
        assertNull(dao.getBookById(id + "3"));
        assertEquals("Book " + id + "2", dao.getBookById(id + "2").getBookName());
    }

    @Test
    public void chaptersAreKeptPerBookAndUpdatedOnlyWhenAsked() {
        ChapterDao dao = new ChapterDao();
        List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
        for (int n = 1; n <= 2; n++) {
            // The helper's chapter gives id "c1"/"c2" and names "Chapter 1"/"Chapter 2" for n = 1
            // and 2.
            ChapterInfo c = book(id, 0, n, 0).getChapterInfo();
            c.setBookID(id);
            c.setChapterUrl("http://cdn/" + n);
            chapters.add(c);
        }
        assertTrue(dao.saveChapters(chapters, false));
        ChapterInfo second = dao.getChapter(id, 2);
        assertEquals("c2", second.getChapterId());
        assertEquals("Chapter 2", second.getChapterName());
        assertEquals("http://cdn/2", second.getChapterUrl());
        // Looking up by chapter id string "c2" returns its chapter number 2.
        assertEquals(2, dao.getChapterId(id, "c2"));
        assertNull("past the last chapter", dao.getChapter(id, 3));
        // Chapter 0 is asked for without being saved and comes back typed 1, the cover.
        assertEquals("the cover", 1, dao.getChapter(id, 0).getChapterType());

        chapters.get(1).setChapterName("Renamed");
        // Without the update flag the renamed chapter 2 keeps its stored name.
        dao.saveChapters(chapters, false);
        assertEquals("Chapter 2", dao.getChapter(id, 2).getChapterName());
        dao.saveChapters(chapters, true);
        assertEquals("Renamed", dao.getChapter(id, 2).getChapterName());
        // Resaving updates rows in place; the book still has two chapters.
        assertEquals(2, dao.getChapters(id).size());

        dao.deleteBooks("'" + id + "'");
        // Once the book's chapters are deleted the list comes back null rather than empty.
        assertNull(dao.getChapters(id));
    }

    @Test
    public void bookmarksAreListedNewestFirstAndGoWithTheirBook() {
        BookMarkDao dao = new BookMarkDao();
        for (int n = 1; n <= 2; n++) {
            BookMarkInfo mark = new BookMarkInfo();
            mark.setChapterNum(n);
            mark.setChapterName("Chapter " + n);
            // Offsets 10 and 20, so the first listed mark can be told apart by offset.
            mark.setOffset(10 * n);
            dao.insert(id, mark);
        }
        List<BookMarkInfo> marks = dao.getBookmarks(id);
        assertEquals(2, marks.size());
        // Newest first: the second insert, chapter 2 with offset 20, heads the list.
        assertEquals("Chapter 2", marks.get(0).getChapterName());
        assertEquals(20, marks.get(0).getOffset());

        // Deleting by the row id removes just that mark, leaving chapter 1.
        dao.delete(marks.get(0).get_id());
        assertEquals(1, dao.getBookmarks(id).get(0).getChapterNum());
        dao.deleteByBookIds("'" + id + "'");
        // After deleting by book id the result is an empty list, not null.
        assertTrue(dao.getBookmarks(id).isEmpty());
    }

    @Test
    public void foldersAreStoredRenamedAndRemoved() {
        FolderDatabase dao = new FolderDatabase();
        // Folders from earlier tests may exist, so counts are taken relative to this one.
        int before = dao.getAllFolders().size();
        FolderInfo folder = new FolderInfo(Integer.parseInt(id), "Favourites");
        dao.insertFolder(folder);
        folder.setFolderName("Classics");
        // The update finds the row by its folder id and stores the new name.
        dao.updateFolder(folder);
        List<String> names = new ArrayList<String>();
        for (FolderInfo f : dao.getAllFolders()) {
            names.add(f.getFolderId() + " " + f.getFolderName());
        }
        assertEquals(before + 1, names.size());
        assertTrue(names.contains(id + " Classics"));
        dao.deleteFolder(folder.getFolderId());
        assertEquals(before, dao.getAllFolders().size());
    }

    @Test
    public void readingHistoryKeepsOneRowPerBookLatestReadFirst() {
        BookInfoDao dao = new BookInfoDao();
        // Saving a book's details from the store also creates its history entry, titled "Seen".
        dao.saveBookInfo(new Gson().fromJson("{\"id\":\"" + id + "\",\"title\":\"Seen\"}", BookInfoDetail.class));
        assertEquals("Seen", dao.getReadingHistory(id).getBookName());

        ReaderSession session = new ReaderSession(null);
        session.setBookInfo(book(id, 0, 4, 0));
        // The current chapter is the book's chapter 4, whose name the saved progress must carry.
        session.setCurrentChapter(session.getBookInfo().getChapterInfo());
        dao.saveProgress(session);
        // The latest-read book is first in the list, so this book's row is at index 0.
        ReadingHistoryModel read = dao.getReadingHistoryList().get(0);
        assertEquals(id, read.getBookId());
        assertEquals("Chapter 4", read.getBookChapterName());
        // Both the details save and the progress save must share one row for the book.
        int rows = 0;
        for (ReadingHistoryModel m : dao.getReadingHistoryList()) {
            rows += m.getBookId().equals(id) ? 1 : 0;
        }
        assertEquals(1, rows);
    }
}
