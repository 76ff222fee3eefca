package com.tallatix.android.common.network.download.api;

import com.tallatix.android.model.RetrofitResult;

import retrofit2.Call;
import retrofit2.http.POST;

/**
 * Counts one use of the speech plugin.
 */
public interface ReportUsageApi {

    @POST("/api/speech/usage")
    Call<RetrofitResult<Object>> report();
}
