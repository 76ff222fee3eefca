/*
 * Base for request/response holders, carrying the code and message.
 */
package com.tallatix.android.model.json;

/**
 * 通过 UserService.requestBaseBeen 收发的请求/应答的基类：
 * 子类的字段即请求参数，服务器应答解析回同一个类，code 为 100 表示成功。
 */
public class BaseBeen {

    private int code;

    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
