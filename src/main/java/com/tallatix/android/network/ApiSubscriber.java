package com.tallatix.android.network;

import android.app.Activity;
import android.content.Context;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.exception.ApiException;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.model.RetrofitResult;

import org.json.JSONObject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * Observer of a server result. Code 100 goes to onSuccess with the data; any other code, an HTTP
 * failure or a network error goes through onError(Throwable) to onFailure. Each failure overload
 * calls the next simpler one, so a subclass can override just the one it needs.
 */
public abstract class ApiSubscriber<T> implements Observer<RetrofitResult<T>> {
    private static final int CODE_SUCCESS = 100;
    private static final int CODE_NO_SESSION = 152;

    private final Context context;

    public ApiSubscriber(Context context) {
        this.context = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // registered under the context, so the screen disposes of it when it is destroyed
        NetworkRequestManager.addRequest(new RequestDisposable(NetworkRequestManager.getRequestTag(context), d));
    }

    protected abstract void onSuccess(T data);

    @Override
    public void onNext(RetrofitResult<T> result) {
        if (result.getCode() == CODE_SUCCESS) {
            onSuccess(result.getData());
        } else {
            ResponseInfo info = new ResponseInfo();
            info.setStatus(result.getCode());
            info.setMessage(result.getMessage());
            onError(new ApiException(info, result.getData()));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onError(Throwable e) {
        if (e instanceof ApiException) {
            ResponseInfo info = ((ApiException) e).getResponseInfo();
            if (info.getStatus() == CODE_NO_SESSION) {
                // the session is gone: fetch a new one for the next request
                new UserService().checkLoginState((Activity) null, (LoginCallback) null);
            }
            onFailure(e, info.getMessage(), info.getStatus(), (T) ((ApiException) e).getExtra());
        } else if (e instanceof HttpException) {
            // the error body is read as JSON with "code" and "message"; otherwise the HTTP code is reported
            int code = ((HttpException) e).code();
            String message = "";
            try {
                ResponseBody body = ((HttpException) e).response().errorBody();
                if (body != null) {
                    JSONObject json = new JSONObject(body.string());
                    code = json.optInt("code", code);
                    message = json.optString("message", "");
                }
            } catch (Exception ex) {
                // not JSON: keep the HTTP code
            }
            onFailure(e, message, code, null);
        } else {
            onFailure(e, "", -1, null);
        }
    }

    public void onFailure(Throwable e, String message, int code, T data) {
        onError(e, message, code, data);
    }

    public void onError(Throwable e, String message, int code, T data) {
        onFailure(e, message, code);
    }

    public void onFailure(Throwable e, String message, int code) {
        onError(message, code);
    }

    public void onError(String message, int code) {
    }

    @Override
    public void onComplete() {
    }
}
