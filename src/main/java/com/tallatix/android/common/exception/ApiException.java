/*
 * Raised when a server reply carries a failure status. Its message is the reply's message, and it
 * keeps the full ResponseInfo plus any extra data, such as the body's data in ApiCallback.
 */
package com.tallatix.android.common.exception;

import com.tallatix.android.model.ResponseInfo;

/**
 * 接口返回失败状态时抛出，携带返回信息和附加数据
 */
public class ApiException extends AppException {
    private static final long serialVersionUID = 1L;

    private final ResponseInfo responseInfo;
    private final Object extra;

    public ApiException(ResponseInfo responseInfo) {
        this(responseInfo, null);
    }

    public ApiException(ResponseInfo responseInfo, Object extra) {
        // A null responseInfo gives a null message instead of failing.
        super(responseInfo != null ? responseInfo.getMessage() : null);
        this.responseInfo = responseInfo;
        this.extra = extra;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public Object getExtra() {
        return extra;
    }
}
