/*
 * Retrofit declaration of the form-encoded phone binding request.
 */
package com.tallatix.android.common.api.remote.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.UserInfo;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Binds a phone number to the user's account.
 */
public interface BindPhoneApi {

    /**
     * phone, username and verifyCode go in the POST body as form fields, and a UserInfo comes back
     * through an Observable.
     */
    @FormUrlEncoded
    @POST("/api/user/phone/bindAccount")
    Observable<RetrofitResult<UserInfo>> bindPhone(@Field("phone") String phone,
                                                   @Field("username") String username,
                                                   @Field("verifyCode") String verifyCode);
}
