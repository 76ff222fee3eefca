/*
 * Built only from a cause, whose toString becomes the message.
 */
package com.tallatix.android.common.exception;

/**
 * 章节内容加载失败
 */
public class ChapterLoadException extends AppException {
    private static final long serialVersionUID = 1L;

    public ChapterLoadException(Throwable cause) {
        super(cause);
    }
}
