package com.tallatix.android.component.ad.sdk.interfaceservice;

import b.a.ab;

import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyRequest;
import com.tallatix.android.component.ad.sdk.model.TDAdvertStrategyResponse;
import com.tallatix.android.component.ad.sdk.model.TDAdvertTokenResponse;
import com.tallatix.android.component.ad.sdk.network.BaseAdvertResponse;

import g.c.a_2;
import g.c.f_2;
import g.c.o;
import g.c.t;

/**
 * Calls go to the relative paths /token and /eleven, and each reply is wrapped in
 * BaseAdvertResponse. For the token call the androidId argument is sent as the "sessionid" query
 * value and uId as "userid".
 */
public interface TDAdvertStrategyService {

    /**
     * 获取广告token
     *
     * @return  {@link TDAdvertTokenResponse}
     */
    @f_2(a = "/token")
    ab<BaseAdvertResponse<TDAdvertTokenResponse>> getAdvertToken(@t(a = "sessionid") String androidId,
                                                                 @t(a = "userid") String uId);

    /**
     * 设备信息上报，获取广告位信息
     *
     * @param request 广告请求
     * @return  {@link TDAdvertStrategyResponse}
     */
    @o(a = "/eleven")
    ab<BaseAdvertResponse<TDAdvertStrategyResponse>> getAdvertStrategy(@a_2 TDAdvertStrategyRequest request);

}
