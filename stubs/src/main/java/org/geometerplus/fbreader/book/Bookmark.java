// Stand-in for the FBReader engine's Bookmark: a bookmark of one book, known by that book's id.
package org.geometerplus.fbreader.book;

public class Bookmark {
    public final long BookId;

    public Bookmark(long bookId) {
        this.BookId = bookId;
    }

    /**
     * Records nothing: no caller reads an access time back.
     */
    public void markAsAccessed() {
    }
}
