/*
 * Built from either a message or a cause; when given a cause, the cause's toString becomes the
 * message.
 */
package com.tallatix.android.common.exception;

/**
 * 从文件读取对象失败
 */
public class ObjectReadException extends AppException {
    private static final long serialVersionUID = 1L;

    public ObjectReadException(String message) {
        super(message);
    }

    public ObjectReadException(Throwable cause) {
        super(cause);
    }
}
