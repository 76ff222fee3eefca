package com.tallatix.android.common.api;

/**
 * Receives the outcome of a login request or login check.
 */
public interface LoginCallback {
    void onResult(Object result);
}
