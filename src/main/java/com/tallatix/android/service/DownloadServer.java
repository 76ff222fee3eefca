/*
 * Downloads batches of book chapters on the IntentService worker thread. Each start intent names a
 * temporary chapter-list file and a book id. onStart appends that intent's Wi-Fi-only flag to
 * networkFlags before the intent is queued, so currentIndex can follow the batches in order.
 * onHandleIntent reports chapters already on disk, queues the rest, drains the queue, and then
 * retries the failures once. A connectivity receiver sets waitingForNetwork and wakes the worker
 * through pauseLock, so processQueue blocks while the network does not fit the current batch's
 * policy. Progress and final failures are posted on EventBus as lists of ChapterKey or as single
 * keys.
 */
package com.tallatix.android.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.tallatix.android.common.database.ChapterDao;
import com.tallatix.android.common.database.ormlite.table.CdnBackupModel;
import com.tallatix.android.common.exception.ChapterDownloadException;
import com.tallatix.android.common.exception.DataException;
import com.tallatix.android.common.exception.NetworkException;
import com.tallatix.android.common.exception.StorageException;
import com.tallatix.android.common.download.CallBackInterface;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.RetrofitLoadHelper;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.component.cache.ChapterCacheManager;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.model.json.result.BatchDownloadListResultInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 下载线程
 */
public class DownloadServer extends IntentService {
    // 当前任务网络请求策略索引
    private int currentIndex;
    // 当前暂存的章节请求
    private List<BatchDownloadListResultInfo> chapters;
    // 当前数据请求的数据列表
    private Queue<BatchDownloadListResultInfo> pendingQueue;
    // 当前的网络请求状态 为每一个批量请求记录当前的网络状态请求状态
    private List<Boolean> networkFlags = Collections.synchronizedList(new ArrayList<Boolean>());
    // 记录失败的章节,方便二次重试
    private List<BatchDownloadListResultInfo> failedChapters;
    // 网络暂停传输标志
    private volatile boolean waitingForNetwork;
    // 网络暂停传输的同步信号
    private Object pauseLock = new Object();
    // 当前请求的bookId
    private String bookId;
    // 章节数据库操作类
    private ChapterDao downloadRecords = new ChapterDao();

    public DownloadServer() {
        // Names the IntentService worker thread that runs onHandleIntent.
        super("work thread");
    }

    @Override
    public void onCreate() {
        // The queue and failure list are created once and reused by every intent this instance
        // handles.
        super.onCreate();
        AppUtils.logTadu( "DownloadServer onCreate");
        pendingQueue = new LinkedList<>();
        failedChapters = new ArrayList<>();
        // 注册网络变化的广播
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Must be matched by the unregisterReceiver call in onDestroy.
        registerReceiver(connectivityReceiver, mFilter);
    }

    @Override
    public void onDestroy() {
        AppUtils.logTadu( "DownloadServer onDestroy");
        // 取消广播注册
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /**
     * 网络变化的广播接收器
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it changes the worker's state only through the volatile flag
        // and pauseLock.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateNetworkState();
            }
        }
    };

    /** 
     * The IntentService calls this method from the default worker thread with 
     * the intent that started the service. When this method returns, IntentService 
     * stops the service, as appropriate. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The list is shared across intents, so failures from the previous batch are cleared
        // before this one starts.
        failedChapters.clear();
        String fileTempPath = intent.getStringExtra("tempPath");
        chapters = new ArrayList<>();
        bookId = intent.getStringExtra("bookId");
        // 读取下载队列文件
        List<BatchDownloadListResultInfo> chapterTemp = FileUtil.readDownloadList(fileTempPath);
        if (chapterTemp != null) {
            chapters.addAll(chapterTemp);
        }
        ArrayList<ChapterKey> downloadedList = new ArrayList<>();
        for (BatchDownloadListResultInfo chapter : chapters) {
            if (!ChapterDownloadUtils.isChapterDownloaded(bookId, chapter.getChapterNum())) {
                pendingQueue.offer(chapter);
                continue;
            }

            downloadedList.add(new ChapterKey(bookId, chapter.getChapterNum()));
            // Posts in lists of 101: the check runs after adding, so the 101st chapter triggers
            // the post.
            if (downloadedList.size() > 100) {
                EventBus.getDefault().post(new EventMessage(4115, downloadedList));
                // A new list is made instead of clearing, because the posted one has been handed
                // to subscribers.
                downloadedList = new ArrayList<>();
            }
        }
        if (downloadedList.size() > 0) {
            EventBus.getDefault().post(new EventMessage(4115, downloadedList));
        }
        // 清除章节缓存
        chapters = null;
        waitingForNetwork = false;
        // 判断网络状态
        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            // Without a network the worker blocks in processQueue until the receiver resumes it.
            waitingForNetwork = true;
        } else if (AppUtils.getNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI && networkFlags.get(currentIndex)) {
            // 如果不使用wifi
            waitingForNetwork = true;
        }
        // First pass: failures are collected into failedChapters instead of being reported.
        processQueue(false);
        // 失败的章节列表
        if (failedChapters != null && failedChapters.size() > 0) {
            // 把失败的章节重新塞入队列
            for (BatchDownloadListResultInfo chapter : failedChapters) {
                pendingQueue.offer(chapter);
            }
            // Second pass with isLast true: chapters that fail again are reported and removed from
            // the chapter records.
            processQueue(true);
        }
        // Moves to the flag that onStart appended for the next intent.
        currentIndex++;
        FileUtil.deleteFile(fileTempPath);
    }

    /**
     * 开始批量下载章节
     *
     * @param isLast 是最后一个批量
     */
    private synchronized void processQueue(boolean isLast) {
        // synchronized serialises passes; each chapter is taken only after any network wait, and
        // every success or failure is handled before the next chapter.
        ArrayList<ChapterKey> downloadedList = new ArrayList<>();
        long lastTime = 0;
        long currentTime;
        BatchDownloadListResultInfo chapter;
        while (pendingQueue.size() > 0) {// 下载队列不为空
            chapter = null;
            try {
                synchronized (pauseLock) {
                    // 如果网络不可用或不满足下载条件,则等待网络状态恢复
                    while (waitingForNetwork) {
                        // Waits in a loop until resumeDownloads clears the flag and notifies; an
                        // InterruptedException falls through to the failure handling below.
                        pauseLock.wait();
                    }
                }

                chapter = pendingQueue.poll();// 获取队列头最先放入的数据
                // A chapter saved meanwhile, for example by an earlier pass, is not fetched again
                // but is still reported as completed.
                if (!ChapterDownloadUtils.isChapterDownloaded(bookId, chapter.getChapterNum())) {// 章节未下载
                    // 下载初始的内容文件
                    String chapterUrl = chapter.getChapterUrl();
                    // The returned CdnSource holds the backup hosts that downloadWithFallback uses
                    // up on errors.
                    ChapterCacheManager.CdnSource result = ChapterCacheManager.getInstance().getCdnSource(chapterUrl, null);
                    downloadWithFallback(chapter, result, chapterUrl);
                    // 下载附件文件
                    String resourceUrl = chapter.getResourceUrl();
                    if (!TextUtils.isEmpty(resourceUrl)) {
                        DownloadTask task = new DownloadTask();
                        task.setUrl(resourceUrl);
                        // Any error in the attachment download is handled by its own listener and
                        // does not mark the chapter as failed.
                        task.setCancelled(true);
                        task.setSaveDir(AppPaths.getBookDir() + chapter.getBookId());
                        task.setMd5(chapter.getMd5());
                        task.setProgressListener(new CallBackInterface() {
                            @Override
                            public void onFailure(DownloadTask task, Throwable throwable) {
                                super.onFailure(task, throwable);
                                RetrofitLoadHelper.getInstance().cancelTask(task);
                            }

                            @Override
                            public void onCancel(DownloadTask task) {
                                super.onCancel(task);
                                // A cancel is routed through onFailure, which also asks the helper
                                // to cancel the task.
                                onFailure(task, null);
                            }
                        });
                        RetrofitLoadHelper.getInstance().download(task);
                    }
                }

                // 完成一章
                downloadedList.add(new ChapterKey(chapter.getBookId(), chapter.getChapterNum()));
                currentTime = System.currentTimeMillis();
                // lastTime starts at 0, so the first completed chapter always posts; after that,
                // posts are at least 5 seconds apart unless the queue has just emptied.
                if ((currentTime - lastTime > 5000) || pendingQueue.size() == 0) {
                    EventBus.getDefault().post(new EventMessage(4115, downloadedList));
                    downloadedList = new ArrayList<>();
                    lastTime = currentTime;
                }
                // Skips the failure handling, which is reached only when the try block throws.
                continue;
            } catch (Exception ignored) {
            }
            // 下载失败或等待被中断
            if (!isLast) {
                failedChapters.add(chapter);
            } else {
                // 失败之后，从已下载章节数据库中删除
                EventBus.getDefault().post(new EventMessage(4116, new ChapterKey(chapter.getBookId(), chapter.getChapterNum())));
                downloadRecords.deleteChapter(chapter.getBookId(), chapter.getChapterNum());
            }
        }
    }

    /**
     * 恢复下载
     */
    private void resumeDownloads() {
        // Clears the flag and notifies under the same lock that the worker waits on, so the wakeup
        // is not lost.
        synchronized (pauseLock) {
            waitingForNetwork = false;
            pauseLock.notify();
        }
    }

    /**
     * 暂停下载
     */
    private void pauseDownloads() {
        // Set without the lock: the worker sees it before its next chapter, so the chapter in
        // progress continues.
        waitingForNetwork = true;
    }

    /**
     * Network, data and storage exceptions are rethrown unchanged; any other exception retries
     * with the first backup host, and if there is none or it is null it is wrapped in
     * ChapterDownloadException.
     */
    private void downloadWithFallback(BatchDownloadListResultInfo chapter, ChapterCacheManager.CdnSource result, String url) throws Exception {
        try {
            saveChapterFile(chapter, url);
        } catch (NetworkException e) {
            throw e;
        } catch (DataException e) {
            throw e;
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            if (result.backups != null && result.backups.size() != 0) {
                if (result.backups.get(0) != null) {
                    retryWithCdnBackup(result, chapter, url);
                } else {
                    e.printStackTrace();
                    throw new ChapterDownloadException(e);
                }
            } else {
                e.printStackTrace();
                throw new ChapterDownloadException(e);
            }
        }
    }

    /**
     * If the prefix is 10 characters and the URL is that prefix plus "/b/1.TDZ", the suffix is
     * "/b/1.TDZ" and the retry URL is the backup URL plus that suffix; without a prefix, the URI
     * path is used.
     */
    private void retryWithCdnBackup(ChapterCacheManager.CdnSource result, BatchDownloadListResultInfo chapter, String url) throws Exception {
        CdnBackupModel cdnBackupModel = result.backups.get(0);
        String suffix;
        if (result.prefix != null) {
            suffix = url.substring(result.prefix.length(), url.length());
        } else {
            suffix = Uri.parse(url).getPath();
        }
        String backupUrl = cdnBackupModel.getCdnUrl() + suffix;
        // Removing the backup and adopting its URL as the prefix means each backup is tried once
        // and the next retry strips the right prefix; the recursion ends when the list is empty.
        result.backups.remove(cdnBackupModel);
        result.prefix = cdnBackupModel.getCdnUrl();
        downloadWithFallback(chapter, result, backupUrl);
    }

    /**
     * Book "12", chapter 3 is saved as "12_3.TDZ" in the chapter directory's "12/" folder.
     */
    private void saveChapterFile(BatchDownloadListResultInfo chapter, String chapterUrl) throws Exception {
        // 保存文件的绝对路径,文件名
        ChapterDownloadUtils.downloadFile(chapterUrl, AppPaths.chapterDir + chapter.getBookId() + "/",
                chapter.getBookId() + "_" + chapter.getChapterNum() + ".TDZ");
    }

    /**
     * 章节key
     */
    public static class ChapterKey implements Serializable {
        /**
         * Serializable so the keys can travel in EventBus messages.
         */
        public final String bookId;
        public final int chapterNum;

        public ChapterKey(String bookId, int chapterNum) {
            this.bookId = bookId;
            this.chapterNum = chapterNum;
        }
    }

    /**
     * 网络变化检测
     */
    private void updateNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            // 网络状态可用
            if (info.getType() == ConnectivityManager.TYPE_WIFI || (currentIndex < networkFlags.size() && !networkFlags.get(currentIndex))) {
                if (waitingForNetwork) {
                    resumeDownloads();
                }
            } else {
                // 当前网络类型不满足网络请求策略
                pauseDownloads();
            }
        } else {
            // 网络不可用
            pauseDownloads();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent stops the service instead of being queued.
        if (intent == null) {
            stopSelf();
        } else {
            AppUtils.logTadu( "DownloadServer onStart");
            // The flag defaults to Wi-Fi-only and is appended before super.onStart queues the
            // intent, so the flag order matches the order in which onHandleIntent consumes
            // intents.
            networkFlags.add(intent.getBooleanExtra("isOnlyWifiToDown", true));
            if (!intent.getBooleanExtra("isOnlyWifiToDown", true)) {
                // One intent that allows any network clears every batch's flag, and the network
                // state is re-checked so that a paused worker can resume.
                for (int i = 0; i < networkFlags.size(); i++) {
                    networkFlags.set(i, false);
                }
                updateNetworkState();
            }
            super.onStart(intent, startId);
        }
    }
}
