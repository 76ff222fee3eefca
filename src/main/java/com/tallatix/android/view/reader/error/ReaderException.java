/*
 * Reader error exception that can carry an integer code, a copy of its message and a position
 * given as offset, row and column; every field starts at zero or empty until a constructor or
 * setPosition fills it.
 */
package com.tallatix.android.view.reader.error;

import com.tallatix.android.common.exception.AppException;

public class ReaderException extends AppException {
    public static final int CODE_NONE = 0;
    public static final int CODE_EMPTY = 0;
    public static final int CODE_FAILED = 2;
    private static final long serialVersionUID = 1L;

    private int code = CODE_NONE;
    private String text = "";
    private int position = 0;
    private int row = 0;
    private int column = 0;

    public ReaderException() {
        super();
    }

    public ReaderException(String string) {
        super(string);
    }

    /**
     * Only this constructor sets the code, and it keeps the message twice: once as the exception
     * message and once in text for getText.
     */
    public ReaderException(String msg, int c) {
        super(msg);
        this.code = c;
        this.text = msg;
    }

    public ReaderException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Stores all three location values together; nothing in this class checks that they describe
     * the same place.
     */
    public void setPosition(int p, int r, int c) {
        this.position = p;
        this.row = r;
        this.column = c;
    }

    public int getPosition() {
        return position;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
