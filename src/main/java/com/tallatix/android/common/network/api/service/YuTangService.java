/*
 * Declares the Retrofit calls for the YuTang community, each returning an unexecuted Call that
 * wraps a RetrofitResult. Reads are GETs with query parameters. The only write, saving hobby
 * labels, is a form-encoded POST to the same path that getHobbyLabels reads, so only the HTTP
 * method tells the two apart.
 */
package com.tallatix.android.common.network.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.ChoiceHobbyResult;
import com.tallatix.android.model.json.result.YuTangNativeBarResult;
import com.tallatix.android.model.json.result.YuTangOpenResult;
import com.tallatix.android.model.json.result.YuTangSearchHotWordResult;
import com.tallatix.android.model.json.result.YuTangSearchResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The YuTang community: its tabs, search, hobby labels and the right to open a space or ask.
 */
public interface YuTangService {

    @GET("/api/yutang/bar")
    Call<RetrofitResult<YuTangNativeBarResult>> getNativeBar(@Query("from") int from,
                                                             @Query("behavior") String behavior);

    /**
     * Search results are paged by an integer offset, unlike the pageNo paging used by the other
     * services here.
     */
    @GET("/api/yutang/search")
    Call<RetrofitResult<YuTangSearchResult>> search(@Query("keyword") String keyword, @Query("offset") int offset);

    @GET("/api/yutang/hotWords")
    Call<RetrofitResult<YuTangSearchHotWordResult>> getHotWords();

    /**
     * getOpenStatus and checkQuestionQualified use different paths but parse into the same
     * YuTangOpenResult type.
     */
    @GET("/api/yutang/openStatus")
    Call<RetrofitResult<YuTangOpenResult>> getOpenStatus();

    @GET("/api/yutang/questionQualified")
    Call<RetrofitResult<YuTangOpenResult>> checkQuestionQualified();

    @GET("/api/yutang/hobbyLabels")
    Call<RetrofitResult<ChoiceHobbyResult>> getHobbyLabels();

    /**
     * All chosen labels are sent together as one string field.
     */
    @FormUrlEncoded
    @POST("/api/yutang/hobbyLabels")
    Call<RetrofitResult<Object>> saveHobbyLabels(@Field("labels") String labels);
}
