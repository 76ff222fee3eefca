/*
 * A checked exception that carries only a message and is caught by its type.
 */
package com.tallatix.android.common.exception;

/**
 * 下载的数据无效
 */
public class DataException extends AppException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
