/*
 * Buffers ad behavior log lines in memory, appends them to a per-day, per-device file, and hands
 * those files to a background thread that tars, gzips and posts them. A call to
 * saveBehavior(String, ...) formats one bracketed line and flushes through saveBehavior(boolean,
 * boolean) when forced, when 20 lines are buffered, or when today's file has passed 2048 bytes; a
 * day change flushes first. Each flush writes the buffer, resets the counters, then calls
 * uploadFile, which moves matching files into a "compress" subdirectory and starts a
 * CompressUploadTask. The shared mCompressUploadTask field allows one task at a time, unless that
 * task is older than five minutes. The upload itself runs on the main looper, and its callback
 * chains further uploads of leftover archives.
 */
package com.tallatix.android.component.ad.sdk.behavior;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.common.util.PrefUtil;
import com.tallatix.android.common.util.NetworkUtil;
import com.tallatix.android.component.ad.sdk.config.TDAdvertConfig;
import com.tallatix.android.component.ad.sdk.utils.TDDeviceInfoUtil;
import com.tallatix.android.component.log.behavior.StatisticsParams;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.font.AppPaths;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.json.FileUploadBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 广告点击，曝光，上报
 */
public enum TDAdvertBehaviorManager {

    /**
     * Each constant holds its own buffer, counter and task, so every caller must use the same
     * constant for flushing and counting to work together.
     */
    INSTANCE,
    TDAdvertBehaviorManager;

    /**
     * Counts lines buffered since the last successful write; it is reset together with
     * behaviorContent.
     */
    private int behaviorNum = 0;
    private final int numberMax = 20;
    private final int UPLOAD_MAX = 2 * 1024;
    private StringBuilder behaviorContent = new StringBuilder();

    /**
     * 1000 * 60 * 5 = 300000 ms, the age after which a running task no longer blocks a new one.
     */
    private final long UPLOAD_TASK_TIME = 1000 * 60 * 5; // 5分钟超时
    private String today = "";
    /**
     * Written from the worker thread, from the main-thread upload callback and from uploadFile
     * under the lock, so it is volatile.
     */
    private volatile CompressUploadTask mCompressUploadTask = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 保存行为
     */
    public synchronized void saveBehavior(String type, boolean isNotify, StatisticsParams statisticsParams) {
        try {
            if (ApplicationData.instance.getUserManager().getUserInfo() != null) {
                String userName = ApplicationData.instance.getUserManager().getUserInfo().getUsername();
                if (TextUtils.isEmpty(userName)) {
                    userName = "";
                }
                today = AppUtils.getTodayDateCompact();
                // The flush runs before currentDay is updated, so lines buffered on the previous
                // day land in that day's file.
                if (!today.equals(ApplicationData.currentDay)) { // 如果跨天
                    saveBehavior(true, false);
                    ApplicationData.currentDay = today;
                }

                // The count is raised before the line is built, so a failure while building still
                // counts toward the limit of 20.
                addBeHaviorNum();
                String visitor = "xiangcun";
                try {
                    // URLEncoder turns '[' , ']' and spaces into escapes or '+', so a user name
                    // cannot break the bracketed field layout.
                    userName = URLEncoder.encode(userName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Each entry is "[lv:3]" followed by 13 space-separated bracketed fields, the last
                // five always empty, and it ends with a newline, so the file holds one entry per
                // line.
                StringBuilder sb = new StringBuilder();
                sb.append("[lv:3]");
                sb.append(" [").append(AppUtils.getNowSeconds()).append("]");
                sb.append(" [").append(visitor).append("]");
                sb.append(" [").append(userName).append("]"); //用户账号
                sb.append(" [").append(type).append("]"); //事件类型
                sb.append(" [").append((statisticsParams == null) ? "" : statisticsParams.getActionType()).append("]");
                sb.append(" [").append((statisticsParams == null) ? "" : statisticsParams.getAdSource()).append("]");
                sb.append(" [").append(NetworkUtil.getNetworkType()).append("]"); //网络类型
                sb.append(" [").append(TDDeviceInfoUtil.getScreenWidth()).append("*").append(TDDeviceInfoUtil.getScreenHeight()).append("]"); //屏幕尺寸
                sb.append(" [").append("").append("]");
                sb.append(" [").append("").append("]");
                sb.append(" [").append("").append("]");
                sb.append(" [").append("").append("]");
                sb.append(" [").append("").append("]");
                sb.append("\n");

                Logger.info("tadu-behavior-advert", sb.toString());
                behaviorContent.append(sb);

                if (isNotify) {
                    saveBehavior(true, false);
                } else if (behaviorNum >= numberMax || getTodayBehaviorSize() > UPLOAD_MAX) {
                    saveBehavior(true, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存行为
     */
    public synchronized void saveBehavior(String type, boolean isNotify) {
        saveBehavior(type, isNotify, null);
    }

    /**
     * 行为日志条数累加
     */
    private void addBeHaviorNum() {
        behaviorNum += 1;
    }

    /**
     * The calls in this enum pass isWifi true, so nothing is uploaded until the file reaches 2048
     * bytes; for example, a 1500-byte file returns here, while a 2100-byte file goes on.
     */
    private void uploadFile(File behaviorFile, boolean isWifi, boolean needUpload) {
        if (behaviorFile.length() < UPLOAD_MAX && isWifi) {
            return;
        }

        if (!AppUtils.getNetworkInfo().isConnectToNetwork()) {
            return;
        }

        // needUpload limits uploads to once per day, comparing the date stored by a successful
        // callback.
        if (needUpload) {
            String lastUploadDate = PrefUtil.getString("tdlastUploadLogDate");
            if (!TextUtils.isEmpty(lastUploadDate) && lastUploadDate.equals(AppUtils.getNowDate())) {
                return;
            }
        }

        if (null != mCompressUploadTask) {
            // A stale task reference is dropped and replaced. Its thread is not stopped, only
            // forgotten.
            if (mCompressUploadTask.isTimeOut()) { // 异常超时
                mCompressUploadTask = null;
            } else {
                return;
            }
        }

        File advertBehaviorFile = behaviorFile.getParentFile();
        if (!advertBehaviorFile.exists()) {
            return;
        }

        File compressDir = new File(advertBehaviorFile, "compress");
        if (!compressDir.exists()) {
            if (!compressDir.mkdir())
                return;
        }
        ArrayList<File> logFiles = new ArrayList<>();

        String hardId = AppUtils.getHardwareId();
        File[] files = advertBehaviorFile.listFiles();
        if (files == null) {
            return;
        }
        // Files left in compress by an earlier failed tar or gzip are collected again, so no log
        // is lost after a failed run.
        File[] pendingFiles = compressDir.listFiles();
        if (pendingFiles != null) {
            for (File pf : pendingFiles) {
                if (pf.getName().endsWith(hardId)) {
                    logFiles.add(pf);
                }
            }
        }
        for (File ff : files) {
            String name = ff.getName();
            if (name.endsWith(hardId)) {
                File newFile = new File(compressDir, name);
                // The result of the rename is ignored. The existence check and the contains test
                // keep only files that really moved and add no duplicate when a pending file
                // already has that name.
                ff.renameTo(newFile);
                if (newFile.exists() && !logFiles.contains(newFile)) {
                    logFiles.add(newFile);
                }
            }

        }
        mCompressUploadTask = new CompressUploadTask(logFiles, compressDir);
        mCompressUploadTask.start();
    }

    /**
     * 程序退出之前保存行为
     */
    public synchronized void saveBehaviorBeforeExit() {
        String content = behaviorContent.toString();
        if (content.length() == 0) {
            return;
        }

        // If the path exists as a plain file, it is deleted and replaced by a directory. The same
        // step runs before every write.
        File usageFile = new File(ChapterDownloadUtils.getPath(AppPaths.DATA_DIR) + "advert_behavior");
        if (usageFile.exists()) {
            if (usageFile.isFile()) {
                usageFile.delete();
                usageFile.mkdirs();
            }
        } else {
            usageFile.mkdirs();
        }
        String hardId = AppUtils.getHardwareId();
        String behaviorFileName = ApplicationData.currentDay + "_" + hardId;

        File behaviorFile = new File(usageFile, behaviorFileName);
        FileOutputStream fos = null;
        try {
            // The file is opened in append mode, so several flushes on one day accumulate in one
            // file. On failure, the method returns before the buffer is cleared, so the lines are
            // kept.
            fos = new FileOutputStream(behaviorFile, true);
            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
            return;
        }
        behaviorNum = 0;
        behaviorContent.setLength(0);
    }

    // 获得当前日期操作的文件大小
    private long getTodayBehaviorSize() {
        // Returns 0 when today's file does not exist yet or when any step throws. As a side
        // effect, it creates the directory.
        File behaviorFile;
        long size = 0;
        try {
            File usageFile = new File(ChapterDownloadUtils.getPath(AppPaths.DATA_DIR) + "advert_behavior");
            if (usageFile.exists()) {
                if (usageFile.isFile()) {
                    usageFile.delete();
                    usageFile.mkdirs();
                }
            } else {
                usageFile.mkdirs();
            }
            String hardId = AppUtils.getHardwareId();
            String behaviorFileName = ApplicationData.currentDay + "_" + hardId;
            behaviorFile = new File(usageFile, behaviorFileName);
            size = behaviorFile.length();
        } catch (Exception e) {
            Logger.error("TD advert get today behavior file size error, the msg is: " + e.getMessage());
        }
        return size;
    }

    /**
     * 保存行为日志
     */
    public void saveBehavior(boolean isWifi, boolean needUpload) {
        // This uses the same monitor as the synchronized methods, so the reentrant call from
        // saveBehavior(String, ...) does not block.
        synchronized (this) {
            String content = behaviorContent.toString();

            File usageFile = new File(ChapterDownloadUtils.getPath(AppPaths.DATA_DIR) + "advert_behavior");
            if (usageFile.exists()) {
                if (usageFile.isFile()) {
                    usageFile.delete();
                    usageFile.mkdirs();
                }
            } else {
                usageFile.mkdirs();
            }
            String hardId = AppUtils.getHardwareId();
            String behaviorFileName = ApplicationData.currentDay + "_" + hardId;

            File behaviorFile = new File(usageFile, behaviorFileName);
            FileOutputStream fos = null;
            try {
                // With an empty buffer, nothing is written, but the counters are still reset and
                // uploadFile still runs, so waiting files can be sent.
                if (!TextUtils.isEmpty(content)) {
                    fos = new FileOutputStream(behaviorFile, true);
                    fos.write(content.getBytes());
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                    }
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                    }
                }
                return;
            }
            behaviorNum = 0;
            behaviorContent.setLength(0);
            // The upload is reached only after a successful write, so a write error leaves both
            // the buffer and the files untouched for the next flush.
            uploadFile(behaviorFile, isWifi, needUpload);
        }
    }

    private class CompressUploadTask extends Thread implements CallBackInterface {

        /**
         * This is set once at construction and not refreshed when the callback chains another
         * upload, so isTimeOut measures from the first archive.
         */
        long createTime = 0;
        List<File> logFiles = null;
        File tarFilePath = null;
        File uploadFile = null;

        public CompressUploadTask(List<File> logFiles, File tarFilePath) {
            createTime = System.currentTimeMillis();
            this.logFiles = logFiles;
            this.tarFilePath = tarFilePath;
        }

        public boolean isTimeOut() {
            return System.currentTimeMillis() - createTime > UPLOAD_TASK_TIME;
        }

        @Override
        public void run() {

            // The archive is named by the current epoch milliseconds, which keeps repeated runs in
            // the same directory from clashing.
            File tarFile = new File(tarFilePath, new Date().getTime() + ".tar");
            boolean result = ChapterDownloadUtils.tarFiles(logFiles, tarFile);

            if (result) {
                File gzFile = ChapterDownloadUtils.gzipFile(tarFile);
                if (gzFile != null) {
                    // The tar file and the source logs are deleted only after gzip succeeds, so
                    // the gz file becomes the only copy of those entries.
                    tarFile.delete();
                    for (File logFile : logFiles) {
                        logFile.delete();
                    }
                    raisePostRequest(gzFile);
                } else {
                    // Clearing the field lets the next flush start a new task. The log files stay
                    // in compress and are collected again.
                    mCompressUploadTask = null;
                }
            } else {
                tarFile.delete();
                mCompressUploadTask = null;
            }
        }

        private void raisePostRequest(File tarFile) {
            this.uploadFile = tarFile;
            FileUploadBean fileUploadBean = new FileUploadBean(TDAdvertConfig.getAdvertUpload());
            fileUploadBean.setFile(tarFile);
            try {
                Logger.info("Td advert start log.");
                // The request is started on the main looper, and its result comes back through
                // callBack on this same task object.
                handler.post(() -> new UserService().fetchUploadResult(CompressUploadTask.this, fileUploadBean, null, null, false, false, false));
            } catch (Exception e) {
            }
        }

        @Override
        public Object callBack(Object result) {
            FileUploadBean fileUploadBean = (FileUploadBean) result;
            if (fileUploadBean != null) {
                if (fileUploadBean.getCode() == 200) {
                    boolean noMoreTar = true;
                    // This date is what the needUpload check in uploadFile compares against.
                    PrefUtil.putString("tdlastUploadLogDate", AppUtils.getNowDate());
                    if (null != uploadFile) {
                        uploadFile.delete();
                    }
                    // A run only produces and sends its own archive. Any .tar.gz files left by
                    // earlier failed uploads are sent here, one per successful callback, until
                    // none remain.
                    File[] tarFiles = tarFilePath.listFiles();

                    if (null != tarFiles) {
                        for (File file : tarFiles) {
                            if (file.getName().endsWith(".tar.gz")) {
                                noMoreTar = false;
                                raisePostRequest(file);
                                // Keeping this task in the field holds the gate closed while the
                                // chained upload is in flight.
                                mCompressUploadTask = CompressUploadTask.this;
                                break;
                            }
                        }
                    }
                    if (noMoreTar) {
                        mCompressUploadTask = null;
                    }
                } else {
                    // On a non-200 code, the archive stays in compress and is sent later by the
                    // chain in a successful callback.
                    mCompressUploadTask = null;
                }

            } else { //失败 结束
                mCompressUploadTask = null;
            }
            return null;
        }
    }


}
