/*
 * Declares one form-encoded Retrofit POST that sends a reader's error report for a chapter, with
 * all errors as a single string field, and returns an unexecuted Call.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * A reader's report of errors in a chapter's text.
 */
public interface ErrorReportService {

    @FormUrlEncoded
    @POST("/api/report/chapterText")
    Call<RetrofitResult<Object>> reportChapterError(@Field("bookId") String bookId,
                                                    @Field("chapterId") String chapterId,
                                                    @Field("errors") String errors);
}
