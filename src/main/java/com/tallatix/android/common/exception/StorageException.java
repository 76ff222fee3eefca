/*
 * Carries only a message; no underlying cause is kept with it.
 */
package com.tallatix.android.common.exception;

/**
 * 存储空间不可用或写入失败
 */
public class StorageException extends AppException {
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
