/*
 * Generic response wrapper; T is the type of data, and all three fields are read-only.
 */
package com.tallatix.android.model;

/**
 * Retrofit 接口的统一应答：code 为 100 表示成功，data 为具体数据
 */
public class RetrofitResult<T> {

    private int code;

    private String message;

    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
