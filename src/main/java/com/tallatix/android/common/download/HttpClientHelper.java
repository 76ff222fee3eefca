/*
 * Shared OkHttp builder for calls to the app server. One interceptor rebuilds each request with
 * the user-agent and client-info headers, and adds sessionid only when the user manager holds a
 * non-empty one. The headers are read on every request, so a login or logout after the client is
 * built applies to the next call.
 */
package com.tallatix.android.common.download;

import android.text.TextUtils;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.model.json.BaseBeen;
import com.tallatix.android.network.client.ClientInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 访问应用服务器的 OkHttp 客户端：每个请求带上客户端信息和用户的 sessionid
 */
public class HttpClientHelper {
    private static final int TIME_OUT = 15;

    /**
     * @param baseBeen 请求参数，已由接口方法的参数带上，可为 null
     */
    public static OkHttpClient.Builder newBuilder(BaseBeen baseBeen) {
        return new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(withHeaders(chain.request())));
    }

    private static Request withHeaders(Request request) {
        // header() replaces any same-named header the request already carries.
        Request.Builder builder = request.newBuilder()
                .header("User-Agent", ClientInfo.getUserAgent())
                .header("X-Client", ClientInfo.getInfo());
        String sessionId = ApplicationData.instance.getUserManager().getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            builder.header("sessionid", sessionId);
        }
        return builder.build();
    }
}
