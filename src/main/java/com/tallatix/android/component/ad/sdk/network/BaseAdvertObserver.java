/*
 * Handles the responses of Retrofit/RxJava advert requests and sends every failure down one chain
 * of overridable onError hooks. onNext passes the data of a successful envelope to the subclass's
 * onSuccess and routes a failed one by its code. onError reads a code and msg out of an HTTP error
 * body when it can. Code 401 first asks the advert controller for a new token and counts the
 * attempt in retry. Code 152 triggers a login check, and any other code becomes an ApiException.
 * The subscription is recorded with NetworkRequestManager under the tag it derives from the
 * context.
 */
package com.tallatix.android.component.ad.sdk.network;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.tallatix.android.common.api.LoginCallback;
import com.tallatix.android.common.api.UserService;
import com.tallatix.android.common.exception.ApiException;
import com.tallatix.android.common.exception.ServerException;
import com.tallatix.android.common.util.RequestObserver;
import com.tallatix.android.component.ad.sdk.controller.TDAdvertManagerController;
import com.tallatix.android.model.ResponseInfo;
import com.tallatix.android.network.NetworkRequestManager;
import com.tallatix.android.network.RequestDisposable;

import retrofit2.adapter.rxjava2.HttpException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class BaseAdvertObserver<T> implements Observer<BaseAdvertResponse<T>>, RequestObserver {
    private static final String TAG = "BaseAdvertObserver";
    private Disposable mDisposable;
    private Context mContext;
    private static final int MAX_RETRY_COUNT = 1;
    /**
     * Counts 401 responses seen by this observer and is reset to 0 only in handleError. With
     * MAX_RETRY_COUNT at 1, the first 401 requests a new token and the second reports an error
     * with code 401.
     */
    private int retry = 0;

    protected BaseAdvertObserver(Context context) {
        mContext = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        mDisposable = d;
        // Records the subscription with NetworkRequestManager, keyed by the request tag it derives
        // from mContext.
        NetworkRequestManager.addRequest(new RequestDisposable(NetworkRequestManager.getRequestTag(mContext), d));
    }

    protected abstract void onSuccess(T data);

    @Override
    public void onNext(BaseAdvertResponse<T> data) {
        if (data.isSuccess()) {
            onSuccess(data.getData());
        } else {
            onInnerError(data.getMsg(), data.getCode(), data.getData());
        }
    }


    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            // The error body must be JSON with an integer "code" and a string "msg". Text that is
            // not JSON, or a missing key, throws and lands in the catch block, which reports code
            // -1 with an empty message.
            ResponseBody body = ((HttpException) e).response().errorBody();
            try {
                if (null != body) {
                    String response = body.string();
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("code");
                    String msg = json.getString("msg");
                    onInnerError(msg, status, null);
                } else {
                    if (!(e instanceof ServerException)) {
                        onError(e, "", -1, null);
                    }
                }

            } catch (Exception ex) {
                onError(e, "", -1, null);
            }

        } else {
            if (!(e instanceof ServerException)) {
                onError(e, "", -1, null);
            }
        }
    }

    /**
     * Innermost hook of the chain. The four-argument onError drops data and the three-argument one
     * drops the throwable, so a subclass can override whichever level carries the details it
     * needs.
     */
    public void onError(String msg, int code) {
    }

    public void onError(Throwable throwable, String message, int code) {
        onError(message, code);
    }

    public void onError(Throwable throwable, String message, int code, T data) {
        onError(throwable, message, code);
    }

    private void onInnerError(String msg, int status, T data) {

        // Example: with retry at 0, a 401 sets retry to 1 and requests a token without reporting
        // anything. A second 401 on the same observer reports a ServerException with code 401.
        switch (status) {
            case 401:
                if (retry < MAX_RETRY_COUNT) {
                    retry++;
                    //重新获取token
                    TDAdvertManagerController.getInstance().getAdvertToken();
                } else {
                    handleError(new ServerException("token不存在或者已过期"), msg, 401, null);
                }
                break;
            case 152:
                // Checks the login state with no activity and no callback, then reports code -1
                // rather than 152.
                new UserService().checkLoginState((Activity) null, (LoginCallback) null);
                handleError(new ServerException("没有用户或者session失效"), msg, -1, null);
                break;
            default:
                ResponseInfo responseInfo = new ResponseInfo();
                responseInfo.setMessage(msg);
                responseInfo.setStatus(status);
                handleError(new ApiException(responseInfo), msg, status, null);
                break;
        }
    }

    /**
     * First offers the throwable to onError(Throwable), which passes over ServerException
     * instances. It then reports through the four-argument chain and clears the 401 retry count.
     */
    private void handleError(Throwable throwable, String message, int code, T data) {
        onError(throwable);
        onError(throwable, message, code, data);
        retry = 0;
    }

    @Override
    public void onComplete() {

    }
}
