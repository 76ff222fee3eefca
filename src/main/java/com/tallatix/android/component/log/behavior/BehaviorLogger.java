/*
 * Collects behavior lines in a shared in-memory buffer and appends them to a per-day, per-device
 * file under the data directory. appendLog adds a line and flushes once 20 lines have gathered or
 * when asked to save now. saveBehavior writes the buffer and can trigger StatisticsReporter's
 * upload, optionally only once today's file reaches 2 KB. Both methods are synchronized because
 * this single instance's buffer and counter are shared.
 */
package com.tallatix.android.component.log.behavior;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.component.statistics.StatisticsReporter;
import com.tallatix.android.font.AppPaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 行为日志：事件先缓存在内存中，攒够条数或要求立即保存时按天写入行为目录下的文件，由 StatisticsReporter 上传。
 */
public enum BehaviorLogger {
    INSTANCE;

    /**
     * Number of buffered lines that forces a write to the file.
     */
    private static final int FLUSH_COUNT = 20;
    /**
     * 2048 bytes, the minimum file size when only large files may trigger an upload.
     */
    private static final long UPLOAD_MIN_SIZE = 2 * 1024;

    private final StringBuilder buffer = new StringBuilder();
    /**
     * Lines buffered since the last successful write.
     */
    private int count;

    /**
     * 行为日志文件所在目录
     */
    public File getBehaviorDir() {
        return new File(ChapterDownloadUtils.getPath(AppPaths.DATA_DIR), "behavior");
    }

    /**
     * 记录一条行为
     *
     * @param saveNow 是否立即写入文件
     */
    public synchronized void appendLog(String name, boolean saveNow) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The user part is empty when the application object is not yet available.
        String user = ApplicationData.instance != null ? ApplicationData.instance.getUserManager().getUserId() : "";
        // Each line has the form "[time] [user id] [name]" followed by a newline.
        buffer.append('[').append(time).append("] [").append(user).append("] [").append(name).append("]\n");
        count++;
        if (saveNow || count >= FLUSH_COUNT) {
            saveBehavior(false, false);
        }
    }

    /**
     * 把缓存的行为写入当天的文件
     *
     * @param onlyLargeFile 上传时是否只在文件足够大时上传
     * @param needUpload    写入后是否上传
     */
    public synchronized void saveBehavior(boolean onlyLargeFile, boolean needUpload) {
        File file = todayFile();
        if (buffer.length() > 0) {
            File dir = file.getParentFile();
            // Writing is skipped when the directory neither exists nor can be created, and the
            // lines stay buffered.
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                FileWriter writer = null;
                try {
                    // Append mode lets every flush on the same day add to one file.
                    writer = new FileWriter(file, true);
                    writer.write(buffer.toString());
                    // The buffer and count are cleared only after a successful write, so on an
                    // IOException the lines are kept for the next attempt.
                    buffer.setLength(0);
                    count = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // If onlyLargeFile is false, any requested upload happens. If it is true, a file of 1500
        // bytes (or a missing file, length 0) does not upload, while 2048 bytes does.
        if (needUpload && (!onlyLargeFile || file.length() >= UPLOAD_MIN_SIZE)) {
            StatisticsReporter.getInstance().upload();
        }
    }

    private File todayFile() {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The file is named by day plus "_" plus the hardware ID, so a new day starts a new file.
        return new File(getBehaviorDir(), day + "_" + AppUtils.getHardwareId());
    }
}
