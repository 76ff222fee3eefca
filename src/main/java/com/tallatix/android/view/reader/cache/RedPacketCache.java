/*
 * Fetches red-packet data from the server at most once per interval and keeps the related images
 * on disk. It has two flows: a global random packet with a six-hour gap, and per-book chapter
 * packets with a three-hour gap. Each flow checks a stored request time in CacheTimeDao, writes
 * the new time before the network call, and then caches the returned image URLs. The random
 * packet's image info is kept as JSON in preferences. Per-book image info and chapter lists are
 * kept in database tables.
 */
package com.tallatix.android.view.reader.cache;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.google.gson.Gson;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.RetrofitLoadHelper;
import com.tallatix.android.common.database.ormlite.dao.CacheTimeDao;
import com.tallatix.android.common.database.ormlite.dao.RedPacketsIndexDao;
import com.tallatix.android.common.database.ormlite.dao.RedPaperBitmapDao;
import com.tallatix.android.common.database.ormlite.table.RedPacketsIndexModel;
import com.tallatix.android.common.database.ormlite.table.RedPaperBitmapModel;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.model.json.ChapterRedPaperInfo;
import com.tallatix.android.network.ApiClient;
import com.tallatix.android.network.ApiSubscriber;
import com.tallatix.android.network.RxSchedulers;
import com.tallatix.android.network.api.RedPacketService;

import java.util.List;

public class RedPacketCache {

    /**
     * 120,000 ms is 2 minutes; the chapter flow multiplies it by 90, which gives 10,800,000 ms or
     * 3 hours.
     */
    private static final long CLICK_INTERVAL_MILLIS = 120000L;
    private CacheTimeDao cacheStore = new CacheTimeDao();
    private RedPacketsIndexDao redPacketStore = new RedPacketsIndexDao();

    public interface ChapterRedPaperListener {
        void onChapterList(List<RedPacketsIndexModel> list);
    }

    /**
     * No subscribeOn is used, so the filter and its database read run on the thread that calls
     * this method.
     */
    public void loadRandomRedPacket(Context context) {
        Observable.just(System.currentTimeMillis())
                .filter((Predicate<Long>) currentTime -> {
                    long saveTime = cacheStore.getSaveTimeById(3054, "type_red_packets");
                    // 21,600,000 ms is 6 hours measured from the last stored request time.
                    boolean shouldRequest = currentTime - saveTime >= 21600000L;
                    Logger.debug("是否请求随机红包？-->" + (currentTime - saveTime >= 21600000L));
                    return shouldRequest;
                })
                .doOnNext((Consumer<Long>) currentTime2 -> Logger.debug("请求结束，保存随机红包最后请求时间"))
                .doOnNext((Consumer<Long>) currentTime -> {
                    // The time is stored before the request is made, so a failed request still
                    // waits out the full six hours before the next try.
                    cacheStore.saveTimeById(3054, "type_red_packets");
                })
                .flatMap(requestTime -> ApiClient.getInstance().create(RedPacketService.class)
                    .getRandomRedPacket()
                    .compose(RxSchedulers.applySchedulers()))
                .subscribe(new ApiSubscriber<RedPaperBitmapModel>(context) {
                    @Override
                    protected void onSuccess(RedPaperBitmapModel redPaperBitmapModel) {
                        cacheBitmaps(redPaperBitmapModel);
                    }
                });
    }

    /**
     * When the stored time is still fresh, the listener gets the list saved in the database for
     * this book, synchronously inside the filter, and no request is made. Otherwise the new time
     * is stored and the list comes from the server.
     */
    public void loadChapterRedPacket(Context context, String bookId, ChapterRedPaperListener listener) {
        Observable.just(System.currentTimeMillis())
                .filter((Predicate<Long>) currentTime -> {
                    long saveTime = cacheStore.getSaveTime(bookId, "type_chapter_red_packets");
                    boolean shouldRequest = currentTime - saveTime >= CLICK_INTERVAL_MILLIS * 90;
                    Logger.debug("是否请求章节红包？-->" + (currentTime - saveTime >= CLICK_INTERVAL_MILLIS * 90));
                    if (!shouldRequest) {
                        listener.onChapterList(redPacketStore.queryByBookId(bookId));
                    }
                    return shouldRequest;
                })
                .doOnNext((Consumer<Long>) currentTime -> Logger.debug("请求结束，保存章节红包最后请求时间"))
                .doOnNext((Consumer<Long>) currentTime -> {
                    cacheStore.saveTime(bookId, "type_chapter_red_packets");
                })
                .flatMap(requestTime -> ApiClient.getInstance().create(RedPacketService.class)
                    .getChapterRedPacket(bookId)
                    .compose(RxSchedulers.applySchedulers()))
                .subscribe(new ApiSubscriber<ChapterRedPaperInfo>(context) {
                    @Override
                    protected void onSuccess(ChapterRedPaperInfo chapterRedPaperInfo) {
                        if (chapterRedPaperInfo != null) {
                            // The listener gets the server list before it is written to the
                            // database, so what it receives does not depend on the save.
                            listener.onChapterList(chapterRedPaperInfo.getChapterList());
                            redPacketStore.saveAll(chapterRedPaperInfo.getChapterList(), bookId);
                            if (chapterRedPaperInfo.getChapterImg() != null) {
                                cacheBitmapsForBook(bookId, chapterRedPaperInfo.getChapterImg());
                            }
                        }
                    }
                });
    }

    /**
     * Downloads of both images start on every call. When the JSON saved before equals the new
     * model, it returns early and leaves the saved data as is. Otherwise the files of the old seal
     * and open images are deleted, using one task whose URL is switched to reach each target path,
     * and the new model is saved as JSON.
     */
    private void cacheBitmaps(RedPaperBitmapModel newRedPaper) {
        if (newRedPaper != null) {
            Gson gson = new Gson();
            String savedJson = PrefUtil.getString("red_paper_bitmap");
            DownloadTask sealTask = new DownloadTask();
            sealTask.setUrl(newRedPaper.getSealPic());
            DownloadTask openTask = new DownloadTask();
            openTask.setUrl(newRedPaper.getOpenPic());
            RetrofitLoadHelper.getInstance().download(sealTask);
            RetrofitLoadHelper.getInstance().download(openTask);
            if (!TextUtils.isEmpty(savedJson)) {
                RedPaperBitmapModel savedPaper = gson.fromJson(savedJson, RedPaperBitmapModel.class);
                if (savedPaper.equals(newRedPaper)) {
                    return;
                }
                DownloadTask oldSealTask = new DownloadTask();
                oldSealTask.setUrl(savedPaper.getSealPic());
                oldSealTask.getTargetFile().delete();
                oldSealTask.setUrl(savedPaper.getOpenPic());
                oldSealTask.getTargetFile().delete();
            }
            PrefUtil.putString("red_paper_bitmap", gson.toJson(newRedPaper));
        }
    }

    /**
     * Per-book version of cacheBitmaps, backed by the database. Old image files are deleted only
     * when a saved row exists and differs from the new one. The new model always gets the book id
     * and is saved, even when it equals the stored one.
     */
    private void cacheBitmapsForBook(String bookId, RedPaperBitmapModel newRedPaper) {
        if (!TextUtils.isEmpty(bookId) && newRedPaper != null) {
            RedPaperBitmapDao dao = new RedPaperBitmapDao();
            DownloadTask sealTask = new DownloadTask();
            sealTask.setUrl(newRedPaper.getSealPic());
            DownloadTask openTask = new DownloadTask();
            openTask.setUrl(newRedPaper.getOpenPic());
            RetrofitLoadHelper.getInstance().download(sealTask);
            RetrofitLoadHelper.getInstance().download(openTask);
            RedPaperBitmapModel savedPaper = dao.findByBookId(bookId);
            if (!newRedPaper.equals(savedPaper) && savedPaper != null) {
                DownloadTask oldSealTask = new DownloadTask();
                oldSealTask.setUrl(savedPaper.getSealPic());
                oldSealTask.getTargetFile().delete();
                oldSealTask.setUrl(savedPaper.getOpenPic());
                oldSealTask.getTargetFile().delete();
            }
            newRedPaper.setBookId(bookId);
            dao.save(newRedPaper);
        }
    }
}
