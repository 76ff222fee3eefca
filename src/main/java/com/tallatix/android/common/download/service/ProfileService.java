/*
 * Retrofit declarations that read the profile with a GET and save it as a form-encoded POST; both
 * replies are RetrofitResult, and the save carries no typed data.
 */
package com.tallatix.android.common.download.service;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.UserProfileData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The user's profile: read it, and save the edited nickname, email, gender and birthday.
 */
public interface ProfileService {

    @GET("/api/user/profile")
    Call<RetrofitResult<UserProfileData>> getUserProfile();

    /**
     * Each argument becomes one form field, and Retrofit skips a field whose value is null.
     */
    @FormUrlEncoded
    @POST("/api/user/profile/save")
    Call<RetrofitResult<Object>> saveUserProfile(@Field("gender") String gender,
                                                 @Field("nickname") String nickname,
                                                 @Field("email") String email,
                                                 @Field("birthday") String birthday);
}
