/*
 * Single-method callback that receives the throwable describing why an operation failed.
 */
package com.tallatix.android.common.callback;

/**
 * 操作失败的回调
 */
public interface FailureCallback {
    void onFailure(Throwable throwable);
}
