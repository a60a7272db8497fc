/*
 * Groups the request and response bodies for the account-security calls as static nested holders
 * with public fields.
 */
package com.prilara.app.network.model;

/**
 * 账户与安全的请求和响应体。
 */
public class AccountSecurityModels {

    public static class ChangePasswordRequest {
        public String currentPassword;
        public String newPassword;
        public ChangePasswordRequest(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }
    }

    public static class SendPhoneCodeRequest {
        public String phone;
        public SendPhoneCodeRequest(String phone) { this.phone = phone; }
    }

    public static class BindPhoneRequest {
        public String phone;
        public String code;
        public BindPhoneRequest(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    /**
     * Declares only a success flag; any other field in the response has no counterpart here.
     */
    public static class SimpleMessageResponse {
        public boolean success;
    }
}
