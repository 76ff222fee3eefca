// Stand-in for the FBReader engine's Book: a local book's id and path; no text is ever read, so progress stays at zero.
package org.geometerplus.fbreader.book;

import java.io.Serializable;

public class Book implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String path;

    /**
     * Keeps the id and path, which callers read back; the other values are accepted as callers
     * pass them and are not read by anyone.
     */
    public Book(long id, String path, String title, String encoding, String extra, String bookId, int folderId) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Progress getProgress() {
        return new Progress(0f);
    }

    /**
     * How far the book has been read, as a fraction from 0 to 1.
     */
    public static final class Progress {
        private final float fraction;

        Progress(float fraction) {
            this.fraction = fraction;
        }

        public float toFloat() {
            return fraction;
        }
    }
}
