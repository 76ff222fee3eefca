package com.tallatix.android.common.api.network.service;

import com.tallatix.android.model.RetrofitResult;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Settings the server hands to the app.
 */
public interface ConfigService {

    /** The message holds the number of free reading days of a new user. */
    @GET("/api/config/freeReading")
    Call<RetrofitResult<Object>> getFreeReadingConfig();
}
