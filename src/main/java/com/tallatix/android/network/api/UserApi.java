/*
 * Retrofit declarations for the four parts of the user card. Each is a GET without parameters that
 * returns an RxJava Observable of RetrofitResult. None takes another's result as input.
 */
package com.tallatix.android.network.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.UserExtraInfoModel;
import com.tallatix.android.model.json.UserInfoFourthModel;
import com.tallatix.android.model.json.UserInfoModel;
import com.tallatix.android.model.json.UserInfoThirdModel;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The parts of the user card: profile, growth and check-in, third-party bindings, unread messages.
 */
public interface UserApi {

    @GET("/api/user/info")
    Observable<RetrofitResult<UserInfoModel>> getUserInfo();

    @GET("/api/user/extraInfo")
    Observable<RetrofitResult<UserExtraInfoModel>> getUserExtraInfo();

    @GET("/api/user/thirdInfo")
    Observable<RetrofitResult<UserInfoThirdModel>> getUserInfoThird();

    @GET("/api/user/messages")
    Observable<RetrofitResult<UserInfoFourthModel>> getUserInfoFourth();
}
