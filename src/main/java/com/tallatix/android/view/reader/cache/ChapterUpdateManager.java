/*
 * Checks the server for chapter changes to one book at most once per calendar day and brings the
 * local chapter files and chapter rows in line with the reply. checkChapterUpdate sends the
 * request, then either wipes every downloaded file for the book or hands per-chapter changes to
 * applyChapterChanges, which resets and deletes chapters one by one on the io scheduler. A
 * separate per-chapter click-time table decides, through needsRefresh, whether a chapter counts as
 * stale. recordClickTime clears that table once per day.
 */
package com.tallatix.android.view.reader.cache;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.tallatix.android.common.api.download.service.ChapterUpdateService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.BookShelfDao;
import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.ormlite.dao.ChapterCacheDao;
import com.tallatix.android.common.util.AppPrefs;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.model.ChapterUpdataInfo;
import com.tallatix.android.model.ChapterUpdataModel;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;

import java.util.List;

public class ChapterUpdateManager {

    /**
     * Lazy holder idiom: the single instance is built on first call, and class initialisation
     * makes that thread-safe.
     */
    public static ChapterUpdateManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final ChapterUpdateManager INSTANCE = new ChapterUpdateManager();
    }

    private ChapterUpdateManager() {
    }

    /**
     * pullDate is the time of the last successful pull. When it falls on the same day as now,
     * nothing is requested.
     */
    public void checkChapterUpdate(String bookId, long pullDate) {
        if (DateUtil.isSameDay(pullDate, System.currentTimeMillis())) {
            return;
        }
        ApiClient.getInstance().create(ChapterUpdateService.class).getChapterUpdates(bookId, pullDate).compose(RxSchedulers.applySchedulers()).subscribe(new ApiSubscriber<ChapterUpdataInfo>(ApplicationData.instance) {
            @Override
            protected void onSuccess(ChapterUpdataInfo chapterUpdataInfo) {
                if (chapterUpdataInfo != null && chapterUpdataInfo.getChapterChange() != null) {
                    // The server's new pull date is stored before the changes are applied, so the
                    // next call asks only for changes after this reply.
                    new BookShelfDao().updateChapterTime(bookId, chapterUpdataInfo.getChapterChange().getPullDate());
                    // A full wipe replaces the per-chapter path; both are never applied for one
                    // reply.
                    if (chapterUpdataInfo.getChapterChange().isDeleteAllChapterCache()) {
                        clearCache(bookId);
                    } else {
                        applyChapterChanges(bookId, chapterUpdataInfo.getChapterChange().getChapterChanges());
                    }
                }
                // Runs even when the reply or its change block is null, so the daily click-time
                // reset still happens after any successful request.
                recordClickTime();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
            }
        });
    }

    /**
     * Ids of 0 or below are ignored. For a valid id, the chapter file is deleted first and then
     * its row is reset, so the chapter is fetched again when next read.
     */
    public void updateChapterCache(String bookId, int chapterId) {
        if (chapterId > 0) {
            ChapterDownloadUtils.deleteChapterFile(bookId, chapterId);
            new ChapterDao().resetChapter(bookId, chapterId);
        }
    }

    /**
     * Work is queued on the io scheduler and this returns at once. Each change is reset in the
     * database and then passed, by the id that reset returns, to updateChapterCache. Under RxJava
     * 2 an exception or a null id ends the stream: the error is only printed, and any later
     * changes in the list are not processed.
     */
    public void applyChapterChanges(String bookId, List<ChapterUpdataModel> changes) {
        if (AppUtils.isListEmpty(changes)) {
            return;
        }
        Observable.fromIterable(changes)
                .map(model -> ChapterUpdateManager.lookupChapterId(model))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((Consumer<Integer>) id -> updateChapterCacheFromResult(bookId, id),
                        Throwable::printStackTrace);
    }

    /**
     * Uses the book id and part id carried by the model itself, not the bookId passed to
     * applyChapterChanges.
     */
    private static Integer lookupChapterId(ChapterUpdataModel model) throws Exception {
        return new ChapterDao().resetChapter(model.getBookId(), model.getPartId());
    }

    private void updateChapterCacheFromResult(String bookId, Integer chapterId) throws Exception {
        updateChapterCache(bookId, chapterId);
    }

    /**
     * Deletes all downloaded files of the book on the io scheduler. The emitted value is only the
     * trigger.
     */
    public void clearCache(String bookId) {
        Observable.just(bookId).doOnNext((Consumer<String>) s -> clearDownloads(bookId, s)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private static void clearDownloads(String bookId, String s) throws Exception {
        ChapterDownloadUtils.deleteBookFiles(bookId);
    }

    /**
     * Returns true when the stored click time is 0 or lies more than 15 days back. Example: a time
     * saved 16 days ago gives 16 > 15, so true; one saved 15 days ago gives false.
     */
    public boolean needsRefresh(String bookId, int chapterId) {
        long entryTime = new ChapterCacheDao().getClickTime(bookId, chapterId);
        return DateUtil.getDaysFromNow(entryTime) > 15 || entryTime == 0;
    }

    public void saveChapterTime(String bookId, int chapterId) {
        new ChapterCacheDao().saveClickTime(bookId, chapterId, System.currentTimeMillis());
    }

    /**
     * Keeps at most one day of click records. On the first call of a new calendar day, every
     * record is cleared and the preference is set to now, so needsRefresh then reports chapters as
     * stale until saveChapterTime stamps them again.
     */
    public void recordClickTime() {
        long ct = AppPrefs.INSTANCE.getLong("chapter_click_time");
        if (!DateUtil.isSameDay(ct, System.currentTimeMillis())) {
            new ChapterCacheDao().clearRecords();
            AppPrefs.INSTANCE.put("chapter_click_time", System.currentTimeMillis());
        }
    }
}
