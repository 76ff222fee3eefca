/*
 * Wraps an OkHttp response body so each read reports progress to the task's listener. It also
 * records the largest content length seen under the task URL in PrefUtil, which DownloadTask later
 * compares with the file on disk.
 */
package com.tallatix.android.common.download;

import com.tallatix.android.common.util.PrefUtil;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * 包装成能监控下载进度的ResponesBody
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private BufferedSource bufferedSource;
    private final DownloadTask task;
    private long resumeOffset = 0;

    public ProgressResponseBody(ResponseBody responseBody, DownloadTask task) {
        this.responseBody = responseBody;
        this.task = task;
        // Bytes already in the target file when the body is created. They are added to every
        // report so a resumed download counts from where the file ended: 4000 bytes on disk plus
        // 1000 read reports 5000.
        resumeOffset = task.getTargetFile().length();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is wrapped only once, so all reads share one counter.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source originSource) {
        return new ForwardingSource(originSource) {
            /**
             * 已记录的总字节长度.
             */
            private long lastLength = PrefUtil.getLong(task.getUrl());
            private long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // 总字节长度
                long totalLength = responseBody.contentLength();

                // The stored total only grows: a smaller or unknown (-1) length leaves the earlier
                // value in place.
                if (totalLength > lastLength) {
                    PrefUtil.put(task.getUrl(), totalLength);
                    lastLength = totalLength;
                }

                // The final read returns -1; it adds nothing but triggers one last report with the
                // finished flag set.
                totalRead += bytesRead != -1 ? bytesRead : 0;
                // Exceptions from the listener are ignored so progress reporting cannot abort the
                // read.
                try {
                    task.getProgressListener().onProgress(
                            task,
                            resumeOffset + totalRead,   // 已下载字节
                            lastLength,                 // 总字节
                            bytesRead == -1);               // 读取结束
                } catch (Exception e) {
                }
                return bytesRead;
            }
        };
    }
}
