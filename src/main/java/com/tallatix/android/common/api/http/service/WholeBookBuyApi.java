/*
 * Retrofit declaration of the whole-book purchase query.
 */
package com.tallatix.android.common.api.http.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.WholeBookBuyInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Price and balance for buying a whole book.
 */
public interface WholeBookBuyApi {

    /**
     * bookId is sent as a query parameter, and the caller runs the returned Call.
     */
    @GET("/api/book/wholeBuy")
    Call<RetrofitResult<WholeBookBuyInfo>> getWholeBookBuyInfo(@Query("bookId") String bookId);
}
