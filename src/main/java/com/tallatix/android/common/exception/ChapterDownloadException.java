/*
 * Built only from a cause, whose toString becomes the message.
 */
package com.tallatix.android.common.exception;

/**
 * 章节下载失败
 */
public class ChapterDownloadException extends AppException {
    private static final long serialVersionUID = 1L;

    public ChapterDownloadException(Throwable cause) {
        super(cause);
    }
}
