package com.tallatix.android.common.api.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.AdvertResult;
import com.tallatix.android.model.json.result.SplashCmsAdList;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Adverts of the launch screen and the advert list the app keeps.
 */
public interface SplashAdApi {

    @GET("/api/advert/splash")
    Observable<RetrofitResult<SplashCmsAdList>> getSplashAdList(@Query("sign") String sign);

    @GET("/api/advert/list")
    Observable<RetrofitResult<AdvertResult.AdvertList>> toObservable();
}
