// Stand-in for the FBReader engine's FBReaderApp: holds the open book's model and the view options; renders nothing.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.application.ZLApplication;

public class FBReaderApp extends ZLApplication {
    public final ViewOptions ViewOptions = new ViewOptions();
    public volatile BookModel Model;

    private Book book;

    public synchronized void openBook(Book book) {
        this.book = book;
        Model = book != null ? new BookModel() : null;
    }

    /**
     * Null: with no text read there is no position, so no TOC entry holds it.
     */
    public TOCTree getCurrentTOCElement() {
        return null;
    }

    @Override
    public synchronized void resetModel(String path) {
        if (book != null && book.getPath().equals(path)) {
            book = null;
            Model = null;
        }
    }
}
