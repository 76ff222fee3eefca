/*
 * Sends download requests to DownloadFileServer in two ways. post and the one-argument addTask
 * start the service with a Bundle, picking the confirm type or the direct type. The callback
 * addTask and removeCallback go through a bound IDownloadService instead. runWithService queues
 * each action while the service is unbound and binds only once, and the connection runs the queue
 * in order when it connects. The service, binding and pending fields are guarded by the instance
 * lock, while queued actions run outside it.
 */
package com.tallatix.android.common.event;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.tallatix.android.common.aidl.DownloadCallback;
import com.tallatix.android.common.aidl.IDownloadService;
import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.service.DownloadFileServer;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 把文件下载交给下载服务 DownloadFileServer。
 * post 的下载先在通知栏确认；addTask 不确认直接下载，带回调时回调接收下载状态和进度。
 */
public class AppEventBus {
    private static final AppEventBus INSTANCE = new AppEventBus();

    /**
     * Set by the connection. It is null until bound and again after a disconnect, so the next
     * action binds once more.
     */
    private IDownloadService service;
    /**
     * True from the bind call until the service connects or disconnects, so only one bind is under
     * way at a time.
     */
    private boolean binding;
    /**
     * Actions waiting for the connection, run in the order they were added.
     */
    private final List<Runnable> pending = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<Runnable> actions;
            synchronized (AppEventBus.this) {
                service = IDownloadService.Stub.asInterface(binder);
                binding = false;
                // Copied and cleared under the lock and then run outside it, so the remote calls
                // do not hold the lock.
                actions = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable action : actions) {
                action.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Pending actions stay queued and run only after a later bind connects.
            synchronized (AppEventBus.this) {
                service = null;
                binding = false;
            }
        }
    };

    private AppEventBus() {
    }

    public static AppEventBus getInstance() {
        return INSTANCE;
    }

    /**
     * 下载 DownloadTask 或地址字符串所指的文件，下载前在通知栏确认
     */
    public void post(Object event) {
        String url = null;
        String md5 = null;
        String fileName = null;
        // Any other event type leaves url null and is ignored below.
        if (event instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) event;
            url = task.getUrl();
            md5 = task.getMd5();
            fileName = task.getFileName();
        } else if (event instanceof String) {
            url = (String) event;
        }
        // A missing or empty address starts nothing.
        if (url == null || url.length() == 0) {
            return;
        }
        // The notification title is the app name, not the task's tag.
        Bundle bundle = buildBundle(url, md5, fileName, AppUtils.getStringRes(R.string.app_name));
        bundle.putInt(DownloadFileServer.EXTRA_DOWNLOAD_TYPE, DownloadFileServer.DOWNLOAD_TYPE_DIALOG);
        DownloadFileServer.startDownloadService(ApplicationData.instance, bundle);
    }

    /**
     * 不经确认直接下载
     */
    public void addTask(DownloadTask task) {
        Bundle bundle = buildBundle(task.getUrl(), task.getMd5(), task.getFileName(), task.getTag());
        bundle.putInt(DownloadFileServer.EXTRA_DOWNLOAD_TYPE, DownloadFileServer.DOWNLOAD_TYPE_DIRECT);
        DownloadFileServer.startDownloadService(ApplicationData.instance, bundle);
    }

    /**
     * 经下载服务下载，回调按任务接收状态和进度
     */
    public void addTask(final DownloadTask task, final DownloadCallback callback) {
        final Bundle bundle = buildBundle(task.getUrl(), task.getMd5(), task.getFileName(), task.getTag());
        // Uses the confirm type, like post; EXTRA_HAS_PROGRESS_CALLBACK tells the service whether
        // a callback was given.
        bundle.putInt(DownloadFileServer.EXTRA_DOWNLOAD_TYPE, DownloadFileServer.DOWNLOAD_TYPE_DIALOG);
        bundle.putBoolean(DownloadFileServer.EXTRA_HAS_PROGRESS_CALLBACK, callback != null);
        runWithService(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        // Registered before the download is requested and keyed by the task's url
                        // hash, so status for that task can reach the callback.
                        service.registerCallback(callback, task.getUrlHash());
                    }
                    service.download(bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeCallback(final DownloadCallback callback) {
        // If the service is not bound, this binds it just to unregister.
        runWithService(new Runnable() {
            @Override
            public void run() {
                try {
                    service.unregisterCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private Bundle buildBundle(String url, String md5, String fileName, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(DownloadFileServer.EXTRA_FILE_URL, url);
        bundle.putString(DownloadFileServer.EXTRA_FILE_MD5, md5);
        bundle.putString(DownloadFileServer.EXTRA_FILE_NAME, fileName);
        bundle.putString(DownloadFileServer.EXTRA_NOTIFY_TITLE, title);
        return bundle;
    }

    /**
     * 已连接下载服务时立即执行，否则连接后执行
     */
    private void runWithService(Runnable action) {
        synchronized (this) {
            // For example, two addTask calls before binding queue two actions and bind once, and
            // both run when the service connects.
            if (service == null) {
                pending.add(action);
                if (!binding) {
                    binding = true;
                    DownloadFileServer.bindDownloadService(ApplicationData.instance, connection);
                }
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        action.run();
    }
}
