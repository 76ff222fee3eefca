/*
 * Retrofit declaration of a single GET to the ranking list endpoint. Every argument becomes a
 * query parameter, and the RetrofitResult body fits ApiCallback, which treats code 100 as success.
 */
package com.tallatix.android.common.download.api.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.RankingListResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * One page of a ranking list.
 */
public interface RankingApi {

    /**
     * The int parameters are always sent, while Retrofit leaves out any String query parameter
     * passed as null.
     */
    @GET("/api/ranking/list")
    Call<RetrofitResult<RankingListResult>> call(@Query("key") String key,
                                                 @Query("rankingKey") String rankingKey,
                                                 @Query("id") String id,
                                                 @Query("type") int type,
                                                 @Query("description") String description,
                                                 @Query("age") int age,
                                                 @Query("pageNo") int pageNo,
                                                 @Query("behavior") String behavior,
                                                 @Query("userId") String userId);
}
