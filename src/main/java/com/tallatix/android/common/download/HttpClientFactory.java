/*
 * Builds two OkHttp setups. defaultBuilder adds longer read and write timeouts on top of
 * HttpClientHelper's header-adding builder, for uploads. builderFor makes a plain client for each
 * task. Its interceptor asks only for the rest of a partly saved file and wraps the body in
 * ProgressResponseBody so progress can be reported for the task.
 */
package com.tallatix.android.common.download;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载与上传用的 OkHttp 客户端
 */
public class HttpClientFactory {
    private static final int CONNECT_TIME_OUT = 15;
    /**
     * In seconds and used for both read and write; in defaultBuilder the connect timeout stays as
     * HttpClientHelper sets it.
     */
    private static final int READ_TIME_OUT = 30;

    /**
     * 上传到应用服务器：带客户端信息和 sessionid
     */
    public static OkHttpClient.Builder defaultBuilder() {
        return HttpClientHelper.newBuilder(null)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(READ_TIME_OUT, TimeUnit.SECONDS);
    }

    /**
     * 下载一个任务：支持断点的任务从已下载的长度续传，应答体换成报告进度的 ProgressResponseBody
     */
    public static OkHttpClient.Builder builderFor(final DownloadTask task) {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read from disk for each request. For example, 2048 saved bytes gives the
                    // header "bytes=2048-", and a missing file has length 0, so no Range header is
                    // sent.
                    long downloaded = task.getTargetFile().length();
                    if (task.isAcceptRanges() && downloaded > 0) {
                        request = request.newBuilder().header("Range", "bytes=" + downloaded + "-").build();
                    }
                    Response response = chain.proceed(request);
                    // A response without a body is passed through unwrapped.
                    if (response.body() == null) {
                        return response;
                    }
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), task)).build();
                });
    }
}
