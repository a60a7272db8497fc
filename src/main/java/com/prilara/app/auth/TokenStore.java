/*
 * Keeps the access and refresh tokens in the private auth_tokens preferences. saveTokens writes
 * both keys together and clear removes both, each with commit, so the change is on disk before the
 * call returns.
 */
package com.prilara.app.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 后端令牌存储：访问令牌和刷新令牌保存在 SharedPreferences 中，未保存时返回 null。
 */
public class TokenStore {
    private static final String PREFS = "auth_tokens";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";

    private final SharedPreferences prefs;

    public TokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS, null);
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH, null);
    }

    /**
     * A null value for either argument removes that key, so getAccessToken or getRefreshToken
     * returns null afterwards.
     */
    public void saveTokens(String access, String refresh) {
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).commit();
    }

    public void clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).commit();
    }
}
