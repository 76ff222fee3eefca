/*
 * Response holder for the bottom slot that exposes only the status.
 */
package com.tallatix.android.model;

/**
 * 底部运营位
 */
public class OperationBottom {

    private ResponseInfo responseInfo;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
