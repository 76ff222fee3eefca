/*
 * Carries only a message and no cause, so the original failure is not kept.
 */
package com.tallatix.android.common.exception;

/**
 * 网络不可用或请求失败
 */
public class NetworkException extends AppException {
    private static final long serialVersionUID = 1L;

    public NetworkException(String message) {
        super(message);
    }
}
