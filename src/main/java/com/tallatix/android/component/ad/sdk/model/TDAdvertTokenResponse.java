/*
 * Read-only holder: token has a getter but no setter here.
 */
package com.tallatix.android.component.ad.sdk.model;

/**
 * 广告 token 响应
 */
public class TDAdvertTokenResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
