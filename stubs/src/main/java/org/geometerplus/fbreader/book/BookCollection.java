// Stand-in for the FBReader engine's book collection: books and bookmarks kept in memory, as the project saves, finds and removes them.
package org.geometerplus.fbreader.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookCollection {
    private static final String FILE_SCHEME = "file://";

    private final Map<Long, Book> books = new LinkedHashMap<>();
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private long nextId = 1;

    /**
     * Adds a book and returns its new id, or -1 when a book with that file is already here (the
     * caller then looks it up with getBookByFile). The url may carry a "file://" prefix.
     */
    public synchronized long saveBook(String url, String title, String encoding, String extra, String bookId,
                                      int folderId) {
        String path = url != null && url.startsWith(FILE_SCHEME) ? url.substring(FILE_SCHEME.length()) : url;
        if (path == null || getBookByFile(path) != null) {
            return -1;
        }
        long id = nextId++;
        books.put(id, new Book(id, path, title, encoding, extra, bookId, folderId));
        return id;
    }

    public synchronized Book getBookById(long id) {
        return books.get(id);
    }

    public synchronized Book getBookByFile(String path) {
        for (Book book : books.values()) {
            if (book.getPath().equals(path)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Forgets the book and its bookmarks. The file itself is never touched here.
     */
    public synchronized void removeBook(Book book, boolean deleteFile) {
        if (book == null) {
            return;
        }
        books.remove(book.getId());
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            if (bookmarks.get(i).BookId == book.getId()) {
                bookmarks.remove(i);
            }
        }
    }

    public synchronized List<Bookmark> bookmarks(BookmarkQuery query) {
        if (query.book == null || query.limit <= 0) {
            return Collections.emptyList();
        }
        List<Bookmark> ofBook = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.BookId == query.book.getId()) {
                ofBook.add(bookmark);
            }
        }
        int from = Math.min(query.page * query.limit, ofBook.size());
        int to = Math.min(from + query.limit, ofBook.size());
        return new ArrayList<>(ofBook.subList(from, to));
    }

    public synchronized void saveBookmark(Bookmark bookmark) {
        if (bookmark != null && !bookmarks.contains(bookmark)) {
            bookmarks.add(bookmark);
        }
    }

    public synchronized void deleteBookmark(Bookmark bookmark) {
        bookmarks.remove(bookmark);
    }
}
