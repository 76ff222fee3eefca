/*
 * Carries only a message; callers catch it by type to tell the offline case apart.
 */
package com.tallatix.android.common.exception;

/**
 * 离线状态下无法从服务器获取数据
 */
public class OfflineException extends AppException {
    private static final long serialVersionUID = 1L;

    public OfflineException(String message) {
        super(message);
    }
}
