/*
 * Declares the signed-in user's profile and account endpoints for Retrofit. Each method returns a
 * call that the caller still has to execute or enqueue, and none of them takes a user id as a
 * parameter.
 */
package com.prilara.app.network.api;

import com.prilara.app.network.model.AccountSecurityModels;
import com.prilara.app.network.model.UserProfile;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 当前登录用户的接口（访问令牌由 ApiClient 附加）。
 */
public interface UserApi {
    @GET("api/user/profile")
    Call<UserProfile> getUserProfile();

    @POST("api/user/password")
    Call<AccountSecurityModels.SimpleMessageResponse> changePassword(@Body AccountSecurityModels.ChangePasswordRequest body);

    @POST("api/user/phone/bind")
    Call<AccountSecurityModels.SimpleMessageResponse> bindPhone(@Body AccountSecurityModels.BindPhoneRequest body);

    /**
     * Takes only the phone number; the bind request carries the number together with a code.
     */
    @POST("api/user/phone/code")
    Call<AccountSecurityModels.SimpleMessageResponse> sendPhoneCode(@Body AccountSecurityModels.SendPhoneCodeRequest body);

    /**
     * A DELETE with no body and no parameters.
     */
    @DELETE("api/user/account")
    Call<AccountSecurityModels.SimpleMessageResponse> deleteAccount();
}
