/*
 * Holds the user profile as returned by the backend, with every field kept as a string.
 */
package com.prilara.app.network.model;

/**
 * 后端用户资料。
 */
public class UserProfile {
    public String id;
    public String nickname;
    public String avatar;
    /** 会员到期时间（ISO 格式），未开通为空 */
    public String membershipExpireAt;
}
