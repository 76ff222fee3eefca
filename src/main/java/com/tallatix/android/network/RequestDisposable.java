package com.tallatix.android.network;

import io.reactivex.disposables.Disposable;

/**
 * A running request and the tag of the context that started it.
 */
public class RequestDisposable {
    private final String tag;
    private final Disposable disposable;

    public RequestDisposable(String tag, Disposable disposable) {
        this.tag = tag;
        this.disposable = disposable;
    }

    public String getTag() {
        return tag;
    }

    public Disposable getDisposable() {
        return disposable;
    }
}
