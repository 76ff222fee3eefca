/*
 * Declares the Retrofit calls for buying a run of chapters: fetching the offer dialog for a book
 * at a chapter number, pricing one buy type, and posting the purchase. Each call returns an
 * unexecuted Call wrapping a RetrofitResult.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.BookBulkBuyCountPriceInfo;
import com.tallatix.android.model.json.BookBulkBuyDialogInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Buying a run of chapters from the reader: the offers, the price of one, and the purchase.
 */
public interface BulkBuyService {

    @GET("/api/bulkBuy/info")
    Call<RetrofitResult<BookBulkBuyDialogInfo>> getBulkBuyDialogInfo(@Query("bookId") String bookId,
                                                                     @Query("chapterNum") int chapterNum);

    @GET("/api/bulkBuy/price")
    Call<RetrofitResult<BookBulkBuyCountPriceInfo>> getBulkBuyCountPrice(@Query("bookId") String bookId,
                                                                         @Query("chapterNum") int chapterNum,
                                                                         @Query("buyType") int buyType);

    /**
     * price and type are sent as strings and orderCount as an integer. Because this is a
     * form-encoded POST, all of them travel in the request body rather than the URL.
     */
    @FormUrlEncoded
    @POST("/api/bulkBuy/buy")
    Call<RetrofitResult<Object>> bulkBuyChapters(@Field("bookId") String bookId,
                                                 @Field("partId") String partId,
                                                 @Field("type") String type,
                                                 @Field("price") String price,
                                                 @Field("orderCount") int orderCount);
}
