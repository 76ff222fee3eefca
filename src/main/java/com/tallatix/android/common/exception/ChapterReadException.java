/*
 * Takes only a message; its constructor offers no way to attach a cause.
 */
package com.tallatix.android.common.exception;

/**
 * 章节文件读取失败
 */
public class ChapterReadException extends AppException {
    private static final long serialVersionUID = 1L;

    public ChapterReadException(String message) {
        super(message);
    }
}
