/*
 * Lifecycle callbacks for one DownloadTask: a start, then progress reports, then an ending such as
 * success, error, retry limit, interruption or cancel. onAlreadyLoading stands in for the start
 * when the same address is already loading.
 */
package com.tallatix.android.common.download;

/**
 * 下载任务的状态回调，由 RetrofitLoadHelper 和 ProgressResponseBody 调用
 */
public interface DownloadProgressListener {

    /**
     * 开始请求
     */
    void onStart(DownloadTask task);

    /**
     * 读取进度：已下载字节（含断点之前的部分）、总字节，done 为读取结束
     */
    void onProgress(DownloadTask task, long downloadedBytes, long totalBytes, boolean done);

    /**
     * 下载完成且文件有效
     */
    void onSuccess(DownloadTask task, byte[] bytes);

    void onError(DownloadTask task, Throwable throwable);

    /**
     * 文件校验失败，重试次数已用完
     */
    void onRetryLimitReached(DownloadTask task);

    /**
     * 连接超时或被关闭
     */
    void onInterrupted(DownloadTask task);

    /**
     * 请求已被取消
     */
    void onCancel(DownloadTask task);

    /**
     * 同一地址已在下载中，本次的设置并入正在下载的任务
     */
    void onAlreadyLoading(DownloadTask task);
}
