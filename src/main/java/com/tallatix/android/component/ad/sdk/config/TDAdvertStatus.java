/*
 * Adds a static check for FAIL, the counterpart of success in TDBaseStatus.
 */
package com.tallatix.android.component.ad.sdk.config;

/**
 * 广告加载结果：在 TDBaseStatus 之上区分加载失败
 */
public class TDAdvertStatus extends TDBaseStatus {

    public TDAdvertStatus(int status) {
        super(status);
    }

    public static boolean fail(int status) {
        return status == FAIL;
    }
}
