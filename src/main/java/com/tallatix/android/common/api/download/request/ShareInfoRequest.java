package com.tallatix.android.common.api.download.request;

import com.tallatix.android.model.RetrofitResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The share text and link of a book.
 */
public interface ShareInfoRequest {

    @GET("/api/share/info")
    Call<RetrofitResult<Object>> getShareInfo(@Query("bookId") String bookId);
}
