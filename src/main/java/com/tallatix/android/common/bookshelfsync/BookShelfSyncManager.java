/*
 * Singleton manager for pending bookshelf sync operation records, kept through a lazily created
 * BookShelfOptionDao. buildSyncParams turns modified books into records of one operation type and
 * saves them. It returns those records along with the matching request parameter: a comma-joined
 * id string for deletes, or a SyncBookInfo list for updates. The other methods read the records
 * back, all at once or by type, and remove them, either all together or by the book ids of given
 * records.
 */
package com.tallatix.android.common.bookshelfsync;

import com.tallatix.android.common.database.ormlite.dao.BookShelfOptionDao;
import com.tallatix.android.common.database.ormlite.table.BookShelfOptionModel;
import com.tallatix.android.model.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架同步管理器
 */
public class BookShelfSyncManager {
    /**
     * Created on first use by getDao and reused afterwards.
     */
    private BookShelfOptionDao dao;

    private BookShelfSyncManager() {
    }

    public static BookShelfSyncManager getInstance() {
        // The holder class loads on the first call, so class initialization creates the instance
        // lazily and once.
        return SingletonHolder.INSTANCE;
    }

    private BookShelfOptionDao getDao() {
        if (dao == null) {
            dao = new BookShelfOptionDao();
        }
        return dao;
    }

    /**
     * 获取所有同步操作
     *
     * @return 全部操作记录
     */
    public List<BookShelfOptionModel> getAllOptions() {
        return getDao().queryAll();
    }

    /**
     * 清除同步操作记录
     */
    public void clearOptions() {
        getDao().deleteAll();
    }

    /**
     * 得到同步操作记录
     *
     * @param type 同步模式
     * @return 指定操作类型的记录列表{@link BookShelfSyncConstants#OPTION_TYPE_UPDATE}或{@link BookShelfSyncConstants#OPTION_TYPE_DELETE}
     */
    public List<BookShelfOptionModel> getOptionsByType(@SyncMode int type) {
        return getDao().queryByType(type);
    }

    /**
     * 解析书籍列表，根据类型转换成相应的参数
     * <p>updateParams {@link SyncBookInfo}</p>
     * <p>batchDelParams {@link String}以逗号分隔的书籍id</p>
     *
     * @param modified 被修改的书籍列表
     * @return 键值对：{@link BookShelfSyncConstants#KEY_BATCH_DEL_PARAMS} {@link BookShelfSyncConstants#KEY_BATCH_UPDATE_PARAMS} {@link BookShelfSyncConstants#KEY_OPTIONS}
     */
    public Map<String, Object> buildSyncParams(@SyncMode int type, List<BookInfo> modified) {
        // Null or empty input returns null and saves no records.
        if (modified == null || modified.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        List<BookShelfOptionModel> newOptions = new ArrayList<>();
        if (type == BookShelfSyncConstants.OPTION_TYPE_DELETE) {
            StringBuilder batchDelParams = new StringBuilder();
            for (BookInfo book : modified) {
                BookShelfOptionModel option = new BookShelfOptionModel();
                option.setOptionType(type);
                option.setBookId(book.getBookId());
                // Chapter fields stay unset when a book has no chapter info. The chapter number is
                // stored as its string form.
                if (book.getChapterInfo() != null) {
                    option.setChapterId(book.getChapterInfo().getChapterId());
                    option.setChapterNum(String.valueOf(book.getChapterInfo().getChapterNum()));
                }
                newOptions.add(option);
                batchDelParams.append(book.getBookId()).append(",");
            }
            // Removes the trailing comma: books 1 and 2 give "1,2," and then "1,2". The list is
            // non-empty here, so the builder always ends with a comma.
            result.put(BookShelfSyncConstants.KEY_BATCH_DEL_PARAMS, batchDelParams.toString().substring(0, batchDelParams.toString().length() - 1));
        }
        // Each book yields both a stored record and a SyncBookInfo with the same id and chapter
        // fields. With any other type, newOptions stays empty and the map holds only KEY_OPTIONS.
        if (type == BookShelfSyncConstants.OPTION_TYPE_UPDATE) {
            List<SyncBookInfo> updateParams = new ArrayList<>();
            for (BookInfo book : modified) {
                BookShelfOptionModel option = new BookShelfOptionModel();
                option.setOptionType(type);
                option.setBookId(book.getBookId());
                if (book.getChapterInfo() != null) {
                    option.setChapterId(book.getChapterInfo().getChapterId());
                    option.setChapterNum(String.valueOf(book.getChapterInfo().getChapterNum()));
                }
                newOptions.add(option);

                SyncBookInfo syncBookInfo = new SyncBookInfo();
                syncBookInfo.setBookId(book.getBookId());
                if (book.getChapterInfo() != null) {
                    syncBookInfo.setChapterId(book.getChapterInfo().getChapterId());
                    syncBookInfo.setChapterNum(String.valueOf(book.getChapterInfo().getChapterNum()));
                }
                updateParams.add(syncBookInfo);
            }
            result.put(BookShelfSyncConstants.KEY_BATCH_UPDATE_PARAMS, updateParams);
        }
        // 保存记录
        getDao().saveOrUpdateAll(newOptions);
        // The map holds the same record objects that were just saved.
        result.put(BookShelfSyncConstants.KEY_OPTIONS, newOptions);
        return result;
    }

    /**
     * 按给定记录的书籍删除对应的同步操作记录
     *
     * @param newOptions 同步操作记录
     */
    public void saveOptions(List<BookShelfOptionModel> newOptions) {
        // Despite its name, this deletes the stored records matching the book ids of the given
        // records.
        getDao().deleteByBookIds(newOptions);
    }

    private static class SingletonHolder {
        private static final BookShelfSyncManager INSTANCE = new BookShelfSyncManager();
    }
}
