/*
 * Holds one status code and a static test for SUCCESS; subclasses read the protected field.
 */
package com.tallatix.android.component.ad.sdk.config;

/**
 * 广告状态：1 展示成功，2 加载失败，3 关闭或下线
 */
public class TDBaseStatus {

    public static final int SUCCESS = 1;
    public static final int FAIL = 2;
    public static final int CLOSE = 3;

    /**
     * Not checked against the three constants.
     */
    protected int status;

    public TDBaseStatus(int status) {
        this.status = status;
    }

    public static boolean success(int status) {
        return status == SUCCESS;
    }
}
