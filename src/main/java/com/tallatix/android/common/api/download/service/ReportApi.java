/*
 * Retrofit declarations of two form-encoded POST reports: records goes out as one string field and
 * the chapter error as six fields.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.TaskTagResult;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Reports to the server: batches of user records, and chapters that failed to load.
 */
public interface ReportApi {

    /**
     * The whole batch travels in a single records field, and the result comes through an
     * Observable.
     */
    @FormUrlEncoded
    @POST("/api/report/records")
    Observable<RetrofitResult<TaskTagResult>> report(@Field("records") String records);

    /**
     * This method returns a Call instead, and its Object result carries no typed data.
     */
    @FormUrlEncoded
    @POST("/api/report/chapterError")
    Call<RetrofitResult<Object>> reportChapterError(@Field("bookId") String bookId,
                                                    @Field("chapterId") String chapterId,
                                                    @Field("phone") String phone,
                                                    @Field("network") String network,
                                                    @Field("title") String title,
                                                    @Field("errorCode") String errorCode);
}
