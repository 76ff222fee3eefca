/*
 * Declares one Retrofit GET that pages through the user's own book lists by pageNo and returns the
 * same data type as BookListApi's list calls.
 */
package com.tallatix.android.common.network.request.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.ShareMyBookListData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The book lists the user made.
 */
public interface ShareBookListApi {

    @GET("/api/bookList/mine")
    Call<RetrofitResult<ShareMyBookListData>> getMyBookList(@Query("pageNo") int pageNo);
}
