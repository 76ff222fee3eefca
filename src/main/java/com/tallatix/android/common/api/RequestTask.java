/*
 * A subclass supplies load and onSuccess. start shows the dialog if wanted, submits load to the
 * shared executor, and posts the outcome back through one static main-thread Handler. The volatile
 * cancelled flag is reset by each start and checked on the main thread just before dispatch.
 * onError turns the exception type and server status into a toast, a login dialog or finishing the
 * activity.
 */
package com.tallatix.android.common.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.download.SessionDialogHelper;
import com.tallatix.android.common.exception.ApiException;
import com.tallatix.android.common.exception.OfflineException;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.network.ApiClient;

import java.io.IOException;

/**
 * A server request run off the main thread: load() runs on the app's executor, then onSuccess or
 * onError runs on the main thread. execute() shows the loading dialog while it runs (when asked
 * for and an activity is given); executeQuietly() runs without it.
 */
public abstract class RequestTask<T> {
    /** Status of an ApiException that asks a logged-in user to log in again. */
    private static final int STATUS_LOGIN_AGAIN = -99;
    /**
     * Server status whose ApiException also clears the api client's session before the message
     * shows.
     */
    private static final int STATUS_NO_SESSION = 152;

    /**
     * The handler is bound to the main looper explicitly, so it can be created and posted to from
     * any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final ApiClient api;
    private final String dialogText;
    private final boolean showProgress;
    private final boolean topToast;
    private final boolean finishOnError;
    /**
     * Written by start and cancel on the caller's thread and read in a runnable on the main
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    public RequestTask() {
        // No activity or client means no dialog, no login dialog and no session clearing, and
        // messages appear as centered toasts.
        this(null, null, null, false, false, false);
    }

    public RequestTask(Activity activity) {
        this(activity, null, null, false, false, false);
    }

    public RequestTask(ApiClient api, boolean showProgress, boolean topToast) {
        this(null, api, null, showProgress, topToast, false);
    }

    public RequestTask(Activity activity, ApiClient api, String dialogText, boolean showProgress,
                       boolean topToast, boolean finishOnError) {
        this.activity = activity;
        this.api = api;
        this.dialogText = dialogText;
        this.showProgress = showProgress;
        this.topToast = topToast;
        this.finishOnError = finishOnError;
    }

    /**
     * Runs on an executor thread; a thrown exception is passed to onError instead of onSuccess.
     */
    public abstract T load() throws Exception;

    public abstract void onSuccess(T result);

    /**
     * Tells the user what went wrong. It may be called from load(), so the work is posted to the
     * main thread.
     */
    public void onError(final Exception ex) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (ex instanceof ApiException) {
                    ResponseInfo info = ((ApiException) ex).getResponseInfo();
                    if (info != null && info.getStatus() == STATUS_LOGIN_AGAIN) {
                        if (activity != null && !activity.isFinishing()) {
                            new SessionDialogHelper().showLoginRequiredDialog(activity);
                        }
                    } else {
                        // Any status other than -99 lands here. With status 152 and a client set,
                        // the session is cleared first, then the server message shows.
                        if (info != null && info.getStatus() == STATUS_NO_SESSION && api != null) {
                            // the server no longer knows this session: the next login check gets a new one
                            api.clearSession();
                        }
                        // A missing ResponseInfo gives a null message, which showMessage ignores.
                        showMessage(info != null ? info.getMessage() : null);
                    }
                } else if (ex instanceof OfflineException || ex instanceof IOException) {
                    showMessage("网络异常，请检查网络");
                } else {
                    showMessage("数据加载失败，请稍后重试");
                }
                // Finishing follows every branch, including the login dialog case.
                if (finishOnError && activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    public void execute() {
        start(false);
    }

    public void executeQuietly() {
        start(true);
    }

    public void start(boolean quietly) {
        // Resetting here lets a task that was cancelled be started again, so calling cancel before
        // start has no effect.
        cancelled = false;
        // For example, execute with showProgress true and a live activity gives true, while
        // executeQuietly or no activity gives false. The value is captured so that dismissal
        // matches showing.
        final boolean progress = !quietly && showProgress && activity != null && !activity.isFinishing();
        if (progress) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showLoadingDialog(activity, dialogText, false);
                }
            });
        }
        // Relies on ApplicationData.instance having been set in its onCreate.
        ApplicationData.instance.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = load();
                } catch (Exception e) {
                    error = e;
                }
                final T loaded = result;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the cancel check, so a cancelled task
                        // still closes it.
                        if (progress) {
                            AppUtils.dismissLoadingDialog();
                        }
                        if (cancelled) {
                            return;
                        }
                        if (failure == null) {
                            onSuccess(loaded);
                        } else {
                            onError(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * The running load() finishes, but neither onSuccess nor onError is called afterwards.
     */
    public void cancel() {
        cancelled = true;
    }

    private void showMessage(String message) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (topToast) {
            AppUtils.showToast(message, false);
        } else {
            AppUtils.showCenterToast(message, false);
        }
    }

    private static void runOnMain(Runnable runnable) {
        // Called on the main thread, the runnable runs at once; from any other thread it is
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
