/*
 * Declares the backend's authentication endpoints for Retrofit. Each method posts a request body
 * and returns a call that has not run yet; every response type carries an access and refresh token
 * pair.
 */
package com.prilara.app.network.api;

import com.prilara.app.network.model.AuthRequest;
import com.prilara.app.network.model.AuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 后端登录接口：用 Firebase / Google 的 ID 令牌换取后端令牌，邮箱注册，刷新访问令牌。
 */
public interface AuthApi {
    /**
     * Exchanges a stored refresh token for a new token pair.
     */
    @POST("api/auth/refresh")
    Call<AuthResponse.TokenUserResponse> refresh(@Body AuthRequest.RefreshRequest body);

    @POST("api/auth/google")
    Call<AuthResponse.TokenUserResponse> googleSignin(@Body AuthRequest.GoogleSigninRequest body);

    @POST("api/auth/firebase")
    Call<AuthResponse.TokenUserResponse> firebaseSignin(@Body AuthRequest.FirebaseSigninRequest body);

    @POST("api/auth/email/register")
    Call<AuthResponse.TokenUserResponse> emailRegister(@Body AuthRequest.EmailRegisterRequest body);
}
