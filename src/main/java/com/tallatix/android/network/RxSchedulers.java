package com.tallatix.android.network;

import android.content.Context;

import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.RetrofitResult;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Transformers for requests: the work runs on the io scheduler and the result arrives on the main
 * thread. The loading variants show a loading dialog until the request ends.
 */
public class RxSchedulers {

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<RetrofitResult<T>, RetrofitResult<T>> io() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<RetrofitResult<T>, RetrofitResult<T>> ioToMain() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<RetrofitResult<T>, RetrofitResult<T>> asyncToMain() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> applyLoading(final Context context, final String message) {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .doOnSubscribe(d -> AppUtils.showLoadingDialog(context, message, false))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(AppUtils::dismissLoadingDialog);
    }

}
