/*
 * Signals its case by type alone, since it carries no message or cause.
 */
package com.tallatix.android.common.exception;

/**
 * 备用CDN地址已用尽或无法拼出地址
 */
public class CdnUrlException extends AppException {
    private static final long serialVersionUID = 1L;

    public CdnUrlException() {
        super();
    }
}
