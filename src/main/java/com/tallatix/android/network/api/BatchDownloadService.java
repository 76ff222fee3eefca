/*
 * Retrofit declarations for the batch download screen, each answered in the server's
 * RetrofitResult wrapper. Three return Observables to compose with RxJava. payChapters returns a
 * Call, so it is executed or enqueued directly rather than subscribed to.
 */
package com.tallatix.android.network.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.UserAccount;
import com.tallatix.android.model.json.result.BatchDownloadListResult;
import com.tallatix.android.model.json.result.CheckPayResult;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Batch download of a book's chapters: the chapter list with prices, the user's balance, paying
 * for chosen chapters and recording free ones.
 */
public interface BatchDownloadService {

    @GET("/api/batchDownload/list")
    Observable<RetrofitResult<BatchDownloadListResult>> getBatchDownloadList(@Query("bookId") String bookId);

    @GET("/api/user/account")
    Observable<RetrofitResult<UserAccount>> getUserAccount();

    /**
     * Sent as a url-encoded form, where chapterIds is one string that holds all the chosen
     * chapters.
     */
    @FormUrlEncoded
    @POST("/api/batchDownload/free")
    Observable<RetrofitResult<Object>> downloadFreeChapters(@Field("bookId") String bookId,
                                                            @Field("chapterIds") String chapterIds);

    /**
     * payment goes as an integer form field next to the book and chapter ids.
     */
    @FormUrlEncoded
    @POST("/api/batchDownload/pay")
    Call<RetrofitResult<CheckPayResult>> payChapters(@Field("bookId") String bookId,
                                                     @Field("chapterIds") String chapterIds,
                                                     @Field("payment") int payment);
}
