/*
 * Packs the behavior log files into a gzipped tar, uploads it, and deletes the logs only after the
 * server answers with code 200. uploadIfDue, uploadIfNewDay and report decide whether to call
 * upload from the time of the last success stored in preferences, and report first flushes cached
 * behavior to file. The uploading flag allows one upload at a time; it is cleared when archiving
 * fails or when the upload callback runs.
 */
package com.tallatix.android.component.statistics;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.DateUtil;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.component.log.behavior.BehaviorLogger;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.model.json.FileUploadBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传行为日志：把行为目录下的日志打包压缩后上传到服务器，成功后删除
 */
public class StatisticsReporter {
    private static final String UPLOAD_PATH = "/ci/log/behavior/upload";
    private static final String KEY_LAST_UPLOAD = "behavior_last_upload_time";
    /**
     * Four hours: 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static final long UPLOAD_INTERVAL = 4 * 60 * 60 * 1000L;

    private static final StatisticsReporter INSTANCE = new StatisticsReporter();

    private volatile boolean uploading;

    private StatisticsReporter() {
    }

    public static StatisticsReporter getInstance() {
        return INSTANCE;
    }

    /**
     * 启动时把上次未写入的行为写入文件
     */
    public void init() {
        BehaviorLogger.INSTANCE.saveBehavior(false, false);
    }

    /**
     * 距上次上传超过四小时才上传
     */
    public void uploadIfDue() {
        // With no stored time, the default 0 makes the gap larger than the interval, so the first
        // check uploads.
        if (System.currentTimeMillis() - PrefUtil.getLong(KEY_LAST_UPLOAD, 0L) > UPLOAD_INTERVAL) {
            upload();
        }
    }

    /**
     * 今天还没上传过才上传
     */
    public void uploadIfNewDay() {
        if (!DateUtil.isSameDay(PrefUtil.getLong(KEY_LAST_UPLOAD, 0L), System.currentTimeMillis())) {
            upload();
        }
    }

    /**
     * 写入缓存的行为，今天还没上传过时上传
     */
    public void report() {
        BehaviorLogger.INSTANCE.saveBehavior(false, false);
        uploadIfNewDay();
    }

    public void upload() {
        if (uploading || !AppUtils.getNetworkInfo().isConnectToNetwork()) {
            return;
        }
        File dir = BehaviorLogger.INSTANCE.getBehaviorDir();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        final List<File> logs = new ArrayList<>();
        for (File file : files) {
            // Archives from an earlier run are skipped so they are not packed again.
            if (file.isFile() && !file.getName().endsWith(".tar") && !file.getName().endsWith(".gz")) {
                logs.add(file);
            }
        }
        if (logs.isEmpty()) {
            return;
        }
        uploading = true;
        // Named by the current time so each run gets its own archive in the log directory.
        File tar = new File(dir, System.currentTimeMillis() + ".tar");
        final File gz = ChapterDownloadUtils.tarFiles(logs, tar) ? ChapterDownloadUtils.gzipFile(tar) : null;
        // The tar is removed whether or not compression worked; only the .gz is uploaded.
        tar.delete();
        if (gz == null) {
            uploading = false;
            return;
        }
        FileUploadBean bean = new FileUploadBean(AppUtils.getHttpAddress() + UPLOAD_PATH);
        bean.setFile(gz);
        new UserService().fetchUploadResult(new CallBackInterface() {
            @Override
            public Object callBack(Object result) {
                if (result instanceof BaseBeen && ((BaseBeen) result).getCode() == 200) {
                    // Only the files captured in logs are deleted, so entries written after the
                    // listing stay for the next upload.
                    for (File log : logs) {
                        log.delete();
                    }
                    PrefUtil.putLong(KEY_LAST_UPLOAD, System.currentTimeMillis());
                }
                // The archive is deleted on failure as well, so a failed upload is retried from
                // the logs.
                gz.delete();
                uploading = false;
                return null;
            }
        }, bean, null, null, false, false, false);
    }
}
