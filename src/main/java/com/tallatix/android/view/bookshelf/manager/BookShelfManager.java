/*
 * Keeps the bookshelf in memory as a single shared instance: an ordered list of top-level entries,
 * each either a loose book or a folder group of books, plus the folder records, both loaded from
 * the shelf and folder databases when the instance is built. Most changing methods edit that list,
 * call updatePositions to renumber every book in display order, save the whole list through the
 * shelf DAO and post an EventBus refresh event. A selection list, filled by selectAll,
 * toggleSelect or addSelected, feeds the batch operations that group, move or delete books. Local
 * files are registered with the reader's book collection, with charset detection for text files.
 * openBook sends files to FBReader and numeric-id books to the online reader.
 */
package com.tallatix.android.view.bookshelf.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.api.FileObjectReader;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookMarkDao;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.FolderDatabase;
import com.tallatix.android.common.database.ormlite.dao.PreDeleteBookDao;
import com.tallatix.android.common.database.ormlite.table.PreDeleteBookModel;
import com.tallatix.android.common.util.AppDialogUtil;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.BookShelfFolderInfo;
import com.tallatix.android.model.BookShelfItemInfo;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.FolderInfo;
import com.tallatix.android.view.homepage.sync.BookShelfSync;
import com.tallatix.xiangcunread.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.application.ZLApplication;

/**
 * Only addBooks, addLocalBooks and moveBookToTop are synchronized; every other method reads and
 * writes the same lists without locking.
 */
public class BookShelfManager {
    /**
     * Created eagerly when the class initializes, so the constructor's database reads run on
     * whichever thread first touches the class.
     */
    private static BookShelfManager instance = new BookShelfManager();

    /**
     * Top-level shelf entries in display order: a BookInfo for a loose book, a BookShelfFolderInfo
     * for a folder group. getShelfItems hands out this same list.
     */
    private List<BookShelfItemInfo> shelfItems = null;
    /**
     * Folder records mirrored from FolderDatabase. After a load with books, index 0 holds a
     * default record that loadShelf never turns into a shelf folder; if the shelf had no books,
     * this stays empty.
     */
    private List<FolderInfo> folders = null;
    private BookShelfDao bookDatabase = null;
    private FolderDatabase folderDatabase = null;
    /**
     * Current multi-selection; null until a selection method creates it and again after
     * clearSelected.
     */
    private List<BookInfo> selectedBooks = null;
    private int shelfRootCount = 0;
    private int selectedRootCount = 0;
    /**
     * Used only by removeBook2, to drop rows by book path.
     */
    private BookMarkDao chapterStore = new BookMarkDao();

    private BookShelfManager() {
        bookDatabase = new BookShelfDao();
        folderDatabase = new FolderDatabase();
        shelfItems = new ArrayList<BookShelfItemInfo>();
        folders = new ArrayList<FolderInfo>();
        loadShelf();
    }

    public static BookShelfManager getInstance() {
        return instance;
    }

    /**
     * Rebuilds shelfItems from books ordered by position, where folder id 0 marks a loose book.
     * Consecutive books sharing a nonzero folder id are collected into that folder's shelf entry,
     * which is appended when the run ends or the last book is reached. Example: A(0), B(2), C(2),
     * D(0) gives [A, folder 2 {B, C}, D]. A book whose folder id matches no folder record is not
     * placed on the shelf.
     */
    private void loadShelf() {
        List<BookInfo> bookList = bookDatabase.getBooksByPosition();

        if (bookList != null && bookList.size() > 0) {
            folders = folderDatabase.getAllFolders();
            // An empty folder table gets one default record written, so index 0 is always the
            // reserved entry and real folders start at index 1.
            if (folders.size() == 0) {
                folders.add(new FolderInfo());
                folderDatabase.insertFolders(folders);
            }

            // With only the default record, the else branch puts every book on the shelf flat,
            // whatever folder id it carries.
            if (folders.size() > 1) {
                List<BookShelfFolderInfo> folderList = new ArrayList<BookShelfFolderInfo>();
                for (int i = 1; i < folders.size(); i++) {
                    FolderInfo f = folders.get(i);
                    BookShelfFolderInfo shelfFolderInfo = new BookShelfFolderInfo();
                    shelfFolderInfo.setFolderId(f.getFolderId());
                    shelfFolderInfo.setFolderName(f.getFolderName());
                    folderList.add(shelfFolderInfo);
                }

                BookShelfFolderInfo currentFolder = null;
                int currentId = -1;
                for (int i = 0; i < bookList.size(); i++) {
                    BookInfo b = bookList.get(i);
                    int id = b.getFolderId();

                    // A change of folder id from the previous book closes the folder being filled;
                    // the contains check matters because the same folder object is reused if its
                    // books reappear after a gap.
                    if (id != 0) {
                        if (currentId != id) {
                            if (currentFolder != null) {
                                if (!shelfItems.contains(currentFolder)) {
                                    shelfItems.add(currentFolder);
                                }
                                currentFolder = null;
                            }
                        } else {
                            id = currentId;
                        }

                        for (int j = 0; j < folderList.size(); j++) {
                            BookShelfFolderInfo folder = folderList.get(j);
                            if (b.getFolderId() == folder.getFolderId()) {
                                if (currentFolder == null) {
                                    currentFolder = folder;
                                }
                                currentFolder.addToFolderLast(b);
                                // The last book closes its own run, because no later iteration
                                // will see an id change.
                                if (i == bookList.size() - 1 && !shelfItems.contains(currentFolder)) {
                                    shelfItems.add(currentFolder);
                                }
                                break;
                            }
                        }
                        currentId = id;
                    } else {
                        if (currentId != id) {
                            if (currentFolder != null) {
                                if (!shelfItems.contains(currentFolder)) {
                                    shelfItems.add(currentFolder);
                                }
                                currentFolder = null;
                            }
                        } else {
                            id = currentId;
                        }
                        // Loose books go straight onto the shelf; any pending folder was appended
                        // just above, so order is kept.
                        shelfItems.add(b);
                        currentId = id;
                    }
                }
            } else { // 没有创建过文件夹
                shelfItems.addAll(bookList);
            }
        }
    }

    /**
     * Returns the live list, not a copy; edits by callers change the shelf and are persisted by
     * the next save.
     */
    public List<BookShelfItemInfo> getShelfItems() {
        return shelfItems;
    }

    public void saveShelf() {
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    // 获取在线书籍列表
    public Map<String, BookInfo> getOnlineBookMap() {
        // Maps book id to book for entries with no local file path, a non-empty id and an id that
        // AppUtils.isOnlineBookId accepts. Returns null when the shelf holds no books, but an
        // empty map when books exist and none qualify; a repeated id keeps the later book.
        List<BookInfo> list = getAllBooks();
        if (list == null || list.isEmpty()) {
            return null;
        }
        Map<String, BookInfo> map = new HashMap<String, BookInfo>();
        String bookId = null;

        for (BookInfo info : list) {
            if (!TextUtils.isEmpty(info.getBookPath())) {
                continue;
            }
            bookId = info.getBookId();
            if (TextUtils.isEmpty(bookId)) {
                continue;
            }

            if (AppUtils.isOnlineBookId(bookId)) {
                map.put(bookId, info);
            }
        }

        return map;
    }

    // 过滤删除在线书籍
    private List<BookInfo> filterOnlineBooks(List<BookInfo> list) {
        // Applies the same filter as getOnlineBookMap but keeps input order as a list; null or
        // empty input yields null.
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<BookInfo> result = new ArrayList<>();

        for (BookInfo info : list) {
            if (!TextUtils.isEmpty(info.getBookPath())) {
                continue;
            }
            String bookId = info.getBookId();
            if (TextUtils.isEmpty(bookId)) {
                continue;
            }

            if (AppUtils.isOnlineBookId(bookId)) {
                result.add(info);
            }
        }

        return result;
    }

    /**
     * 推送删除的在线图书
     */
    public void pushOnlineBooks(List<BookInfo> list) {
        // The filtered list, possibly null, is what reaches BookShelfSync.deleteBooks; books with
        // a file path are never pushed.
        list = filterOnlineBooks(list);
        BookShelfSync.getInstance().deleteBooks(list);
    }

    /**
     * 添加书籍
     */
    public synchronized void addBooks(List<BookInfo> bookList) {
        // A book equal to one already on the shelf only refreshes chapter info on every shelf copy
        // with its id. Others go to the front unless containsBook finds their id, so a batch [X,
        // Y] ends with Y before X. containsBook reads the live shelf, so a second copy of one id
        // in the batch is skipped. The shelf is renumbered and announced, then saved with false as
        // the second argument, where the other saving methods pass true.
        if (bookList != null && bookList.size() > 0) {
            List<BookInfo> currentList = getAllBooks();
            if (currentList == null) {
                currentList = new ArrayList<BookInfo>();
            }

            for (int i = 0; i < bookList.size(); i++) {
                BookInfo b = bookList.get(i);

                if (!currentList.contains(b)) {
                    int id = containsBook(b.getBookId());
                    if (id == -1) {
                        shelfItems.add(0, b);
                    }
                } else {
                    updateChapterInfo(b);

                }
            }
            updatePositions();
            notifyShelfChanged();

            bookDatabase.saveBookShelfItems(shelfItems, false);
        }
    }

    /**
     * Copies the incoming chapter info onto every shelf book, loose or in a folder, whose id
     * matches; TextUtils.equals lets null ids compare. Nothing is saved or announced here, and any
     * exception is printed and swallowed.
     */
    public void updateChapterInfo(BookInfo bookInfo) {
        try {
            if (shelfItems != null && shelfItems.size() > 0) {
                for (int i = 0; i < shelfItems.size(); i++) {
                    BookShelfItemInfo itemInfo = shelfItems.get(i);
                    if (itemInfo instanceof BookInfo) {
                        BookInfo item = (BookInfo) itemInfo;
                        if (TextUtils.equals(bookInfo.getBookId(), item.getBookId())) {
                            item.setChapterInfo(bookInfo.getChapterInfo());
                        }
                    } else if (itemInfo instanceof BookShelfFolderInfo) {
                        BookShelfFolderInfo fodderFolderInfo = (BookShelfFolderInfo) itemInfo;
                        List<BookInfo> list = fodderFolderInfo.getBookInfos();
                        for (int j = 0; j < list.size(); j++) {
                            BookInfo book = list.get(j);
                            if (TextUtils.equals(bookInfo.getBookId(), book.getBookId())) {
                                book.setChapterInfo(bookInfo.getChapterInfo());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasShelfItems() {
        if (shelfItems != null && shelfItems.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 合并
     */
    public void mergeIntoFolder(int index, int position) {
        // Handles dropping the entry at index onto the entry at position; the dropped entry must
        // be a BookInfo or the casts throw ClassCastException. Onto a book, both books get a new
        // folder id and generated name, a folder record is added in memory and in FolderDatabase,
        // and a folder holding [dropped, target] takes the target's place. Onto a folder, the
        // dropped book joins it first. Any other target moves nothing but is still renumbered and
        // saved.
        BookShelfItemInfo item1 = shelfItems.get(index);
        BookShelfItemInfo item2 = shelfItems.get(position);

        if (item2 instanceof BookInfo) { // 将两个bookinfo合成一个文件夹
            int folderId = nextFolderId();
            String folderName = nextFolderName();
            BookInfo b1 = (BookInfo) item1;
            b1.setFolderId(folderId);

            BookInfo b2 = (BookInfo) item2;
            b2.setFolderId(folderId);

            FolderInfo f = new FolderInfo();
            f.setFolderId(folderId);
            f.setFolderName(folderName);
            folders.add(f);
            folderDatabase.insertFolder(f);

            List<BookInfo> bookList = new ArrayList<BookInfo>();
            bookList.add(b1);
            bookList.add(b2);
            BookShelfFolderInfo shelfFolderInfo = new BookShelfFolderInfo();
            shelfFolderInfo.setFolderId(folderId);
            shelfFolderInfo.setFolderName(folderName);
            shelfFolderInfo.setBookInfos(bookList);

            // Inserting before removing keeps position valid while both books are still listed.
            // Example: [A, B, C], dropping index 0 on position 2, becomes [A, B, F, C], then [A,
            // B, F], then [B, F].
            shelfItems.add(position, shelfFolderInfo);
            shelfItems.remove(b2);
            shelfItems.remove(b1);

        } else if (item2 instanceof BookShelfFolderInfo) { // shelfItem2已一文件夹
            BookShelfFolderInfo shelfFolderInfo = (BookShelfFolderInfo) item2;
            BookInfo b1 = (BookInfo) item1;
            b1.setFolderId(shelfFolderInfo.getFolderId());

            shelfFolderInfo.addToFolderFirst(b1);
            shelfItems.remove(b1);
        }

        updatePositions();
        notifyShelfChanged();
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    /**
     * Moves every selected book into folderInfo, or back to loose entries when its id is 0. Each
     * book first leaves its old place: loose books leave shelfItems, folder books leave their
     * folder, and a folder left empty leaves the shelf. Each moved book is placed at the front, so
     * the last selected book ends up first. Ends by renumbering, clearing the selection (which
     * also notifies) and saving.
     */
    public void moveSelectionIntoFolder(BookShelfFolderInfo folderInfo) {
        if (folderInfo == null) {
            return;
        }
        if (selectedBooks == null || selectedBooks.size() <= 0) {
            return;
        }

        int fid2 = folderInfo.getFolderId();
        for (int i = 0; i < selectedBooks.size(); i++) {
            BookInfo b = selectedBooks.get(i);
            int fid1 = b.getFolderId();
            if (fid1 == 0) {
                shelfItems.remove(b);
            } else {
                for (int j = 0; j < shelfItems.size(); j++) {
                    BookShelfItemInfo item = shelfItems.get(j);
                    if (item instanceof BookShelfFolderInfo) {
                        BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
                        List<BookInfo> list = folder.getBookInfos();
                        if (folder.getFolderId() == fid1) {
                            list.remove(b);
                            if (list.size() == 0) {
                                shelfItems.remove(folder);
                                // The record survives when the emptied folder is the target
                                // itself, because the target is put back on the shelf a few lines
                                // below.
                                if (fid1 != fid2) {
                                    deleteFolder(fid1);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if (fid2 == 0) {
                b.setFolderId(fid2);
                shelfItems.add(0, b);
            } else {
                b.setFolderId(fid2);
                folderInfo.addToFolderFirst(b);
                // Removing then inserting at 0 moves the target folder to the front without a
                // duplicate entry, and restores it if it was dropped above for being empty.
                shelfItems.remove(folderInfo);
                shelfItems.add(0, folderInfo);
            }
        }

        updatePositions();
        clearSelected(true);
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    /**
     * Groups the selection under a new folder with the next free id and the given name; the name
     * is not checked with hasFolderNamed here. The record is written to FolderDatabase before any
     * book moves. Each selected book leaves its loose spot or old folder, with emptied folders
     * deleted, then takes the new id. The folder's contents are a copy of the selection in
     * selection order, and the folder goes to the front.
     */
    public void createFolderFromSelection(String folderName) {
        if (selectedBooks == null || selectedBooks.size() <= 0) {
            return;
        }

        int folderId = nextFolderId();
        FolderInfo f = new FolderInfo(folderId, folderName);
        folderDatabase.insertFolder(f);

        BookShelfFolderInfo shelfFolderInfo = new BookShelfFolderInfo();
        shelfFolderInfo.setFolderId(folderId);
        shelfFolderInfo.setFolderName(folderName);

        for (int i = 0; i < selectedBooks.size(); i++) {
            BookInfo b = selectedBooks.get(i);
            int fid = b.getFolderId();
            if (fid == 0) {
                shelfItems.remove(b);
            } else {
                for (int j = 0; j < shelfItems.size(); j++) {
                    BookShelfItemInfo item = shelfItems.get(j);
                    if (item instanceof BookShelfFolderInfo) {
                        BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
                        if (folder.getFolderId() == fid) {
                            List<BookInfo> list = folder.getBookInfos();
                            list.remove(b);
                            if (list.size() == 0) {
                                shelfItems.remove(folder);
                                deleteFolder(fid);
                            }
                            break;
                        }
                    }
                }
            }
            b.setFolderId(folderId);
        }
        List<BookInfo> list = new ArrayList<BookInfo>();
        list.addAll(selectedBooks);
        shelfFolderInfo.setBookInfos(list);
        folders.add(f);
        shelfItems.add(0, shelfFolderInfo);

        updatePositions();
        clearSelected(true);
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    /**
     * Renames only the FolderInfo record, in memory and in FolderDatabase; BookShelfFolderInfo
     * entries on the shelf hold their own name, set when they were built. An unknown id does
     * nothing and sends no notification.
     */
    public void renameFolder(int folderId, String folderName) {
        if (folders != null && folders.size() > 0) {
            for (int i = 0; i < folders.size(); i++) {
                FolderInfo f = folders.get(i);
                if (f.getFolderId() == folderId) {
                    f.setFolderName(folderName);
                    folderDatabase.updateFolder(f);
                    notifyShelfChanged();
                    break;
                }
            }
        }
    }

    /**
     * Drops only the folder record, in memory and in FolderDatabase; the shelf entry and the
     * books' folder ids are left for the caller. An unknown id does nothing.
     */
    public void deleteFolder(int folderId) {
        if (folders != null && folders.size() > 0) {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getFolderId() == folderId) {
                    folders.remove(i);
                    folderDatabase.deleteFolder(folderId);
                    break;
                }
            }
        }
    }

    /**
     * Removes the shelf entry alone, with no record deletion, renumbering, save or notification.
     */
    public void removeFolderFromShelf(BookShelfFolderInfo folderInfo) {
        shelfItems.remove(folderInfo);
    }

    /**
     * 增加本地书籍
     */
    public synchronized void addLocalBooks(List<BookInfo> bookList) {
        // For each book not already on the shelf, registers the file with the reader's book
        // collection and stores the resulting index on the book. The path must be non-null, since
        // it is lowercased for the .txt test. Text files get a detected charset; a read failure
        // leaves the charset at its initial value. A negative index from saveBook leads to a
        // lookup by file for the existing record's id. The book then goes to the front unless its
        // id is already present.
        if (bookList != null && bookList.size() > 0) {
            List<BookInfo> currentList = getAllBooks();
            if (currentList == null) {
                currentList = new ArrayList<BookInfo>();
            }
            for (int i = 0; i < bookList.size(); i++) {
                BookInfo b = bookList.get(i);
                if (!currentList.contains(b)) {
                    String charset = "";
                    if (b.getBookPath().toLowerCase().endsWith(".txt")) {
                        try {
                            charset = readFileEncoding(b.getBookPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    long bookIndex = ApplicationData.instance.getBookCollection().saveBook("file://" + b.getBookPath(), b.getBookName(),
                            charset, "", b.getBookId(), b.getFolderId());

                    if (bookIndex < 0) {
                        Book localBook = ApplicationData.instance.getBookCollection().getBookByFile(b.getBookPath());
                        bookIndex = localBook.getId();
                    }
                    System.out.println("insert book index = " + bookIndex);
                    b.setBookIndex(bookIndex);

                    int id = containsBook(b.getBookId());
                    if (id == -1) {
                        shelfItems.add(0, b);
                    }
                }
            }

            updatePositions();
            notifyShelfChanged();
            bookDatabase.saveBookShelfItems(shelfItems, true);
        }
    }

    /**
     * 重新刷新
     */
    public void reload() {
        // Drops all in-memory shelf and folder state and reloads both from the databases; the
        // selection is left as is and may still hold objects no longer on the shelf.
        shelfItems.clear();
        folders.clear();
        loadShelf();
        notifyShelfChanged();
    }

    /**
     * Applies book's data to the first shelf book, loose or in a folder, with the same id, and
     * stops there. Nothing is saved or announced; a shelf book with a null id throws, and the
     * exception is printed and swallowed, ending the search.
     */
    public void updateBook(BookInfo book) {
        try {
            String bookId = book.getBookId();
            for (int i = 0; i < shelfItems.size(); i++) {
                BookShelfItemInfo item = shelfItems.get(i);
                if (item instanceof BookShelfFolderInfo) {
                    List<BookInfo> list = ((BookShelfFolderInfo) item).getBookInfos();
                    for (int j = 0; j < list.size(); j++) {
                        BookInfo b = list.get(j);
                        if (b.getBookId().equals(bookId)) {
                            b.update(book);
                            return;
                        }
                    }
                } else if (item instanceof BookInfo) {
                    BookInfo b = (BookInfo) item;
                    if (b.getBookId().equals(bookId)) {
                        b.update(book);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 置顶书籍
     */
    public synchronized void moveBookToTop(BookInfo book) {
        // Books whose chapter type is 2 or 3 stay where they are. The folder id is taken from the
        // shelf's copy of the book, or 0 when its id is not on the shelf. A loose book moves to
        // the front; a book in a folder moves to the front of that folder and the folder to the
        // front of the shelf; an absent book is inserted at the front. Past the early returns, the
        // shelf is always renumbered, announced and saved.
        if (book == null) {
            return;
        }

        if (book.getChapterInfo().getChapterType() == 2 || book.getChapterInfo().getChapterType() == 3) {
            return;
        }

        int index = containsBook(book.getBookId());
        book.setFolderId(getBookFolderId(book.getBookId()));
        if (index != -1) {
            int fid1 = book.getFolderId();
            if (fid1 == 0) { // 不在文件夹中
                // remove matches by equals, so the shelf's own entry is dropped and the passed
                // instance takes its place.
                shelfItems.remove(book);
                shelfItems.add(0, book);
            } else {
                int folderIndex = findFolderIndex(fid1);
                if (folderIndex != -1) {
                    BookShelfFolderInfo folderInfo = (BookShelfFolderInfo) shelfItems.get(folderIndex);
                    List<BookInfo> list = folderInfo.getBookInfos();
                    list.remove(book);
                    list.add(0, book);
                    folderInfo.setBookInfos(list);
                    shelfItems.remove(folderInfo);
                    shelfItems.add(0, folderInfo);
                }
            }
        } else {
            shelfItems.add(0, book);
        }

        updatePositions();
        notifyShelfChanged();
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    /**
     * Places book as a loose entry at index and sets its folder id to 0, skipping chapter types 2
     * and 3; if it is already at index nothing happens. Otherwise an existing copy is removed
     * first, which shifts later entries: moving A in [A, B, C] to index 2 gives [B, C] and then
     * [B, C, A]. Saves but sends no notification.
     */
    public void insertBookAt(BookInfo book, int index) {
        if (book.getChapterInfo().getChapterType() == 2 || book.getChapterInfo().getChapterType() == 3) {
            return;
        }
        if (shelfItems.contains(book)) {
            if (shelfItems.get(index).equals(book)) {
                return;
            } else {
                shelfItems.remove(book);
            }
        }
        shelfItems.add(index, book);
        book.setFolderId(0);
        updatePositions();
        bookDatabase.saveBookShelfItems(shelfItems, true);
    }

    /**
     * Appends book as a loose entry, renumbers and saves; lastIndexOf finds the appended entry, so
     * the result is one less than the new shelf size.
     */
    public int appendBook(BookInfo book) {
        book.setFolderId(0);
        shelfItems.add(book);

        updatePositions();
        bookDatabase.saveBookShelfItems(shelfItems, true);
        return shelfItems.lastIndexOf(book);
    }

    /**
     * Flattens the shelf into books in display order, folder contents in their folder order.
     * Returns null, not an empty list, when the shelf is empty, and a partly filled list if an
     * exception occurs. The list is new but holds the shelf's own book objects.
     */
    public List<BookInfo> getAllBooks() {
        List<BookInfo> list = null;
        try {
            if (shelfItems != null && shelfItems.size() > 0) {
                list = new ArrayList<BookInfo>();
                for (int i = 0; i < shelfItems.size(); i++) {
                    BookShelfItemInfo itemInfo = shelfItems.get(i);
                    if (itemInfo instanceof BookInfo) {
                        list.add((BookInfo) itemInfo);
                    } else if (itemInfo instanceof BookShelfFolderInfo) {
                        List<BookInfo> folderBooks = ((BookShelfFolderInfo) itemInfo).getBookInfos();
                        for (int j = 0; j < folderBooks.size(); j++) {
                            list.add(folderBooks.get(j));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Index in shelfItems of the folder entry with this id, or -1 when there is none.
     */
    public int findFolderIndex(int folderId) {
        int id = -1;
        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo item = shelfItems.get(i);
            if (item instanceof BookShelfFolderInfo) {
                BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
                if (folder.getFolderId() == folderId) {
                    return i;
                }
            }
        }
        return id;
    }

    /**
     * Returns 0 when any shelf book, loose or in a folder, has this id, and -1 otherwise; every
     * caller in this class compares it with -1. Loose books with empty ids are skipped. An
     * exception, such as a folder book with a null id, ends the search with -1.
     */
    public int containsBook(String bookId) {
        int id = -1;
        try {
            for (int i = 0; i < shelfItems.size(); i++) {
                BookShelfItemInfo itemInfo = shelfItems.get(i);
                if (itemInfo instanceof BookShelfFolderInfo) {
                    List<BookInfo> folderBooks = ((BookShelfFolderInfo) itemInfo).getBookInfos();
                    for (int j = 0; j < folderBooks.size(); j++) {
                        BookInfo book = folderBooks.get(j);
                        if (book.getBookId().equals(bookId)) {
                            return 0;
                        }
                    }
                } else if (itemInfo instanceof BookInfo) {
                    BookInfo b = (BookInfo) itemInfo;
                    if (b != null && !TextUtils.isEmpty(b.getBookId())) {
                        if (b.getBookId().equals(bookId)) {
                            id = 0;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Folder id stored on the first shelf book with this id, or 0 when none matches, the same
     * value a loose book carries.
     */
    public int getBookFolderId(String bookId) {
        int id = 0;
        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo itemInfo = shelfItems.get(i);
            if (itemInfo instanceof BookShelfFolderInfo) {
                List<BookInfo> folderBooks = ((BookShelfFolderInfo) itemInfo).getBookInfos();
                for (int j = 0; j < folderBooks.size(); j++) {
                    if (folderBooks.get(j).getBookId().equals(bookId)) {
                        return folderBooks.get(j).getFolderId();
                    }
                }
            } else if (itemInfo instanceof BookInfo) {
                BookInfo b = (BookInfo) itemInfo;
                if (TextUtils.equals(b.getBookId(), bookId)) {
                    return b.getFolderId();
                }
            }
        }
        return id;
    }

    /**
     * Posts a bare string event on the default EventBus; subscribers must match this exact string
     * to refresh the shelf view.
     */
    public void notifyShelfChanged() throws NullPointerException {
        org.greenrobot.eventbus.EventBus.getDefault().post("event_main_bookshelfview_refresh");
    }

    /**
     * Numbers every book from 0 in display order, counting folder contents consecutively; folder
     * entries get no number. Example: [A, folder {B, C}, D] gives A 0, B 1, C 2, D 3. loadShelf
     * rebuilds folders from runs of consecutive positions, so a folder's books must stay
     * contiguous in this numbering.
     */
    public void updatePositions() {
        int p = -1;
        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo itemInfo = shelfItems.get(i);
            if (itemInfo instanceof BookInfo) {
                BookInfo b = (BookInfo) itemInfo;
                p++;
                b.setPosition(p);
            } else if (itemInfo instanceof BookShelfFolderInfo) {
                List<BookInfo> folderBooks = ((BookShelfFolderInfo) itemInfo).getBookInfos();
                for (int j = 0; j < folderBooks.size(); j++) {
                    BookInfo b = folderBooks.get(j);
                    p++;
                    b.setPosition(p);
                }
            }
        }
    }

    /**
     * Created on first use inside deleteBooks.
     */
    private PreDeleteBookDao preDeleteDao;

    /**
     * 删除选中的图书
     */
    public void deleteSelected() {
        // Deletes the current selection; with no selection it returns at once, and the selection
        // is not cleared afterward.
        deleteBooks(selectedBooks);
    }
    
    /**
     * 删除图书
     */
    public void deleteBooks(List<BookInfo> books) {
        // Works in three stages: take each book off the shelf (emptied folders lose their entry
        // and record), clean up per-book storage, then delete database rows for all ids in one
        // batch. Books without a path are treated as online: cached files under both storage
        // roots, preference records and update-warning entries go, and a PreDeleteBookModel is
        // stored. Books with a path are closed and removed from the reader's collection. The shelf
        // is then renumbered, saved and announced.
        List<BookInfo> list = new ArrayList<BookInfo>();
        if (books == null || books.size() <= 0) {
            return;
        }

        for (int i = 0; i < books.size(); i++) {
            BookInfo b = books.get(i);
            int fid1 = b.getFolderId();
            if (fid1 == 0) {
                shelfItems.remove(b);
            } else {
                for (int j = 0; j < shelfItems.size(); j++) {
                    BookShelfItemInfo item = shelfItems.get(j);
                    if (item instanceof BookShelfFolderInfo) {
                        BookShelfFolderInfo folder = (BookShelfFolderInfo) item;
                        if (folder.getFolderId() == fid1) {
                            List<BookInfo> folderBooks = folder.getBookInfos();
                            folderBooks.remove(b);
                            if (folderBooks.size() == 0) {
                                shelfItems.remove(folder);
                                deleteFolder(fid1);
                            }
                            break;
                        }
                    }
                }
            }
            list.add(b);
        }

        StringBuilder builder = new StringBuilder();
        List<PreDeleteBookModel> ids1 = new ArrayList<PreDeleteBookModel>();
        if (preDeleteDao == null) {
            preDeleteDao = new PreDeleteBookDao();
        }
        for (BookInfo book : list) {
            try{
                // Any failure while removing the id from the update-warning set is ignored, so it
                // cannot stop the deletion.
                ApplicationData.getUpdateWarnInfo().isUpdateList.remove(book.getBookId());
            }catch (Exception e){

            }
            // 拼接删除的图书ID,进行批量删除,同时完成缓存章节的删除
            builder.append("'");
            // Each id is escaped and quoted for a comma-separated SQL list. Example: ids a and b'c
            // build 'a','b''c' once the trailing comma is cut below.
            builder.append(quoteSqlText(book.getBookId()));
            builder.append("'");
            builder.append(",");
            if (TextUtils.isEmpty(book.getBookPath())) {
                FileUtil.deleteFile(AppPaths.PRIMARY_DIR + AppPaths.BOOK_SUB_DIR + book.getBookId());
                FileUtil.deleteFile(AppPaths.SECONDARY_DIR + AppPaths.BOOK_SUB_DIR + book.getBookId());
                PrefUtil.removeBookRecord(book.getBookId());
                PrefUtil.removeChapterRecord(book.getBookId());
                Map<String, BookInfo> updateBookInfo = ApplicationData.getUpdateWarnInfo().updateBookInfo;
                if (updateBookInfo != null && updateBookInfo.size() > 0) {
                    if (updateBookInfo.containsKey(book.getBookId())) {
                        updateBookInfo.remove(book.getBookId());
                    }
                }
                PrefUtil.removeUpdateRecord(book.getBookId());
                ids1.add(new PreDeleteBookModel(book.getBookId(), book.getBookName()));
            } else {
                closeAndRemoveBook(book);
            }
        }
        preDeleteDao.saveAll(ids1);
        // books was checked non-empty, so the builder always ends in a comma, which this substring
        // removes.
        String ids = builder.substring(0, builder.length() - 1);
        bookDatabase.deleteByBookIds(ids);
        new ChapterDao().deleteBooks(ids);
        new BookMarkDao().deleteByBookIds(ids);

        updatePositions();
        bookDatabase.saveBookShelfItems(shelfItems, true);
        notifyShelfChanged();

        list.clear();
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal; it's
     * becomes it''s. Null stays null.
     */
    private static String quoteSqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Finds the reader's Book for this file, resets the reader model on its path with any
     * exception ignored so removal still runs, then removes it from the collection.
     */
    private void closeAndRemoveBook(BookInfo book) {
        Book b = ApplicationData.instance.getBookCollection().getBookByFile(book.getBookPath());
        try {
            ZLApplication.Instance().resetModel(b.getPath());
        } catch (Exception e){
        }
        ApplicationData.instance.getBookCollection().removeBook(b, false);
    }

    /**
     * 删除一本书
     */
    public void removeBook2(BookInfo book, boolean refreshShelf) {
        // Deletes one book. Books without a path have their downloaded files removed by id; books
        // with a path lose their shelf and bookmark rows by path and are closed and removed from
        // the collection. The book then leaves its folder or the shelf, positions are renumbered
        // and saved, and preference records are cleared last. Unlike deleteBooks, no
        // PreDeleteBookModel is stored and ChapterDao is not called; the selection is untouched.
        String bookPath = book.getBookPath();
        if (TextUtils.isEmpty(bookPath)) {
            ChapterDownloadUtils.deleteBookFiles(book.getBookId());
        } else {
            bookDatabase.deleteByBookPath(bookPath);
            chapterStore.deleteByBookPath(bookPath);
            closeAndRemoveBook(book);
        }

        removeFromFolder(book);

        updatePositions();
        bookDatabase.saveBookShelfItems(shelfItems, true);
        if (refreshShelf) {
            notifyShelfChanged();
        }

        PrefUtil.removeChapterRecord(book.getBookId());
        PrefUtil.removeBookRecord(book.getBookId());
        PrefUtil.removeUpdateRecord(book.getBookId());
    }

    /**
     * Removes book from the folder named by its own folder id, or from the top level when that id
     * is 0. A folder that empties loses its shelf entry and its record.
     */
    private void removeFromFolder(BookInfo book) {
        int folderId = book.getFolderId();
        if (folderId != 0) {
            for (BookShelfItemInfo shelfItem : shelfItems) {
                if (shelfItem instanceof BookShelfFolderInfo) {
                    BookShelfFolderInfo folder = (BookShelfFolderInfo) shelfItem;
                    if (folder.getFolderId() == folderId) {
                        List<BookInfo> books = folder.getBookInfos();
                        books.remove(book);
                        if (books.isEmpty()) {
                            shelfItems.remove(folder);
                            deleteFolder(folderId);
                        }
                        // Returning right after shelfItems changes keeps the enhanced for loop
                        // from advancing over a modified list, which would throw
                        // ConcurrentModificationException.
                        return;
                    }
                }
            }
        } else {
            shelfItems.remove(book);
        }
    }

    /**
     * Builds a new list whose first element is a synthetic entry with id 0 gathering every loose
     * book, followed by the shelf's own folder entries in display order. importBooks searches it
     * by name.
     */
    public List<BookShelfFolderInfo> getFolderList() {
        List<BookShelfFolderInfo> list = new ArrayList<BookShelfFolderInfo>();
        BookShelfFolderInfo folderInfo = new BookShelfFolderInfo();
        folderInfo.setFolderId(0);
        folderInfo.setFolderName("");
        list.add(folderInfo);

        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo item = shelfItems.get(i);
            if (item instanceof BookShelfFolderInfo) {
                BookShelfFolderInfo f = (BookShelfFolderInfo) item;
                list.add(f);
            } else if (item instanceof BookInfo) {
                BookInfo b = (BookInfo) item;
                folderInfo.addToFolderFirst(b);
            }
        }
        return list;
    }

    /**
     * Exact, case-sensitive match against folder records, not shelf entries; name must be
     * non-null.
     */
    public boolean hasFolderNamed(String name) {
        boolean success = false;
        for (int i = 0, size = folders.size(); i < size; i++) {
            FolderInfo folder = folders.get(i);
            if (name.equals(folder.getFolderName())) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Returns the smallest id above 0 that no folder record uses. Counting up from 1, each id
     * found in a working copy is removed from it, and the first id not found is returned.
     * Examples: ids 0, 1, 2 give 3; ids 1, 3 give 2; no records give 1. When a match empties the
     * copy, as with id 1 alone, the next id, 2, is returned directly.
     */
    public int nextFolderId() {
        List<FolderInfo> folderList = new ArrayList<FolderInfo>();
        folderList.addAll(folders);

        int id = 0;
        boolean found = false;
        boolean stop = false;

        while (!stop) {
            id++;
            for (int i = 0; i < folderList.size(); i++) {
                FolderInfo folder = folderList.get(i);
                if (id == folder.getFolderId()) {
                    folderList.remove(i);
                    found = true;
                    break;
                } else {
                    found = false;
                }
            }

            if (found == false) {
                stop = true;
            } else if (folderList.size() == 0) {
                stop = true;
                id++;
            }
        }

        folderList.clear();
        return id;
    }

    /**
     * Uses the same counting scheme as nextFolderId, over names: a candidate built from the
     * counter is compared with folder names, matched records are removed from a working copy, and
     * the first unmatched candidate is returned. Matching is exact text, so the result is the
     * lowest counter whose candidate no folder record already uses.
     */
    public String nextFolderName() {
        List<FolderInfo> folderList = new ArrayList<FolderInfo>();
        for (int i = 0; i < folders.size(); i++) {
            FolderInfo folder = folders.get(i);
            if (folder.getFolderName().startsWith("")) {
                folderList.add(folder);
            }
        }

        String folderName = "";
        int id = 0;
        boolean found = false;
        boolean stop = false;

        while (!stop) {
            id++;
            folderName = "" + id;
            for (int i = 0, size = folderList.size(); i < size; i++) {
                FolderInfo folder = folderList.get(i);
                if (folderName.equals(folder.getFolderName())) {
                    folderList.remove(i);
                    found = true;
                    break;
                } else {
                    found = false;
                }
            }

            if (found == false) {
                stop = true;
            } else if (folderList.size() == 0) {
                id++;
                folderName = "" + id;
                stop = true;
            }
        }
        return folderName;
    }

    /**************************** Manage selected books start *******************************/
    public void selectAll() {
        // Adds every loose book not already selected; books inside folders are never selected
        // here. The list is created only when a loose book exists, so it can stay null.
        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo item = shelfItems.get(i);
            if (item instanceof BookInfo) {
                BookInfo b = (BookInfo) item;
                if (selectedBooks == null) {
                    selectedBooks = new ArrayList<BookInfo>();
                }
                if (!selectedBooks.contains(b)) {
                    selectedBooks.add(b);
                }
            }
        }
        notifyShelfChanged();
    }

    /**
     * Adds book to the selection, or removes it if an equal one is there, creating the list on
     * first use.
     */
    public void toggleSelect(BookInfo book, boolean notifyChanged) {
        if (selectedBooks == null) {
            selectedBooks = new ArrayList<BookInfo>();
        }

        if (selectedBooks.contains(book)) {
            selectedBooks.remove(book);
        } else {
            selectedBooks.add(book);
        }

        for (int i = 0; i < selectedBooks.size(); i++) {
            if (selectedBooks.get(i).getFolderId() == 0) {
                selectedRootCount++;
            }
        }

        for (int i = 0; i < shelfItems.size(); i++) {
            BookShelfItemInfo item = shelfItems.get(i);
            if (item instanceof BookInfo) {
                if (((BookInfo) item).getFolderId() == 0) {
                    shelfRootCount++;
                }
            }
        }

        if (selectedRootCount == shelfRootCount) {
            selectedRootCount = 0;
            shelfRootCount = 0;
        } else {
            selectedRootCount = 0;
            shelfRootCount = 0;
        }

        if (notifyChanged) {
            notifyShelfChanged();
        }
    }

    /**
     * Adds books not already selected, keeping their order; null or empty input returns before any
     * notification.
     */
    public void addSelected(List<BookInfo> books, boolean notifyChanged) {
        if (books == null || books.size() <= 0) {
            return;
        }
        if (selectedBooks == null) {
            selectedBooks = new ArrayList<BookInfo>();
        }
        for (int i = 0; i < books.size(); i++) {
            BookInfo b = books.get(i);
            if (!selectedBooks.contains(b)) {
                selectedBooks.add(b);
            }
        }
        if (notifyChanged) {
            notifyShelfChanged();
        }
    }

    /**
     * Setting the field to null rather than only emptying it means getSelectedBooks returns null
     * afterward, so callers must handle null.
     */
    public void clearSelected(boolean notifyChanged) {
        if (selectedBooks != null) {
            selectedBooks.clear();
            selectedBooks = null;
        }
        if (notifyChanged) {
            notifyShelfChanged();
        }
    }

    /**
     * Keeps only selected books that sit in folders. Matches are gathered first and removed in a
     * second pass, because removing while walking the list by index would skip the element after
     * each removal.
     */
    public void clearUnfiledSelected(boolean notifyChanged) {
        if (selectedBooks != null) {
            List<BookInfo> list = new ArrayList<BookInfo>();
            for (int i = 0; i < selectedBooks.size(); i++) {
                BookInfo b = selectedBooks.get(i);
                if (b.getFolderId() == 0) {
                    list.add(b);
                }
            }

            for (int i = 0; i < list.size(); i++) {
                BookInfo b = list.get(i);
                selectedBooks.remove(b);
            }
        }

        if (notifyChanged) {
            notifyShelfChanged();
        }
    }

    /**
     * Requires an existing selection and a non-null list; with selectedBooks null this throws
     * NullPointerException. No notification is sent.
     */
    public void deselectBooks(List<BookInfo> books) {
        for (int i = 0; i < books.size(); i++) {
            BookInfo b = books.get(i);
            if (selectedBooks.contains(b)) {
                selectedBooks.remove(b);
            }
        }
    }

    /**
     * The live selection list, or null when there is no selection.
     */
    public List<BookInfo> getSelectedBooks() {
        return selectedBooks;
    }

    /**************************** Manage selected books end*******************************/
    public void openBook(final Activity context, final BookInfo bookInfo) {
        // Chooses a reader from how the book is stored. With a path and an existing file, it makes
        // sure the book has a collection index, detecting a charset for .txt files, and opens it
        // in FBReader. A missing file, or a book with no path whose id does not parse as a long,
        // brings a confirm dialog that deletes the book through removeBook2 when the callback gets
        // true. A numeric id opens the online reader at the saved chapter number, id and offset.
        if (context == null) {
            return;
        }
        final String filePath = bookInfo.getBookPath();
        final String author = bookInfo.getBookAuthor();

        if (!TextUtils.isEmpty(filePath)) {
            if (FileUtil.exists(filePath)) {
                long index = bookInfo.getBookIndex();
                String charset = "";
                if (bookInfo.getBookPath().toLowerCase().endsWith(".txt")) {
                    try {
                        charset = readFileEncoding(bookInfo.getBookPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A negative stored index leads to saving the file to the collection; if that also
                // returns a negative value, the record is looked up by file below.
                if (index < 0) {
                    index = ApplicationData.instance.getBookCollection().saveBook("file://" + bookInfo.getBookPath(), bookInfo.getBookName(),
                            charset, "", bookInfo.getBookId(), bookInfo.getFolderId());
                }
                try {
                    if (index < 0) {
                        Book localBook = ApplicationData.instance.getBookCollection().getBookByFile(bookInfo.getBookPath());
                        index = localBook.getId();
                    }
                    Book book = new Book(index, filePath, bookInfo.getBookName(), charset, "", bookInfo.getBookId(),
                            bookInfo.getFolderId());

                    AppUtils.logTadu("当前书籍编码：" + charset);
                    FBReader.openBookActivity(context, book, null);
                } catch (Exception e) {
                    Logger.e("FBReader open book failed, the message is: " + e.getMessage());
                }
            } else {
                // 书籍不存在,提示删除
                AppDialogUtil.showConfirmDialog(context, AppUtils.getStringRes(R.string.dialog_bookshelf_message), AppUtils.getStringRes(R.string.cancel),
                        AppUtils.getStringRes(R.string.dialog_bookshelf_delete), new CallBackInterface() {
                            @Override
                            public Object callBack(Object param) {
                                if (param != null && (boolean) param) {
                                    removeBook2(bookInfo, true);
                                    AppUtils.showToast(AppUtils.getStringRes(R.string.book_history_delete_success), false);
                                }
                                return null;
                            }
                        });
            }
        } else {
            boolean isOnLineBook = true;
            // 打开书
            try {
                // Parsing serves only to classify the id. A null id also fails here and is handled
                // as a non-online book.
                long value = Long.parseLong(bookInfo.getBookId().trim());
            } catch (Exception e) {
                isOnLineBook = false;
            }
            if (isOnLineBook) {
                // 在线书
                if (bookInfo != null) {
                    // Opens unless a serial download is still running: either the serial download
                    // flag is off or its download has finished.
                    if (!bookInfo.getSerialDownloadFlag() || bookInfo.getSerialDownloadFlag() && bookInfo.getDownloadFinishFlag()) {
                        AppDialogUtil.openBookActivity(context, bookInfo.getBookId(), bookInfo.getChapterInfo().getChapterNum(), bookInfo.getChapterInfo().getChapterId(),
                                bookInfo.getChapterInfo().getChapterOffset(), bookInfo.getChapterTotalSize(), false);
                    }
                }
            } else {
                AppDialogUtil.showConfirmDialog(context, AppUtils.getStringRes(R.string.dialog_bookshelf_message), AppUtils.getStringRes(R.string.cancel),
                        AppUtils.getStringRes(R.string.dialog_bookshelf_delete), new CallBackInterface() {
                            @Override
                            public Object callBack(Object param) {
                                if (param != null && (boolean) param) {
                                    removeBook2(bookInfo, true);
                                    AppUtils.showToast(AppUtils.getStringRes(R.string.book_history_delete_success), false);
                                }
                                return null;
                            }
                        });
            }
        }
    }

    /**
     * 读取文件编码
     */
    private boolean isNotUtf16(String charset) {
        // Detects UTF-16 variants by prefix, so names such as UTF-16LE and UTF-16BE both count.
        String pre = "UTF-16";
        return !charset.startsWith(pre);
    }

    /**
     * Feeds the file to juniversalchardet's UniversalDetector in 4096-byte chunks until end of
     * file or until the detector is done, closing the stream even on error. No detection falls
     * back to UTF-8, and any UTF-16 result is replaced by an empty charset string. Example:
     * detected GB18030 is returned as is, UTF-16LE is replaced, and nothing detected gives UTF-8.
     */
    private String readFileEncoding(String mfile) throws IOException {
        String encoding = "UTF-8";
        final byte[] buffer = new byte[4096];
        final FileInputStream stream = new FileInputStream(mfile);
        final org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
        try {
            while (true) {
                int size = stream.read(buffer);
                if (size <= 0 || detector.isDone()) {
                    break;
                }
                detector.handleData(buffer, 0, size);
            }
        } finally {
            stream.close();
        }
        detector.dataEnd();
        String t_encoding = detector.getDetectedCharset();
        detector.reset();
        if (t_encoding == null) {
            AppUtils.logTadu("");
        } else {
            encoding = t_encoding;
        }
        return isNotUtf16(encoding) ? encoding : "";
    }

    /**
     * 移动文件中书籍
     */
    public void moveBookInFolder(BookShelfFolderInfo shelfItem, int fromPosition, int
            toPosition) {
        // Moves one book inside a folder by swapping it step by step toward toPosition, shifting
        // the books between. Example: [A, B, C, D] from 0 to 2 becomes [B, A, C, D], then [B, C,
        // A, D]. The final set writes the same book where the swaps already left it. Out-of-range
        // indexes throw and are swallowed; nothing is renumbered, saved or announced.
        try {
            BookInfo moved = shelfItem.getBookInfos().get(fromPosition);
            if (fromPosition < toPosition) {
                for (int k = fromPosition; k < toPosition; k++) {
                    Collections.swap(shelfItem.getBookInfos(), k, k + 1);
                }
            } else if (fromPosition > toPosition) {
                for (int k = fromPosition; k > toPosition; k--) {
                    Collections.swap(shelfItem.getBookInfos(), k, k - 1);
                }
            }
            shelfItem.getBookInfos().set(toPosition, moved);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 导入书籍
     */
    public void importBooks(final List<BookInfo> books, String folderName) {
        // Puts books into a folder named by the first four characters of folderName, reusing a
        // shelf folder of that name or creating one. All books get the current time as timestamp.
        // The selection is replaced by these books without a notification, then handed to
        // createFolderFromSelection or moveSelectionIntoFolder, which save and notify.
        if (books == null || books.size() <= 0 || folderName == null || books == null) {
            return;
        }

        for (BookInfo info : books) {
            info.setTimeStamp(AppUtils.getNowSeconds());
        }

        if (folderName.length() > 4) {
            folderName = folderName.substring(0, 4);
        }

        List<BookShelfFolderInfo> folderList = getFolderList();
        BookShelfFolderInfo targetFolder = null;
        for (int i = 0; i < folderList.size(); i++) {
            BookShelfFolderInfo folder = folderList.get(i);
            if (folderName.equals(folder.getFolderName())) {
                targetFolder = folder;
                break;
            }
        }
        selectedBooks = null;

        List<BookInfo> currentList = getAllBooks();
        if (currentList == null) {
            currentList = new ArrayList<BookInfo>();
        }

        for (int i = 0; i < books.size(); i++) {
            BookInfo b = books.get(i);
            // For a book already on the shelf, the shelf's own object replaces the incoming one in
            // the caller's list, so the later move acts on the entry the shelf holds; a new book
            // is first added loose at the front so the move finds it there.
            if (currentList.contains(b)) {
                Iterator<BookInfo> it = currentList.iterator();
                while (it.hasNext()) {
                    BookInfo book = it.next();
                    if (book.equals(b)) {
                        books.set(i, book);
                        break;
                    }
                }
            } else {
                shelfItems.add(0, b);
            }
        }

        addSelected(books, false);
        if (targetFolder == null) {
            createFolderFromSelection(folderName);
        } else {
            moveSelectionIntoFolder(targetFolder);
        }

    }

    /**
     * Builds a BookInfo from a file: id from AppUtils.createLocalBookId on the path, name from the
     * file name, path as given. For names ending in .epub (case-sensitive), it scans the zip
     * entries and reads a title through FileObjectReader from the first entry the loop accepts; a
     * non-empty title replaces the file name. Read errors are ignored and leave the file name.
     */
    public static BookInfo createBookInfoFromFile(File file) {
        if (file == null) {
            return null;
        }
        BookInfo info = new BookInfo();
        info.setBookId(AppUtils.createLocalBookId(file.getPath()));
        info.setBookName(file.getName());
        info.setBookPath(file.getPath());

        if (file.getName().endsWith(".epub")) {
            try {
                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
                BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
                String title = null;
                ZipEntry entry = null;
                try {
                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        String entryName = entry.getName();
                        if (entryName.endsWith("")) {
                            title = FileObjectReader.readTitle(bufferedInputStream);
                            break;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        // Closing the buffered stream also closes the zip and file streams beneath
                        // it.
                        bufferedInputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (!TextUtils.isEmpty(title)){
                    info.setBookName(title);
                }
            } catch (FileNotFoundException e) {
            }
        }

        return info;
    }

    /**
     * Returns the first book, loose or in a folder, with this id in display order, or null; an
     * exception such as a shelf book with a null id is printed and yields null.
     */
    private BookInfo findBookById(String bookId) {
        try {
            for (int i = 0; i < shelfItems.size(); i++) {
                BookShelfItemInfo itemInfo = shelfItems.get(i);
                if (itemInfo instanceof BookShelfFolderInfo) {
                    List<BookInfo> folderBooks = ((BookShelfFolderInfo) itemInfo).getBookInfos();
                    for (int j = 0; j < folderBooks.size(); j++) {
                        BookInfo book = folderBooks.get(j);
                        if (book.getBookId().equals(bookId)) {
                            return book;
                        }
                    }
                } else if (itemInfo instanceof BookInfo) {
                    BookInfo b = (BookInfo) itemInfo;
                    if (b.getBookId().equals(bookId)) {
                        return b;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
