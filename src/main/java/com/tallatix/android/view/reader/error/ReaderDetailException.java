/*
 * Exception type in the app's exception hierarchy that carries an extra detail string, which
 * starts empty and is returned by getDetail.
 */
package com.tallatix.android.view.reader.error;

import com.tallatix.android.common.exception.AppException;

public class ReaderDetailException extends AppException {
    private static final long serialVersionUID = 1L;
    private String detail = "";

    public ReaderDetailException() {
        super();
    }

    public ReaderDetailException(String string) {
        super(string);
    }

    public String getDetail() {
        return detail;
    }
}
