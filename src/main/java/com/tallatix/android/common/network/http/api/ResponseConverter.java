package com.tallatix.android.common.network.http.api;

import com.tallatix.android.model.json.result.HttpDnsResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The HTTP DNS lookup of a host name.
 */
public interface ResponseConverter {

    @GET("/d")
    Call<HttpDnsResult> a(@Query("host") String host);
}
