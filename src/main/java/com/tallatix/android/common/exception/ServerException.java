/*
 * Carries the error text as its message and nothing else.
 */
package com.tallatix.android.common.exception;

/**
 * 服务器返回的错误
 */
public class ServerException extends AppException {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
