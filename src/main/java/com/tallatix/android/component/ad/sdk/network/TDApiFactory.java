/*
 * Builds the Retrofit client used for advert API calls, with Gson conversion and RxJava 2 call
 * adapters, once per process on the first getInstance call. Each request first passes a header
 * interceptor. It replaces User-Agent and adds sessionid, userid and token, read from
 * TDAdvertManagerController at request time. A body-level logger then logs the request with the
 * session and token headers masked.
 */
package com.tallatix.android.component.ad.sdk.network;

import com.tallatix.android.component.ad.sdk.config.TDAdvertConfig;
import com.tallatix.android.component.ad.sdk.controller.TDAdvertManagerController;
import com.tallatix.android.component.debug.log.Logger;
import com.tallatix.android.network.client.ClientInfo;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class TDApiFactory {
    public Retrofit mRetrofit;
    private static final int DEFAULT_TIME_OUT = 15;
    private static final int DEFAULT_READ_TIME_OUT = 15;

    /**
     * Holder idiom: the JVM initialises INSTANCE when the holder class is first touched, so
     * construction is lazy and runs once without explicit locking.
     */
    private static class SingletonHolder {
        private static final TDApiFactory INSTANCE = new TDApiFactory();
    }

    public static TDApiFactory getInstance() {
        return TDApiFactory.SingletonHolder.INSTANCE;
    }

    private TDApiFactory() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_READ_TIME_OUT, TimeUnit.SECONDS);
        // Header values are fetched on every request, so a token refreshed by the controller
        // reaches later calls without rebuilding the client.
        Interceptor headerInterceptor = chain -> {
            Request request = chain.request();
            Request newRequest = request.newBuilder().removeHeader("User-Agent")
                    .addHeader("User-Agent", ClientInfo.getUserAgent())
                    .addHeader("sessionid", TDAdvertManagerController.getInstance().getSessionId())
                    .addHeader("userid", TDAdvertManagerController.getInstance().getUserId())
                    .addHeader("token", TDAdvertManagerController.getInstance().getToken())
                    .build();
            return chain.proceed(newRequest);
        };
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Logger.info("TD body = " + message));
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep credentials out of the request log
        logging.redactHeader("sessionid");
        logging.redactHeader("token");
        // The header interceptor is added before the logger, so the logger sees the rewritten
        // request, with sessionid and token redacted.
        builder.addInterceptor(headerInterceptor).addInterceptor(logging);
        // The base address is read from TDAdvertConfig once, here; later changes to it do not
        // reach this singleton.
        mRetrofit = new Retrofit.Builder().client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(TDAdvertConfig.getAdvertAddress()).build();
    }


    public <T> T create(final Class<T> service) {
        return mRetrofit.create(service);
    }
}
