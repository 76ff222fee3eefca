/*
 * Default DownloadProgressListener that mirrors a task's state onto an optional
 * DownloadNotification and does nothing when built without one. Several interface callbacks are
 * routed into the class's own hooks: onError and onInterrupted go to onFailure,
 * onRetryLimitReached goes to onFinish, and onAlreadyLoading goes to onResume. A subclass can
 * therefore override one hook to cover several events.
 */
package com.tallatix.android.common.download;

/**
 * 下载进度监听的默认实现：有通知栏时，把下载状态同步到通知栏。
 * 子类按需覆写，覆写时调用 super 保留通知栏的更新。
 */
public class CallBackInterface implements DownloadProgressListener {
    /**
     * May be null; every method checks for that before using it.
     */
    private final DownloadNotification notification;

    public CallBackInterface() {
        this(null);
    }

    public CallBackInterface(DownloadNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onStart(DownloadTask task) {
        if (notification != null) {
            notification.showDownloadingState();
        }
    }

    /**
     * 同一地址已在下载中，继续那次下载
     */
    public void onResume(DownloadTask task) {
        if (notification != null) {
            notification.showDownloadingState();
        }
    }

    @Override
    public void onProgress(DownloadTask task, long downloadedBytes, long totalBytes, boolean done) {
        // Progress is shown only once the total length is known, that is, greater than zero.
        if (notification != null && totalBytes > 0) {
            notification.updateProgress(downloadedBytes, totalBytes);
        }
    }

    @Override
    public void onSuccess(DownloadTask task, byte[] bytes) {
        if (notification != null) {
            // Success releases the notification rather than showing a final state on it.
            notification.release();
        }
    }

    /**
     * 文件校验多次失败，放弃下载
     */
    public void onFinish(DownloadTask task) {
        if (notification != null) {
            notification.showErrorNotification();
        }
    }

    public void onFailure(DownloadTask task, Throwable throwable) {
        if (notification != null) {
            notification.showErrorNotification();
        }
    }

    @Override
    public void onError(DownloadTask task, Throwable throwable) {
        onFailure(task, throwable);
    }

    @Override
    public void onRetryLimitReached(DownloadTask task) {
        onFinish(task);
    }

    @Override
    public void onInterrupted(DownloadTask task) {
        // An interruption carries no throwable, so onFailure receives null.
        onFailure(task, null);
    }

    /**
     * 取消来自通知栏的暂停，通知栏已换成继续按钮，这里不再改动
     */
    @Override
    public void onCancel(DownloadTask task) {
    }

    @Override
    public void onAlreadyLoading(DownloadTask task) {
        onResume(task);
    }
}
