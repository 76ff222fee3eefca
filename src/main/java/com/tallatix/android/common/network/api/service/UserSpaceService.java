/*
 * Declares a single parameterless Retrofit GET for the user's space page, returned as an
 * unexecuted Call.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.UserSpaceData;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The user's own space page.
 */
public interface UserSpaceService {

    @GET("/api/user/space")
    Call<RetrofitResult<UserSpaceData>> getUserSpace();
}
