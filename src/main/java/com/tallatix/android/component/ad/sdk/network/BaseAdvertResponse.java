/*
 * Wraps one ad API response, which counts as successful only when its code equals 200, with the
 * result carried in data.
 */
package com.tallatix.android.component.ad.sdk.network;

/**
 * 广告接口的响应：code 为 200 时成功，data 为结果
 */
public class BaseAdvertResponse<T> {

    private static final int CODE_SUCCESS = 200;

    /**
     * The fields have no setters in this class, so a code that is never filled stays 0 and
     * isSuccess returns false.
     */
    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
