package com.tallatix.android.common.download.api.service;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Asks a server host for its root page, to see whether it answers.
 */
public interface ProbeService {

    @GET("/")
    Call<String> probe();
}
