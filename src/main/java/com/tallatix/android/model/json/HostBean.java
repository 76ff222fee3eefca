/*
 * A host address paired with an int code. Both fields have setters, and code reads 0 until it is
 * set.
 */
package com.tallatix.android.model.json;

/**
 * 调试页的服务器地址及其等级
 */
public class HostBean {

    private String host;

    private int code;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
