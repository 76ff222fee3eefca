// Stand-in for the FBReader engine's FBReaderIntents: carries a book in an Intent.
package org.geometerplus.android.fbreader.api;

import android.content.Intent;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.book.BookCollection;

public final class FBReaderIntents {
    private static final String BOOK_KEY = "fbreader.book";

    private FBReaderIntents() {
    }

    public static void putBookExtra(Intent intent, Book book) {
        intent.putExtra(BOOK_KEY, book);
    }

    /**
     * The book in the intent, as the collection holds it when it does, else as carried; null when
     * the intent carries none.
     */
    public static Book getBookExtra(Intent intent, BookCollection collection) {
        Book book = intent != null ? (Book) intent.getSerializableExtra(BOOK_KEY) : null;
        if (book != null && collection != null) {
            Book saved = collection.getBookById(book.getId());
            if (saved != null) {
                return saved;
            }
        }
        return book;
    }
}
