/*
 * Wraps the token pair that every authentication call returns.
 */
package com.prilara.app.network.model;

/**
 * 登录相关响应体。
 */
public class AuthResponse {

    /** 后端签发的令牌 */
    public static class TokenUserResponse {
        public String accessToken;
        public String refreshToken;
    }
}
