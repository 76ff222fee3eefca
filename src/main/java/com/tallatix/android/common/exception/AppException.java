/*
 * Checked base exception for the app's own errors; its four constructors pass straight to
 * Exception, so a subclass can give a message, a cause or both.
 */
package com.tallatix.android.common.exception;

/**
 * 应用异常的基类
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
