/*
 * Decides which identity the app shows: the cached backend profile while an access token is
 * stored, otherwise a random identifier kept on this device. Two preference files keep these
 * apart. The profile file is filled through updateFromServer and setNickname. The local file holds
 * a UUID that is created the first time it is needed and survives sign-out. Sign-in state is not
 * cached; every read checks it afresh through the token store.
 */
package com.prilara.app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;

import java.util.Locale;
import java.util.UUID;

/**
 * 统一的用户身份：登录后使用后端资料（用户ID、昵称、头像），未登录时使用本机生成并保存的本地身份。
 */
public class UserIdentityManager {
    /** 后端资料缓存（退出登录时由个人中心清空） */
    private static final String PREFS_PROFILE = "user_profile";
    /** 本机身份，退出登录后保持不变 */
    private static final String PREFS_LOCAL = "user_identity";
    private static final String KEY_SERVER_UID = "server_uid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_LOCAL_UID = "local_uid";

    private final Context context;
    private final SharedPreferences profile;
    private final SharedPreferences local;

    public UserIdentityManager(Context context) {
        // The application context is kept so the instance can outlive the caller's activity
        // without holding on to it.
        this.context = context.getApplicationContext();
        profile = this.context.getSharedPreferences(PREFS_PROFILE, Context.MODE_PRIVATE);
        local = this.context.getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
    }

    /** 保存后端返回的资料 */
    public void updateFromServer(String id, String nickname, String avatarUrl) {
        SharedPreferences.Editor editor = profile.edit();
        // An empty id or nickname leaves the stored value unchanged, but the avatar URL is always
        // overwritten, so a null avatar from the server removes the cached one.
        if (!TextUtils.isEmpty(id)) editor.putString(KEY_SERVER_UID, id);
        if (!TextUtils.isEmpty(nickname)) editor.putString(KEY_NICKNAME, nickname);
        editor.putString(KEY_AVATAR_URL, avatarUrl);
        // commit writes synchronously, so a following getUid or getNickname, on this or any other
        // instance, sees the new values.
        editor.commit();
    }

    public void setNickname(String nickname) {
        profile.edit().putString(KEY_NICKNAME, nickname).commit();
    }

    public String getNickname() {
        String nickname = profile.getString(KEY_NICKNAME, null);
        // Falls back to the localized default name when nothing, or an empty string, was stored.
        return TextUtils.isEmpty(nickname) ? context.getString(R.string.prilara_user) : nickname;
    }

    /** 已登录且取到后端资料时为账户ID，否则为本机ID */
    public String getUid() {
        String serverUid = profile.getString(KEY_SERVER_UID, null);
        // A server id left over from a signed-out session is ignored, because the token check
        // fails.
        if (isSignedIn() && !TextUtils.isEmpty(serverUid)) {
            return serverUid;
        }
        return getLocalUid();
    }

    /** 界面显示用的短ID：UID 去掉分隔符后的前 8 位 */
    public String getShortId() {
        // Example: a local UID 3f2a9c1e-7b40-... becomes 3F2A9C1E; an id shorter than 8 characters
        // is returned whole, upper-cased.
        String compact = getUid().replace("-", "");
        return compact.substring(0, Math.min(8, compact.length())).toUpperCase(Locale.ROOT);
    }

    public String getAvatarUrl() {
        // Returns null while signed out, even if an avatar is still cached.
        return isSignedIn() ? profile.getString(KEY_AVATAR_URL, null) : null;
    }

    private boolean isSignedIn() {
        // A new token store is built on each call, so sign-in and sign-out take effect without
        // recreating this manager.
        return !TextUtils.isEmpty(new TokenStore(context).getAccessToken());
    }

    private String getLocalUid() {
        String uid = local.getString(KEY_LOCAL_UID, null);
        // Created once and then reused; commit puts it on disk before it is returned, so later
        // calls return the same id.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            local.edit().putString(KEY_LOCAL_UID, uid).commit();
        }
        return uid;
    }
}
