/*
 * Groups the request bodies sent by the authentication calls; each is a plain holder whose
 * constructor fills every public field.
 */
package com.prilara.app.network.model;

/**
 * 登录相关请求体。
 */
public class AuthRequest {

    public static class RefreshRequest {
        public String refreshToken;
        public RefreshRequest(String refreshToken) { this.refreshToken = refreshToken; }
    }

    /**
     * Google and Firebase sign-in carry the same single idToken field but are separate types, one
     * per endpoint.
     */
    public static class GoogleSigninRequest {
        public String idToken;
        public GoogleSigninRequest(String idToken) { this.idToken = idToken; }
    }

    public static class FirebaseSigninRequest {
        public String idToken;
        public FirebaseSigninRequest(String idToken) { this.idToken = idToken; }
    }

    /**
     * Carries the nickname along with the credentials, so registration sends all three in a single
     * request.
     */
    public static class EmailRegisterRequest {
        public String email;
        public String password;
        public String nickname;
        public EmailRegisterRequest(String email, String password, String nickname) {
            this.email = email;
            this.password = password;
            this.nickname = nickname;
        }
    }
}
