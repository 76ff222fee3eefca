/*
 * Keeps the local bookshelf and the stored sync-operation records in step with a cloud book list.
 * syncAll first saves pending update records (type 1), then pending delete records (type 2),
 * through the sync manager. It then pulls the cloud list and merges it into the local shelf by
 * book id. addBook and deleteBooks build the same kinds of records for single edits and pass them
 * to the same send methods. Both managers are fetched lazily on first use and cached in the
 * singleton, so every caller shares them.
 */
package com.tallatix.android.view.homepage.sync;

import android.text.TextUtils;

import com.tallatix.android.common.bookshelfsync.BookShelfSyncHelper;
import com.tallatix.android.common.bookshelfsync.BookShelfSyncManager;
import com.tallatix.android.common.bookshelfsync.SyncBookInfo;
import com.tallatix.android.common.database.ormlite.table.BookShelfOptionModel;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.BookInfo;
import com.tallatix.android.model.ChapterInfo;
import com.tallatix.android.model.json.result.CloudBookShelfResult;
import com.tallatix.android.view.bookshelf.manager.BookShelfManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 书架同步工具
 */
public class BookShelfSync {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile BookShelfSync instance = null;

    private BookShelfManager bookShelfManager;

    private BookShelfSyncManager syncManager;

    private BookShelfSync() {
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both passed the first check from each creating an instance.
     */
    public static BookShelfSync getInstance() {
        if (instance == null)
            synchronized (BookShelfSync.class) {
                if (instance == null) {
                    instance = new BookShelfSync();
                }
            }
        return instance;
    }

    public BookShelfManager getBookShelfManager() {
        if (bookShelfManager == null) {
            bookShelfManager = BookShelfManager.getInstance();
        }
        return bookShelfManager;
    }

    public BookShelfSyncManager getSyncManager() {
        if (syncManager == null) {
            syncManager = BookShelfSyncManager.getInstance();
        }
        return syncManager;
    }

    /**
     * 全部同步
     */
    public void syncAll() {
        // The order is update records, then delete records, then the cloud pull and merge.
        uploadUpdateOptions();
        uploadDeleteOptions();
        syncFromCloud();
    }

    /**
     * 从云端获取数据
     */
    public void syncFromCloud() {
        if (BookShelfSyncHelper.isNetworkConnected()) {
            if (BookShelfSyncHelper.isSyncNeeded()) {
                // Written before the merge runs, so the stored time marks when the attempt
                // started, not when it finished.
                AppPrefs.INSTANCE.put("lastest_sync_bookshelf_time", System.currentTimeMillis());
                // testing code
                BookShelfSyncHelper.showToast("执行同步");
                // The cloud list here comes from buildSampleCloudBooks, a fixed three-entry list,
                // not from a network response.
                List<CloudBookShelfResult> books = buildSampleCloudBooks();
                List<BookInfo> cloudBooks = toBookInfoList(books);
                // toBookInfoList returns null for an empty input, and in that case the merge is
                // skipped.
                if (cloudBooks != null) {
                    mergeWithLocal(cloudBooks);
                }
            } else {
                // When no sync is needed, the success toast is still shown and nothing is merged.
                BookShelfSyncHelper.showToast("同步成功");
            }
        } else {
            BookShelfSyncHelper.showToast("网络异常，请检查网络");

        }

    }

    /**
     * The second record has chapter id "0" and chapter number 0, the same form addBook gives a
     * book without a chapter id.
     */
    private List<CloudBookShelfResult> buildSampleCloudBooks() {
        List<CloudBookShelfResult> books = new ArrayList<>();
        CloudBookShelfResult result = new CloudBookShelfResult();
        result.setBookId("418243");
        result.setBookName("山里那些事儿");
        result.setChapterId("26537749");
        result.setChapterNum(1);
        result.setBookCoverUrl("http://media.example/2015/07/03/5/6/d/5/56d5e2e6817d463f8977fea8dd15e7a7_190_138.jpg?num=100");
        result.setBookDetailUrl("http://media.example/android/book/418243/?v=6.5.42.12&apiSkin=null");

        CloudBookShelfResult result1 = new CloudBookShelfResult();
        result1.setBookId("422355");
        result1.setBookName("神医小农民");
        result1.setBookCoverUrl("http://media.example/2015/08/21/c/a/b/9/cab98f9a71304d969963e6c6ab565de2_190_138.jpg?num=100");
        result1.setBookDetailUrl("http://media.example/android/book/418243/?v=6.5.42.12&apiSkin=null");
        result1.setChapterId("0");
        result1.setChapterNum(0);

        CloudBookShelfResult result2 = new CloudBookShelfResult();
        result2.setBookId("422858");
        result2.setBookName("攀上漂亮女院长");
        result2.setBookCoverUrl("http://media.example/6/7/3/0/67308a3cf2fc4e61a71b4fd4bcd9bb0f_190_138.jpg?num=100");
        result2.setBookDetailUrl("http://media.example/android/book/418243/?v=6.5.42.12&apiSkin=null");
        result2.setChapterId("26537749");
        result2.setChapterNum(5);
        books.add(result);
        books.add(result1);
        books.add(result2);
        return books;
    }

    /**
     * Maps each cloud record to a BookInfo with a fresh ChapterInfo holding that record's chapter
     * id and number. Returns null rather than an empty list for null or empty input, so callers
     * must null-check.
     */
    public List<BookInfo> toBookInfoList(List<CloudBookShelfResult> cloudBooks) {
        if (cloudBooks != null && !cloudBooks.isEmpty()) {
            List<BookInfo> books = new ArrayList<BookInfo>();
            for (CloudBookShelfResult cloudBook : cloudBooks) {
                BookInfo book = new BookInfo();
                book.setBookId(cloudBook.getBookId());
                book.setBookName(cloudBook.getBookName());
                book.setBookCoverPicUrl(cloudBook.getBookCoverUrl());
                book.setBookCoverPageUrl(cloudBook.getBookDetailUrl());

                ChapterInfo chapter = new ChapterInfo();
                chapter.setChapterId(cloudBook.getChapterId());
                chapter.setChapterNum(cloudBook.getChapterNum());
                book.setChapterInfo(chapter);
                books.add(book);
            }
            return books;
        }
        return null;
    }

    /**
     * 合并
     *
     * @param newCloudBooks 云端书籍列表
     */
    private void mergeWithLocal(List<BookInfo> newCloudBooks) {
        if (newCloudBooks == null || newCloudBooks.isEmpty()) {
            return;
        }
        List<BookInfo> onlyInCloud = new ArrayList<>();
        List<BookInfo> inBoth = new ArrayList<BookInfo>();
        List<BookInfo> newAdd = new ArrayList<BookInfo>();
        // Matches cloud books to local online books by book id. A cloud id found locally goes to
        // inBoth and its entry is removed from the map; an unmatched cloud book goes to newAdd.
        // Whatever the map still holds afterwards is deleted. Example: local {A, B} and cloud {B,
        // C} give inBoth [B] and newAdd [C], with A left over and deleted.
        Map<String, BookInfo> localBookMap = getBookShelfManager().getOnlineBookMap();
        // With no local books, every cloud book is added and no delete pass runs.
        if (localBookMap == null || localBookMap.isEmpty()) {
            // 本地没有书，直接添加云端的书
            getBookShelfManager().addBooks(newCloudBooks);
            return;
        }
        for (BookInfo newCloudBook : newCloudBooks) {
            String bookId = newCloudBook.getBookId();
            if (localBookMap.containsKey(bookId)) {
                inBoth.add(newCloudBook);
                // Removing matched ids from the map returned by getOnlineBookMap leaves it holding
                // only local books that no cloud entry matched.
                localBookMap.remove(bookId);
            } else {
                newAdd.add(newCloudBook);
            }
        }
        if (localBookMap.size() > 0) {
            Set<Entry<String, BookInfo>> entrys = localBookMap.entrySet();
            for (Entry<String, BookInfo> entry : entrys) {
                // onlyInCloud receives the leftover local entries, that is, books absent from the
                // cloud list.
                onlyInCloud.add(entry.getValue());
            }
        }

        // 更新本地，删除云端没有的，添加本地没有的
        if (!inBoth.isEmpty()) {
            // Each list reaches the manager only when it is non-empty. The three lists never share
            // a book id.
            getBookShelfManager().addBooks(inBoth);
        }
        if (!onlyInCloud.isEmpty()) {
            getBookShelfManager().deleteBooks(onlyInCloud);
        }
        if (!newAdd.isEmpty()) {
            getBookShelfManager().addBooks(newAdd);
        }
    }


    /**
     * 上传书籍更新操作
     */
    private void uploadUpdateOptions() {
        // Type 1 records are the ones treated here as updates. If there are none, the method only
        // logs and nothing is sent.
        List<BookShelfOptionModel> options = getSyncManager().getOptionsByType(1);
        if (options == null || options.size() <= 0) {
            Logger.info("syncBookShelf",
                    "method:" + "performSyncUpdateOptions history record is null or " + " history size is zero ");
            return;
        }
        // For type 1 the helper's result is cast to a list of SyncBookInfo, while
        // uploadDeleteOptions casts the type 2 result to a String. The return type therefore
        // depends on the type code.
        List<SyncBookInfo> optionBooks = (List<SyncBookInfo>) BookShelfSyncHelper.convertBookShelfOptions(options, 1);
        String updateBookList = BookShelfSyncHelper.serializeBooks(optionBooks);
        sendUpdateOptions(options, updateBookList);
    }


    /**
     * 更新书籍进度
     *
     * @param book 要更新的书籍
     */
    public void addBook(BookInfo book) {
        // The book and its ChapterInfo must be non-null. A missing chapter id becomes "0" before
        // the records are built.
        if (TextUtils.isEmpty(book.getChapterInfo().getChapterId())) {
            book.getChapterInfo().setChapterId("0");
        }
        List<BookInfo> list = new ArrayList<>(1);
        list.add(book);
        uploadAddOptions(list);
    }

    /**
     * 上传书籍更新操作
     *
     * @param books 书籍更新操作列表
     */
    private void uploadAddOptions(List<BookInfo> books) {
        // With type 1, the map's "key_of_batch_update_params" holds SyncBookInfo entries and
        // "key_of_options" holds the records to save. A null map means nothing is sent.
        Map<String, Object> params = getSyncManager().buildSyncParams(1, books);
        if (params != null) {
            String updateBookList = BookShelfSyncHelper.serializeBooks((List<SyncBookInfo>) params.get("key_of_batch_update_params"));
            sendUpdateOptions((List<BookShelfOptionModel>) params.get("key_of_options"), updateBookList);
        }

    }

    /**
     * 记录日志并交给操作记录管理处理
     *
     * @param optList        用户书架操作列表
     * @param updateBookList 更新的书籍列表
     */
    private void sendUpdateOptions(List<BookShelfOptionModel> optList, String updateBookList) {
        // optList must be non-null because its size is logged. updateBookList is used only in this
        // log line.
        Logger.info("syncBookShelf",
                "method:" + "updateReadProgress optList size:" + optList.size() + " updateBookList:" + updateBookList);
        getSyncManager().saveOptions(optList);
    }


    /**
     * 上传书籍删除操作
     */
    private void uploadDeleteOptions() {
        // Type 2 records are the delete operations. A null or empty result ends the upload after
        // logging.
        List<BookShelfOptionModel> options = (List<BookShelfOptionModel>) getSyncManager().getOptionsByType(2);
        if (options == null || options.size() <= 0) {
            Logger.info("syncBookShelf",
                    "method:" + "performSyncDelOptions history record is null or " + " history size is zero ");
            return;
        }
        String updateBookList = (String) BookShelfSyncHelper.convertBookShelfOptions(options, 2);
        sendDeleteOptions(options, updateBookList.toString());
    }

    /**
     * 批量删除书籍
     *
     * @param books 要删除的书籍列表
     */
    public void deleteBooks(List<BookInfo> books) {
        // Mirrors uploadAddOptions with type 2: "key_of_batch_del_params" is a String of ids and
        // "key_of_options" holds the records to save. A null map skips saving.
        Map<String, Object> params = getSyncManager().buildSyncParams(2, books);
        if (params != null) {
            String updateBooks = (String) params.get("key_of_batch_del_params");
            sendDeleteOptions((List<BookShelfOptionModel>) params.get("key_of_options"), updateBooks);
        }
    }

    /**
     * 记录日志并交给操作记录管理处理
     *
     * @param optList        用户书架操作列表
     * @param batchDelBookIds 删除的书籍ids
     */
    private void sendDeleteOptions(List<BookShelfOptionModel> optList, String batchDelBookIds) {
        Logger.info("syncBookShelf",
                "method:" + "batchDelBooks optList size:" + optList.size() + " batchDelBookIds:" + batchDelBookIds);
        getSyncManager().saveOptions(optList);
    }


}
