/*
 * Keeps the local shelf in step before a book opens. saveBook adds a bare record holding only the
 * id when none exists. updateBook asks the server to add the book to the shelf and writes the
 * returned details over the local row.
 */
package com.tallatix.android.common.data;

import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.network.ApiClient;

import java.util.Collections;

/**
 * 打开书籍前把书放到书架并从服务器更新书籍信息。在后台线程调用。
 */
public class BookDataUpdater {
    private final BookShelfDao dao = new BookShelfDao();

    /**
     * 书架上没有这本书时加上
     */
    public void saveBook(String bookId) {
        if (dao.getBookById(bookId) != null) {
            return;
        }
        BookInfo book = new BookInfo();
        book.setBookId(bookId);
        dao.saveBooks(Collections.singletonList(book), false);
    }

    /**
     * 用服务器返回的书籍信息覆盖书架上的记录
     */
    public void updateBook(String bookId) throws Exception {
        BookInfo latest = ApiClient.getInstance().addBookToShelf(bookId);
        // Only status 100 counts as success; a null result or any other status leaves the local
        // record as it is.
        if (latest != null && latest.getResponseInfo() != null && latest.getResponseInfo().getStatus() == 100) {
            // The server result may omit the id, so the requested id is filled in before saving.
            if (latest.getBookId() == null) {
                latest.setBookId(bookId);
            }
            dao.saveBooks(Collections.singletonList(latest), true);
        }
    }
}
