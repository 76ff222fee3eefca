/*
 * Turns Retrofit's callback for RetrofitResult replies into two abstract outcomes, onSuccess and
 * onError. Both onResponse and onFailure first dismiss any loading dialog, then choose the
 * outcome, and finally call over, a hook that subclasses may override. The optional dialog is set
 * by setDialog before the reply arrives and is the only state shared between the request side and
 * the callback side. Cancelling a cancelable dialog cancels the call it was given.
 */
package com.tallatix.android.common.download;

import android.app.Activity;
import android.content.DialogInterface;

import com.tallatix.android.common.exception.ApiException;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.view.dialog.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * 服务器接口的回调：code 为 100 时 onSuccess，其余（HTTP 出错、code 不为 100、网络失败）都走 onError。
 * 网络失败时 response 为 null。设置了加载框的，应答到来时先关闭加载框。
 */
public abstract class ApiCallback<T> implements Callback<RetrofitResult<T>> {
    /**
     * The server code that marks a successful body; any other code becomes an ApiException.
     */
    private static final int CODE_SUCCESS = 100;

    /**
     * Set by setDialog and cleared when the reply or failure arrives; null when no dialog is
     * showing.
     */
    private LoadingDialog dialog;

    public abstract void onSuccess(RetrofitResult<T> result);

    public abstract void onError(Throwable t, Response<RetrofitResult<T>> response);

    /**
     * 请求期间显示加载框；可取消的加载框被取消时，请求随之取消
     */
    public void setDialog(Activity activity, final Call call, String message, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Replaces any earlier dialog so at most one is shown at a time.
        dismissDialog();
        dialog = new LoadingDialog(activity, message, true, cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The guard skips calls that are already cancelled, so a second cancel does
                // nothing.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            }
        });
    }

    private void dismissDialog() {
        if (dialog != null) {
            try {
                // The listener is detached first so the dismissed dialog no longer refers to the
                // finished call.
                dialog.setOnCancelListener(null);
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }

    @Override
    public void onResponse(Call<RetrofitResult<T>> call, Response<RetrofitResult<T>> response) {
        dismissDialog();
        RetrofitResult<T> body = response.body();
        // A non-2xx status or an empty body goes to onError as an HttpException that wraps the raw
        // response.
        if (!response.isSuccessful() || body == null) {
            onError(new HttpException(response), response);
        } else if (body.getCode() == CODE_SUCCESS) {
            onSuccess(body);
        } else {
            // For example, code 200 with message "x": the code and message go into a ResponseInfo,
            // and the body's data travels as the exception's extra.
            ResponseInfo info = new ResponseInfo();
            info.setStatus(body.getCode());
            info.setMessage(body.getMessage());
            onError(new ApiException(info, body.getData()), response);
        }
        // Runs after either outcome; onFailure passes null here instead.
        over(response);
    }

    @Override
    public void onFailure(Call<RetrofitResult<T>> call, Throwable t) {
        dismissDialog();
        onError(t, null);
        over(null);
    }

    /**
     * 请求结束时（onSuccess 或 onError 之后）调用；网络失败时 response 为 null
     */
    public void over(Response<RetrofitResult<T>> response) {
    }
}
