/*
 * Pulls the resultStatus string out of a payment result map. The field stays null when the map is
 * null or lacks that key.
 */
package com.tallatix.android.common.util;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    /**
     * 9000 成功，8000 处理中，6001 用户取消，其他为失败
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
