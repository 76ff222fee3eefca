/*
 * Turns a caught throwable into its full stack trace text, writes it to the error log and, once
 * the application object exists, reports the same text to Umeng analytics. Separately, it appends
 * timestamped lines to a named file in the app's data directory. The two methods share no state,
 * and appendToFile is synchronized on the class, so two of its calls never write at the same time.
 */
package com.tallatix.android.common.log;

import android.util.Log;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.util.ChapterDownloadUtils;
import com.tallatix.android.font.AppPaths;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 记录捕获的异常：输出日志并上报统计；也可把异常信息追加到数据目录下的文件
 */
public class ExceptionLogger {
    private static final String TAG = "ExceptionLogger";

    public static void log(Throwable e) {
        // A null throwable is ignored rather than logged as an empty trace.
        if (e == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString();
        Log.e(TAG, trace);
        // Before ApplicationData.instance is set, the trace only goes to the log and is not
        // reported.
        if (ApplicationData.instance != null) {
            MobclickAgent.reportError(ApplicationData.instance, trace);
        }
    }

    /**
     * 追加一行带时间的文字到数据目录下的文件
     */
    public static synchronized void appendToFile(String fileName, String content) {
        File dir = new File(ChapterDownloadUtils.getPath(AppPaths.DATA_DIR));
        // If the directory is missing and cannot be created, the line is dropped without any
        // error.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // Passing true opens the file in append mode, so each call adds one line at the end
            // instead of replacing the file.
            writer = new FileWriter(new File(dir, fileName), true);
            writer.write(time + " " + content + "\n");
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
