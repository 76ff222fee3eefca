/*
 * Status and message holder with setters, embedded in most response classes in this package as a
 * raw type.
 */
package com.tallatix.android.model;

/**
 * 服务器应答状态：status 为 100 表示成功，152 表示会话失效。
 */
public class ResponseInfo<T> {

    private int status;

    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
