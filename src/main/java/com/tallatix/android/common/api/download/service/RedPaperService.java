/*
 * Retrofit declarations: two GET queries for a red paper and two form-encoded POSTs that act on
 * one red paper by its packetId.
 */
package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.ReadRedPaperGet;
import com.tallatix.android.model.json.ReadRedPaperPull;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Red papers of the reader: the one due while reading, the one of a chapter, and opening one.
 */
public interface RedPaperService {

    @GET("/api/redPaper/read")
    Call<RetrofitResult<ReadRedPaperGet>> getReadRedPaper();

    /**
     * bookId and chapterNum go out as query parameters, and the result type is the same as for
     * getReadRedPaper.
     */
    @GET("/api/redPaper/chapter")
    Call<RetrofitResult<ReadRedPaperGet>> getChapterRedPaper(@Query("bookId") String bookId,
                                                             @Query("chapterNum") int chapterNum);

    /**
     * FormUrlEncoded sends packetId in the POST body as a form field, not in the URL.
     */
    @FormUrlEncoded
    @POST("/api/redPaper/pull")
    Call<RetrofitResult<ReadRedPaperPull>> pullRedPaper(@Field("packetId") long packetId);

    @FormUrlEncoded
    @POST("/api/redPaper/receive")
    Call<RetrofitResult<ReadRedPaperPull>> receiveRedPaper(@Field("packetId") long packetId);
}
