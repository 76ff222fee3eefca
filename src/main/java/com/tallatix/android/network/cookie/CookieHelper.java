package com.tallatix.android.network.cookie;

import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.network.client.ClientInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra HTTP headers for the app's web pages: the client string, the user's session cookie and,
 * when given, the page the request comes from.
 */
public class CookieHelper {

    public static String getXClient() {
        return ClientInfo.getInfo();
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client", getXClient());
        String sessionId = ApplicationData.instance.getUserManager().getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            headers.put("Cookie", "sessionid=" + sessionId);
        }
        return headers;
    }

    public static Map<String, String> getHeaders(String referer) {
        Map<String, String> headers = getHeaders();
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        return headers;
    }

}
