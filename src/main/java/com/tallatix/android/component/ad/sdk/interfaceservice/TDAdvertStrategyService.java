/*
 * Retrofit API for the advert backend: one call fetches an advert token, the other posts device
 * details and returns advert slot settings, each as an RxJava Observable of a BaseAdvertResponse.
 */
package com.tallatix.android.component.ad.sdk.interfaceservice;

import io.reactivex.Observable;

import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyRequest;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDAdvertTokenResponse;
import com.tallatix.android.component.ad.sdk.network.BaseAdvertResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths begin with '/', so Retrofit resolves them against the base URL's host and drops any path
 * it has; the token call sends the Android ID as sessionid and the user ID as userid.
 */
public interface TDAdvertStrategyService {

    /**
     * 获取广告token
     *
     * @return  {@link TDAdvertTokenResponse}
     */
    @GET("/token")
    Observable<BaseAdvertResponse<TDAdvertTokenResponse>> getAdvertToken(@Query("sessionid") String androidId,
                                                                 @Query("userid") String uId);

    /**
     * 设备信息上报，获取广告位信息
     *
     * @param request 广告请求
     * @return  {@link TDAdvertStrategyResponse}
     */
    @POST("/eleven")
    Observable<BaseAdvertResponse<TDAdvertStrategyResponse>> getAdvertStrategy(@Body TDAdvertStrategyRequest request);

}
