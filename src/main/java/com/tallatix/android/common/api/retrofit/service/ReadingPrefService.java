/*
 * Retrofit declaration that uploads the reading preference.
 */
package com.tallatix.android.common.api.retrofit.service;

import com.tallatix.android.model.RetrofitResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The user's reading preference.
 */
public interface ReadingPrefService {

    /**
     * readLike is an int and gene is a string, and both are sent as form fields in the POST body.
     */
    @FormUrlEncoded
    @POST("/api/user/readingPref")
    Call<RetrofitResult<Object>> uploadReadingPref(@Field("readLike") int readLike, @Field("gene") String gene);
}
