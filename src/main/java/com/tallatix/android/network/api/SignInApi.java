package com.tallatix.android.network.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.result.DailySignDialogModel;
import com.tallatix.android.model.json.result.DailySignResult;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Daily check-in: this month's record and checking in today. Both send the device's check data.
 */
public interface SignInApi {

    @GET("/api/sign/info")
    Observable<RetrofitResult<DailySignResult>> getSignInfo(@Query("deviceInfo") String deviceInfo);

    @FormUrlEncoded
    @POST("/api/sign/signIn")
    Observable<RetrofitResult<DailySignDialogModel>> signIn(@Field("deviceInfo") String deviceInfo);
}
