// Stand-in for the FBReader engine's BookmarkQuery: one page of a book's bookmarks; next() asks for the following page.
package org.geometerplus.fbreader.book;

public class BookmarkQuery {
    final Book book;
    final int limit;
    final int page;

    public BookmarkQuery(Book book, int limit) {
        this(book, limit, 0);
    }

    private BookmarkQuery(Book book, int limit, int page) {
        this.book = book;
        this.limit = limit;
        this.page = page;
    }

    public BookmarkQuery next() {
        return new BookmarkQuery(book, limit, page + 1);
    }
}
