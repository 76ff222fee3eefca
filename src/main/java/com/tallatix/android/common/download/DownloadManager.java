/*
 * Offers two download paths. addTask hands an app download to DownloadFileServer with the confirm
 * type, while download fetches a plugin zip through RetrofitLoadHelper with resumable ranges. Each
 * plugin task sits in pluginTasks by plugin id from the start until success, failure, retry limit
 * or cancel. That entry blocks a second start and lets pauseDownload find the task. Every progress
 * change or end state is written into the SpeakerInfo, saved through SpeakerDao and then passed to
 * the caller's callback.
 */
package com.tallatix.android.common.download;

import android.os.Bundle;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.SpeakerInfo;
import com.tallatix.android.service.DownloadFileServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用与听书插件的下载。
 * 应用交给下载服务，在通知栏确认后下载；插件下载到插件目录并解压，进度记在插件表里，每次变化回调一次。
 */
public class DownloadManager {
    /**
     * Every plugin is saved under this one name in the plugin directory and deleted after
     * unzipping.
     */
    private static final String PLUGIN_FILE_NAME = "readPlug.zip";
    private static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * 正在下载的插件，按插件 id
     */
    private final Map<String, DownloadTask> pluginTasks = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * 下载应用，通知栏标题为任务的 tag
     */
    public void addTask(DownloadTask task) {
        Bundle bundle = new Bundle();
        bundle.putString(DownloadFileServer.EXTRA_FILE_URL, task.getUrl());
        bundle.putString(DownloadFileServer.EXTRA_FILE_MD5, task.getMd5());
        bundle.putString(DownloadFileServer.EXTRA_FILE_NAME, task.getFileName());
        bundle.putString(DownloadFileServer.EXTRA_NOTIFY_TITLE, task.getTag());
        bundle.putInt(DownloadFileServer.EXTRA_DOWNLOAD_TYPE, DownloadFileServer.DOWNLOAD_TYPE_DIALOG);
        DownloadFileServer.startDownloadService(ApplicationData.instance, bundle);
    }

    public boolean isDownloading(String id) {
        return pluginTasks.containsKey(id);
    }

    /**
     * 暂停插件下载，已下载的进度保留
     */
    public void pauseDownload(String id) {
        DownloadTask task = pluginTasks.get(id);
        if (task != null) {
            // Pausing only cancels the request. The partial zip is not deleted here, and because
            // the task accepts ranges, a later download asks for the bytes after its current
            // length.
            RetrofitLoadHelper.getInstance().cancelTask(task);
        }
    }

    /**
     * 下载插件包并解压到插件目录，callBack 收到更新后的 SpeakerInfo
     */
    public void download(final SpeakerInfo info, final CallBackInterface callBack) {
        // A second call for an id already in progress is ignored and gets no callback.
        if (isDownloading(info.getID())) {
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setUrl(info.getDownLoadUrl());
        task.setSaveDir(AppPaths.getPluginDir());
        task.setFileName(PLUGIN_FILE_NAME);
        task.setAcceptRanges(true);
        // The full name is needed because the imported model CallBackInterface has the same simple
        // name.
        task.setProgressListener(new com.tallatix.android.common.download.CallBackInterface() {
            @Override
            public void onProgress(DownloadTask task, long downloadedBytes, long totalBytes, boolean done) {
                if (totalBytes <= 0) {
                    return;
                }
                // 100 留给解压完成
                int percent = (int) Math.min(99, downloadedBytes * 100 / totalBytes);
                if (percent != info.getPercent()) {
                    info.setPercent(percent);
                    update(info, true, callBack);
                }
            }

            @Override
            public void onSuccess(DownloadTask task, byte[] bytes) {
                String zipPath = task.getTargetFile().getAbsolutePath();
                // Percent becomes 100 only if unzipping worked and falls back to 0 otherwise; the
                // zip is deleted either way.
                boolean unzipped = FileUtil.unzip(zipPath, AppPaths.getPluginDir());
                FileUtil.deleteFile(zipPath);
                pluginTasks.remove(info.getID());
                info.setPercent(unzipped ? 100 : 0);
                update(info, false, callBack);
            }

            @Override
            public void onFailure(DownloadTask task, Throwable throwable) {
                pluginTasks.remove(info.getID());
                // On failure the percent keeps its last value and only the downloading flag is
                // cleared.
                update(info, false, callBack);
            }

            @Override
            public void onFinish(DownloadTask task) {
                onFailure(task, null);
            }

            @Override
            public void onCancel(DownloadTask task) {
                onFailure(task, null);
            }
        });
        // Put before download is called, so a callback fired straight from download still finds
        // and removes the entry.
        pluginTasks.put(info.getID(), task);
        RetrofitLoadHelper.getInstance().download(task);
    }

    private void update(SpeakerInfo info, boolean downloading, CallBackInterface callBack) {
        // downloading is true only for progress updates. The record is saved to the database on
        // every call, before the callback runs.
        info.setDownload(downloading);
        List<SpeakerInfo> list = new ArrayList<>();
        list.add(info);
        new SpeakerDao().saveSpeakers(list);
        if (callBack != null) {
            callBack.callBack(info);
        }
    }
}
