/*
 * A checked exception that carries only a message and is caught by its type.
 */
package com.tallatix.android.common.exception;

/**
 * 文件下载失败
 */
public class LoadException extends AppException {
    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }
}
