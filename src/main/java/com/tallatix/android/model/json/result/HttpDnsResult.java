/*
 * Resolved IP list as Strings; null when absent.
 */
package com.tallatix.android.model.json.result;

import java.util.List;

/**
 * HTTP DNS 解析结果
 */
public class HttpDnsResult {

    private List<String> ips;

    public List<String> getIps() {
        return ips;
    }
}
