/*
 * A checked exception that carries only a message and is caught by its type.
 */
package com.tallatix.android.common.exception;

/**
 * 章节内容无效
 */
public class ContentException extends AppException {
    private static final long serialVersionUID = 1L;

    public ContentException(String message) {
        super(message);
    }
}
