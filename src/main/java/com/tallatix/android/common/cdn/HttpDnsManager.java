/*
 * Resolves a host to server IPs over HTTP DNS and hands the result to the inherited
 * ServerIpManager cache. analyzeHost checks the inherited analysisInProgress flag and skips empty
 * hosts, then starts a thread. That thread builds an OkHttp client with 5-second timeouts and
 * queries the lookup endpoint through Retrofit with Gson conversion. It joins the returned IPs
 * with semicolons, encrypts the string with the inherited encrypt, and stores it through
 * cacheServerIps. The instance is a lazily created singleton.
 */
package com.tallatix.android.common.cdn;

import android.text.TextUtils;

import com.tallatix.android.common.network.http.api.ResponseConverter;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.model.json.result.HttpDnsResult;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpDnsManager extends ServerIpManager {


    private HttpDnsManager() {
    }

    public static ServerIpManager getInstance() {
        AppUtils.logTadu(SingletonHolder.INSTANCE.toString());
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected void analyzeHost(String host) {
        AppUtils.logTadu("ServerIpManagerHTTPDNS analysisHost  :  " + host);
        // A call made while a lookup is running returns at once and requests nothing.
        if (analysisInProgress) {
            return;
        }
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // The flag is set before the thread starts, so a second call arriving meanwhile is turned
        // away.
        analysisInProgress = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(5, TimeUnit.SECONDS);
                builder.writeTimeout(5, TimeUnit.SECONDS);
                builder.readTimeout(5, TimeUnit.SECONDS);

                // The base URL comes from the system property tallatix.httpdns.address when it is
                // set, and otherwise from the built-in default.
                retrofit2.Call<HttpDnsResult> call = new Retrofit.Builder()
                        .baseUrl(System.getProperty("tallatix.httpdns.address", "http://203.107.1.1"))
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .client(builder.build())
                        .build()
                        .create(ResponseConverter.class)
                        .a(host);
                try {
                    // execute blocks until the response arrives, which is why the request runs on
                    // its own thread.
                    Response<HttpDnsResult> response = call.execute();
                    if (response.isSuccessful()) {
                        HttpDnsResult result = response.body();
                        if (result != null) {
                            List<String> ips = result.getIps();
                            if (ips != null) {
                                // IPs a and b give "a;b;", keeping the trailing semicolon. An
                                // empty list leaves the buffer empty, so nothing is cached.
                                StringBuffer sb = new StringBuffer();
                                for (String ip : ips) {
                                    sb.append(ip);
                                    sb.append(";");
                                }
                                if (!TextUtils.isEmpty(sb)) {
                                    cacheServerIps(host, encrypt(sb.toString()));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    analysisInProgress = false;
                }
                // Also reached after a non-success response or a null body, so the flag is cleared
                // in those cases too.
                analysisInProgress = false;

            }
        }).start();
    }

    private static class SingletonHolder {
        private static final HttpDnsManager INSTANCE = new HttpDnsManager();
    }
}
