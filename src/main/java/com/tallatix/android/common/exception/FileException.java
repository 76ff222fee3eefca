/*
 * Built from either a message or a cause but not both; when given a cause, the cause supplies the
 * message.
 */
package com.tallatix.android.common.exception;

/**
 * 文件读写失败
 */
public class FileException extends AppException {
    private static final long serialVersionUID = 1L;

    public FileException(String message) {
        super(message);
    }

    public FileException(Throwable cause) {
        super(cause);
    }
}
