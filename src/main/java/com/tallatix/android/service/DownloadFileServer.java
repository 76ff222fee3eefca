/*
 * Downloads files for clients that either start the service with a Bundle or bind to it through
 * the IDownloadService AIDL interface. Requests that carry a URL are posted to one background
 * HandlerThread as a Message whose what is the download type. Dialog-type requests check the
 * network and then start a notification-backed download on Wi-Fi, or open TransparentActivity on
 * other connected networks. Direct requests go straight to the shared RetrofitLoadHelper. Bound
 * clients register callbacks with an int cookie, and action and progress events reach only
 * callbacks whose cookie equals the task's URL hash. Finished APKs are handed to the package
 * installer, and EventBus messages can also start or resume downloads.
 */
package com.tallatix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ta.utdid2.android.utils.StringUtils;
import com.tallatix.android.common.aidl.DownloadCallback;
import com.tallatix.android.common.aidl.IDownloadService;
import com.tallatix.android.common.download.CallBackInterface;
import com.tallatix.android.common.download.DownloadNotification;
import com.tallatix.android.common.download.DownloadTask;
import com.tallatix.android.common.download.RetrofitLoadHelper;
import com.tallatix.android.common.update.UpdateManager;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.json.EventMessage;
import com.tallatix.android.view.customControls.TransparentActivity;
import com.tallatix.xiangcunread.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;

/**
 * 统一的文件下载服务
 */
public class DownloadFileServer extends Service {

    private static final String TAG = "tadu:DownloadFileServer";

    /**
     * bundle string 文件下载地址
     */
    public static final String EXTRA_FILE_URL = "file_url_extra";
    /**
     * bundle string 文件MD5
     */
    public static final String EXTRA_FILE_MD5 = "file_md5_extra";
    /**
     * bundle string 文件保存名称
     */
    public static final String EXTRA_FILE_NAME = "file_name_extra";
    /**
     * bundle string 通知标题
     */
    public static final String EXTRA_NOTIFY_TITLE = "notify_title_extra";
    /**
     * bundle int 通知ID
     */
    public static final String EXTRA_NOTIFY_ID = "notify_id_extra";
    /**
     * bundle string 下载对话框类型
     */
    public static final String EXTRA_DIALOG_TYPE = "dialog_type_extra";
    /**
     * bundle int 下载方式  下载对话框：{@link #DOWNLOAD_TYPE_DIALOG} 直接下载：{@link #DOWNLOAD_TYPE_DIRECT}
     */
    public static final String EXTRA_DOWNLOAD_TYPE = "download_type_extra";
    /**
     * bundle boolean 是否需要进度回调
     */
    public static final String EXTRA_HAS_PROGRESS_CALLBACK = "has_progress_callback_extra";
    /**
     * bundle boolean 是否绑定服务(ui界面存在)
     */
    public static final String EXTRA_HAS_CONNECTION = "has_connection_extra";
    /**
     * 下载方式：下载确认对话框
     */
    public static final int DOWNLOAD_TYPE_DIALOG = 1;
    /**
     * 下载方式：直接下载(不用确认)
     */
    public static final int DOWNLOAD_TYPE_DIRECT = 2;
    /**
     * Bound clients fill this list through the binder; broadcastAction and broadcastProgress pick
     * entries whose registration cookie matches a task's URL hash.
     */
    final RemoteCallbackList<DownloadCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Set lazily by ensureWorker and read from binder threads as well as the main thread, so the
     * fields are volatile.
     */
    private volatile Looper serviceLooper;
    private volatile DownloadHandler serviceHandler;
    private volatile int counter;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection then receives the
     * IDownloadService binder.
     */
    public static void bindDownloadService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, DownloadFileServer.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bundle arrives in onStartCommand; since EXTRA_HAS_CONNECTION is not set here, the result
     * broadcasts are skipped unless the caller sets it.
     */
    public static void startDownloadService(Context context, Bundle bundle) {
        Intent intent = new Intent(context, DownloadFileServer.class);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public static void unbindDownloadService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * These methods run on binder threads; null callbacks are ignored instead of being passed to
     * RemoteCallbackList.
     */
    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public void registerCallback(DownloadCallback cb, int cookie) throws RemoteException {
            if (cb != null) {
                callbacks.register(cb, cookie);
            }
        }

        @Override
        public void unregisterCallback(DownloadCallback cb) throws RemoteException {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

        @Override
        public void download(Bundle bundle) throws RemoteException {
            // Marks the request as coming from a bound client, so success, failure, cancel and
            // progress events are broadcast to registered callbacks.
            bundle.putBoolean(EXTRA_HAS_CONNECTION, true);
            enqueueDownload(bundle);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // EventBus 进行订阅
        try {
            // A failed EventBus registration is only printed, so the worker thread is still
            // created below.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ensureWorker();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        enqueueDownload(intent.getExtras());
        // START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver
        // this request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Quitting the looper drops messages still queued, so pending requests are discarded;
        // clearing the handler lets ensureWorker build a new thread if a request arrives later.
        serviceLooper.quit();
        serviceHandler = null;
        callbacks.kill();
    }

    private void enqueueDownload(Bundle bundle) {
        // Runs first so that serviceHandler is non-null before the message is obtained from it.
        ensureWorker();
        if (bundle == null) {
            return;
        }
        String fileUrl = bundle.getString(EXTRA_FILE_URL);
        // A missing type defaults to the dialog path, and the type becomes Message.what, so
        // DOWNLOAD_TYPE_DIRECT (2) routes to queueDownload in the handler.
        int downloadType = bundle.getInt(EXTRA_DOWNLOAD_TYPE, DOWNLOAD_TYPE_DIALOG);
        if (!TextUtils.isEmpty(fileUrl)) {
            Message msg = Message.obtain(serviceHandler, downloadType, bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Runs on the DownloadService HandlerThread; messages with a what other than the two download
     * types fall through the switch and are dropped.
     */
    private final class DownloadHandler extends Handler {

        DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_TYPE_DIALOG:
                    // The callback reads msg.obj when it runs, which is safe only because
                    // checkNetworkThen invokes it synchronously, before this message is recycled.
                    checkNetworkThen((Bundle) msg.obj, new NetworkCallback() {
                        @Override
                        public void onNetworkReady() {
                            startFileDownload((Bundle) msg.obj);
                        }
                    });
                    break;
                case DOWNLOAD_TYPE_DIRECT:
                    queueDownload((Bundle) msg.obj);
                    break;
            }
        }
    }

    private void ensureWorker() {
        if (serviceHandler == null) {
            HandlerThread thread = new HandlerThread("DownloadService");
            thread.start();
            serviceLooper = thread.getLooper();
            serviceHandler = new DownloadHandler(serviceLooper);
        }
    }

    /**
     * Every beginBroadcast must be paired with finishBroadcast; a RemoteException from a dead
     * client is ignored so the remaining matching callbacks still receive the action.
     */
    private void broadcastAction(int cookie, int action) {
        final int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // The cookie is stored as an Object, so it is unboxed to int before comparing it
                // with the URL hash.
                if (cookie == (int) callbacks.getBroadcastCookie(i)) {
                    callbacks.getBroadcastItem(i).onAction(action);
                }
            } catch (RemoteException ignore) {
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Same cookie filtering as broadcastAction, but delivers a percentage through onProgress.
     */
    private void broadcastProgress(int cookie, int progress) {
        final int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                if (cookie == (int) callbacks.getBroadcastCookie(i)) {
                    callbacks.getBroadcastItem(i).onProgress(progress);
                }
            } catch (RemoteException ignore) {
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Implemented in startFileDownload and given to the notification; both methods re-check the
     * network before acting.
     */
    public interface DownloadDecisionListener {
        void onStartRequested();
        void onResumeRequested(Bundle bundle);
    }

    private void startTransparentActivity(Bundle bundle) {
        Intent intent = new Intent(getBaseContext(), TransparentActivity.class);
        // NEW_TASK is required because the activity is started from a service rather than an
        // activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        getApplication().startActivity(intent);
    }

    public interface NetworkCallback {
        void onNetworkReady();
    }

    /**
     * Three outcomes: on Wi-Fi the callback runs immediately on the caller's thread; on another
     * connected network the bundle goes to TransparentActivity and the callback is not run; with
     * no connection only a toast is shown.
     */
    private void checkNetworkThen(Bundle bundle, NetworkCallback networkCallback) {
        NetworkInfo info = AppUtils.getNetworkInfo();
        if (info.isConnectToNetwork()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkCallback.onNetworkReady();
            } else {
                startTransparentActivity(bundle);
            }
        } else {
            AppUtils.showToast( "网络连接异常,请检查网络!", true);
        }
    }

    /**
     * The direct path builds a task from URL, MD5 and file name only, with no notification,
     * progress listener or install step.
     */
    private void queueDownload(Bundle extras) {
        String url = extras.getString(EXTRA_FILE_URL);
        String md5 = extras.getString(EXTRA_FILE_MD5);
        String fileName = extras.getString(EXTRA_FILE_NAME);
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setMd5(md5);
        task.setFileName(fileName);
        RetrofitLoadHelper.getInstance().download(task);
    }

    /**
     * The dialog path: builds a task, gets a notification from the shared NotificationCache using
     * the URL's hash, wires start and resume decisions and progress handling, then starts the
     * download.
     */
    private void startFileDownload(Bundle extras) {
        String url = extras.getString(EXTRA_FILE_URL);
        String fileName = extras.getString(EXTRA_FILE_NAME);
        String title = extras.getString(EXTRA_NOTIFY_TITLE);
        String md5 = extras.getString(EXTRA_FILE_MD5);
        final boolean hasProgressCallback = extras.getBoolean(EXTRA_HAS_PROGRESS_CALLBACK, false);
        // Both flags default to false, so plain startService requests neither broadcast results
        // nor report progress unless the bundle sets them.
        final boolean hasConnection = extras.getBoolean(EXTRA_HAS_CONNECTION, false);
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setFileName(fileName);
        task.setMd5(md5);
        task.setCancelled(false);

        DownloadNotification.NotificationCache supplier = DownloadNotification.NotificationCache.getInstance();
        DownloadNotification notification = supplier.getOrCreate(this, task, title, StringUtils.hashCode(url));

        notification.setListener(new DownloadDecisionListener() {
            @Override
            public void onStartRequested() {
                checkNetworkThen(extras, new NetworkCallback() {
                    @Override
                    public void onNetworkReady() {
                        RetrofitLoadHelper.getInstance().download(task);
                    }
                });
            }

            @Override
            public void onResumeRequested(Bundle bundle) {
                checkNetworkThen(bundle, new NetworkCallback() {
                    @Override
                    public void onNetworkReady() {
                        resumeNotification(bundle);
                    }
                });
            }
        });

        // Each override calls super first and then adds toasts, the install step or client
        // broadcasts.
        task.setProgressListener(new CallBackInterface(notification) {
            @Override
            public void onStart(final DownloadTask task) {
                super.onStart(task);
                AppUtils.showResToastShort(R.string.start_download_prompt, false);
            }

            @Override
            public void onResume(DownloadTask task) {
                super.onResume(task);
                AppUtils.showResToastShort(R.string.start_download_prompt, false);
            }

            @Override
            public void onSuccess(DownloadTask task, byte[] bytes) {
                super.onSuccess(task, bytes);
                // installApk returns without action if the file is missing or is not a valid APK.
                installApk(task.getTargetFile().getAbsolutePath());
                if (hasConnection) {
                    // RESET always goes to bound clients; EXIT is added only when progress
                    // callbacks were requested.
                    broadcastAction(task.getUrlHash(), UpdateManager.ACTION_RESET);
                    if (hasProgressCallback) {
                        broadcastAction(task.getUrlHash(), UpdateManager.ACTION_EXIT);
                    }
                    // 没有剩余下载任务时再通知
                    if (!RetrofitLoadHelper.getInstance().hasTasks()) {
                        broadcastAction(task.getUrlHash(), UpdateManager.ACTION_UNREGISTER);
                    }
                }
            }

            @Override
            public void onFailure(DownloadTask task, Throwable throwable) {
                super.onFailure(task, throwable);
                AppUtils.logWithDefaultLevel( TAG, throwable != null ? throwable.getMessage() : null);
                // The failed task is handed back to the helper's queue before the clients are told
                // to reset and, with progress callbacks, to retry.
                RetrofitLoadHelper.getInstance().enqueue(task);
                if (hasConnection) {
                    broadcastAction(task.getUrlHash(), UpdateManager.ACTION_RESET);
                    if (hasProgressCallback) {
                        broadcastAction(task.getUrlHash(), UpdateManager.ACTION_RETRY);
                    }
                }
            }

            @Override
            public void onFinish(DownloadTask task) {
                // With progress callbacks requested and a non-empty MD5, finishing is routed
                // through onFailure with a null throwable instead of the default handling.
                if (hasProgressCallback && !TextUtils.isEmpty(md5)) {
                    onFailure(task, null);
                } else {
                    super.onFinish(task);
                }
            }

            @Override
            public void onCancel(DownloadTask task) {
                super.onCancel(task);
                if (hasConnection) {
                    broadcastAction(task.getUrlHash(), UpdateManager.ACTION_RESET);
                }
            }

            @Override
            public void onProgress(DownloadTask task, long downloadedBytes, long totalBytes, boolean done) {
                super.onProgress(task, downloadedBytes, totalBytes, done);
                if (hasProgressCallback && hasConnection) {
                    // The multiplication is done in long before dividing, so 1023 of 2048 bytes
                    // gives 102300 / 2048 = 49, truncated.
                    final int percent = (int) (downloadedBytes * 100 / totalBytes);
                    broadcastProgress(task.getUrlHash(), percent);
                }
            }
        });
        RetrofitLoadHelper.getInstance().download(task);
    }

    /**
     * An id of 0 means none was supplied, and nothing is sent; otherwise the id is appended to the
     * action, so id 7 gives "action.contrlnotif7".
     */
    public void resumeNotification(Bundle extras) {
        int notificationId = extras.getInt(EXTRA_NOTIFY_ID, 0);
        AppUtils.logWithDefaultLevel(TAG, "下载继续 通知栏ID：" + notificationId);
        if (notificationId != 0) {
            Intent intent = new Intent("action.contrlnotif" + notificationId);
            intent.putExtra("intent_button_id", 1004);
            sendBroadcast(intent);
        }
    }

    public void installApk(String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.exists() || !apkFile.isFile() || !FileUtil.isValidApk(this, apkPath)) {
            return;
        }

        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        // From API 24 the installer reads the APK through a content URI, so the intent grants it
        // URI access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // Android N 及以上授予 URI 读写权限
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.setDataAndType(AppUtils.getFileUri(this, apkFile), "application/vnd.android.package-archive");
        startActivity(i);
    }

    /**
     * Only two event ids are handled: one starts a notification download and the other resumes
     * one; in both cases getObj must be a Bundle, and any other id is ignored.
     */
    @Subscribe
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage.getId() == 28673) {
            AppUtils.logWithDefaultLevel(TAG, "下载开始");
            startFileDownload((Bundle) eventMessage.getObj());
        } else if (eventMessage.getId() == 32769) {
            AppUtils.logWithDefaultLevel(TAG, "下载继续");
            resumeNotification((Bundle) eventMessage.getObj());
        }
    }
}
