/*
 * Runs the subclass's doInBackground on the executor from ApplicationData. The result goes to the
 * main thread through onPostExecute, then onResult, then onComplete, and any of these can be
 * overridden. When loadingTip is non-null, a loading dialog is shown before the work starts and is
 * closed on completion or cancellation. Each execute call builds a new AsyncTask, and cancel only
 * affects the most recent one.
 */
package com.tallatix.android.common.util;

import android.content.Context;
import android.os.AsyncTask;

import com.tallatix.android.common.application.ApplicationData;

/**
 * 在后台线程执行 doInBackground，完成后在主线程把结果交给 onPostExecute → onResult → onComplete。
 * 带提示文字时执行期间显示加载框。
 */
public abstract class BackgroundTask {
    private final Context context;
    private final String loadingTip;
    private final boolean hasHead;
    private AsyncTask<Void, Void, Object> task;

    public BackgroundTask(Context context) {
        this(context, null, false);
    }

    public BackgroundTask(Context context, String loadingTip, boolean hasHead) {
        this.context = context;
        this.loadingTip = loadingTip;
        this.hasHead = hasHead;
    }

    public abstract Object doInBackground() throws Exception;

    public void onPostExecute(Object result) {
        onResult(result);
    }

    public void onResult(Object result) {
        onComplete(result);
    }

    /**
     * 结果回调，默认不处理
     */
    public void onComplete(Object result) {
    }

    public void execute() {
        if (loadingTip != null) {
            AppUtils.showLoadingDialog(context, loadingTip, hasHead);
        }
        task = new AsyncTask<Void, Void, Object>() {
            // This is set when doInBackground throws, so a failure reaches the callbacks as null,
            // the same as a genuine null result.
            private boolean failed;

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return BackgroundTask.this.doInBackground();
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (loadingTip != null) {
                    AppUtils.dismissLoadingDialog();
                }
                BackgroundTask.this.onPostExecute(failed ? null : result);
            }

            // AsyncTask skips onPostExecute once cancelled, so the dialog is closed here and no
            // result callback runs.
            @Override
            protected void onCancelled(Object result) {
                if (loadingTip != null) {
                    AppUtils.dismissLoadingDialog();
                }
            }
        };
        task.executeOnExecutor(ApplicationData.instance.getExecutor());
    }

    /**
     * 取消后不再回调结果
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }
}
