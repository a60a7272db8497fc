/*
 * Builds the profile tab from the identity that UserIdentityManager stores locally: nickname,
 * short UID and avatar. A background profile fetch writes the server's id, nickname and avatar
 * into that store, and the views are then redrawn from it. onCreateView wires the action and
 * settings rows and draws the local profile, so the tab works without login. onResume fetches
 * again, so a login or logout done elsewhere shows up here. Logout clears the token store and the
 * "user_profile" preferences, then starts LoginActivity in a fresh task. The language choice is
 * saved in "app_settings" and takes full effect once MainActivity is relaunched.
 */
package com.prilara.app.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.PrilaraApplication;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.databinding.FragmentProfileBinding;
import com.prilara.app.identity.UserIdentityManager;
import com.prilara.app.network.ApiClient;
import com.prilara.app.network.api.UserApi;
import com.prilara.app.network.model.UserProfile;
import com.prilara.app.ui.auth.LoginActivity;
import com.prilara.app.ui.settings.DeviceManagementActivity;
import com.prilara.app.ui.settings.NotificationsPermissionsActivity;
import com.prilara.app.util.AvatarUtils;

import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * Valid only between onCreateView and onDestroyView, where it is set to null. Code that runs
     * later, such as network callbacks, must not assume it is set.
     */
    private FragmentProfileBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentProfileBinding.inflate(inflater, container, false);
        // Order matters for the edit button. setupActions first gives it a toast listener, and
        // setupDefaultProfile later replaces that with the edit dialog, since a view keeps only
        // one click listener.
        setupActions();
        bindNewSettingsRows();
        updateMembershipStatus();
        // 首先显示默认资料，保证未登录也正常
        setupDefaultProfile();
        return binding.getRoot();
    }

    private String formatExpireForDisplay(String raw) {
        if (raw == null) return "-";
        try {
            String s = raw.trim().replace('T', ' ');
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
            int dot = s.indexOf('.');
            if (dot > 0) s = s.substring(0, dot);
            // 去除时区偏移，如 +08:00 或 -05:00
            int plus = s.indexOf('+');
            int minus = s.indexOf('-', 10);
            int offset = plus > 0 ? plus : (minus > 0 ? minus : -1);
            if (offset > 0) s = s.substring(0, offset).trim();
            // yyyy-MM-dd HH:mm，时间过短则只返回日期
            String[] parts = s.split(" ");
            if (parts.length == 2) {
                String date = parts[0];
                String time = parts[1];
                if (time.length() >= 5) return date + " " + time.substring(0, 5);
                return date;
            }
            if (s.length() >= 10) return s.substring(0, 10);
            return s;
        } catch (Throwable ignored) { return raw; }
    }

    private void fetchAndApplyUserProfile() {
        try {
            // The outer try only covers the setup, for example requireContext throwing when
            // detached. Code inside the callback runs later and is outside it.
            String token = new TokenStore(requireContext()).getAccessToken();
            if (token == null || token.trim().isEmpty()) return; // 未登录则不请求
            UserApi api = ApiClient.get(requireContext(), token).create(UserApi.class);
            api.getUserProfile().enqueue(new Callback<UserProfile>() {
                @Override
                public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                    // The response can arrive after the fragment is detached. Without this guard,
                    // requireContext would throw.
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        UserProfile profile = response.body();
                        UserIdentityManager identityManager = new UserIdentityManager(requireContext());
                        // The store is written first, then setupDefaultProfile reads it back, so
                        // the views show the stored values rather than the raw response.
                        identityManager.updateFromServer(profile.id, profile.nickname, profile.avatar);
                        setupDefaultProfile(); // 刷新界面显示本地最新数据
                    }
                }
                // Failures are dropped silently; the locally stored profile stays on screen.
                @Override public void onFailure(Call<UserProfile> call, Throwable t) { /* ignore */ }
            });
        } catch (Throwable ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 页面可见时刷新用户状态，避免登录/退出后显示未更新
        refreshUserProfile();
    }

    /**
     * The fetch returns at once, so the call below draws the current local state right away. The
     * fetch callback draws again if the server answers.
     */
    private void refreshUserProfile() {
        // 先尝试拉取/应用最新数据
        fetchAndApplyUserProfile();
        // 再刷新一次界面（即使接口失败，也反映本地状态）
        setupDefaultProfile();
    }

    private void doLogout() {
        try {
            // The token is cleared first, so later screens that read TokenStore see the user as
            // logged out even if a step below fails.
            new TokenStore(requireContext()).clear();
            // 清理用户资料缓存（仅清理本地UI缓存，不影响服务器数据）
            clearUserProfileCache();
            Toast.makeText(requireContext(), "已退出登录", Toast.LENGTH_SHORT).show();
            // 会员状态显示为“未登录”
            if (binding != null && binding.textMembership != null) {
                binding.textMembership.setText("会员：未登录");
            }
            // 跳转到登录页，防止继续停留在个人中心
            Intent intent = new Intent(requireContext(), LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the task before
            // LoginActivity starts, so Back cannot return to the profile.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // 用户按返回时不回到个人中心
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (Throwable t) {
            Toast.makeText(requireContext(), "退出失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void clearUserProfileCache() {
        // Clears the whole "user_profile" preferences file. apply() writes to disk in the
        // background but updates the in-memory copy at once.
        SharedPreferences sp = requireContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    private void setupActions() {
        // This listener is temporary; setupDefaultProfile replaces it with the edit dialog.
        binding.btnEditProfile.setOnClickListener(v -> {
            Toast.makeText(requireContext(), getString(R.string.edit_profile_feature_developing), Toast.LENGTH_SHORT).show();
        });
        // 打开系统通知设置
        binding.btnNotifications.setOnClickListener(v -> openAppNotificationSettings());
        binding.btnSettings.setOnClickListener(v -> openAppDetailsSettings());
        binding.btnOpenMembership.setOnClickListener(v -> startActivity(new Intent(requireContext(), com.prilara.app.ui.membership.MembershipActivity.class)));
        // The binding fields are null-checked so this still runs when the inflated layout lacks a
        // given row.
        if (binding.rowLogout != null) {
            binding.rowLogout.setOnClickListener(v -> doLogout());
        }
    }

    private void bindNewSettingsRows() {
        if (binding.rowDeviceManagement != null) {
            binding.rowDeviceManagement.setOnClickListener(v -> startActivity(new Intent(requireContext(), DeviceManagementActivity.class)));
        }
        if (binding.rowNotificationsPermissions != null) {
            binding.rowNotificationsPermissions.setOnClickListener(v -> startActivity(new Intent(requireContext(), NotificationsPermissionsActivity.class)));
        }
        if (binding.rowPrivacyPolicy != null) {
            binding.rowPrivacyPolicy.setOnClickListener(v -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/pages/privacy.html"));
                    startActivity(i);
                } catch (Throwable t) { Toast.makeText(requireContext(), "无法打开隐私政策", Toast.LENGTH_SHORT).show(); }
            });
        }
        if (binding.rowLanguage != null) {
            binding.rowLanguage.setOnClickListener(v -> showLanguageSelector());
            // Fills in the language label as soon as the row is wired, before any choice is made.
            updateCurrentLanguageDisplay();
        }
    }

    /**
     * The label gets the free-version text but is hidden. Later text changes, such as the logout
     * message, stay invisible unless something shows it again.
     */
    private void updateMembershipStatus() {
        if (binding.textMembership == null) return;
        
        // 设置为免费会员状态并隐藏会员标识
        binding.textMembership.setText(getString(R.string.free_version));
        binding.textMembership.setVisibility(View.GONE);
    }

    private void openAppNotificationSettings() {
        try {
            Intent i;
            // API 26 and above open the app's own notification page via the package extra. Older
            // versions open the general app details page through a "package:" URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
            } else {
                i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + requireContext().getPackageName()));
            }
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(requireContext(), getString(R.string.cannot_open_notification_settings), Toast.LENGTH_SHORT).show();
        }
    }

    private void openAppDetailsSettings() {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + requireContext().getPackageName()));
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(requireContext(), getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show();
        }
    }

    // 设置默认资料（未登录也能显示）
    private void setupDefaultProfile() {
        // 使用统一的用户身份管理器
        UserIdentityManager identityManager = new UserIdentityManager(requireContext());
        
        // 获取用户信息
        String nickname = identityManager.getNickname();
        // Called from onCreateView, refreshUserProfile and the fetch callback. It rebuilds the
        // nickname, UID and avatar from the identity store each time, so running it repeatedly is
        // expected.
        String shortId = identityManager.getShortId();
        
        // 设置昵称和UID
        if (binding.textNickname != null) {
            binding.textNickname.setText(nickname);
        }
        if (binding.textUid != null) {
            binding.textUid.setText(getString(R.string.uid_prefix) + shortId);
        }
        // 头像：优先显示服务端头像，其次基于UID生成，最后回退到本地彩色背景
        if (binding.imgAvatar != null) {
            // Priority order: the stored server avatar URL, then an image from the DiceBear avatar
            // service seeded with the UID, then a plain background colour derived from the
            // nickname.
            String avatarUrl = identityManager.getAvatarUrl();
            boolean loaded = false;
            try {
                if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
                    Glide.with(this)
                            .load(avatarUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(binding.imgAvatar);
                    // Set as soon as the Glide request is queued. If the image later fails to
                    // load, the colour fallback is not applied.
                    loaded = true;
                } else {
                    String uid = identityManager.getUid();
                    if (uid != null && !uid.isEmpty()) {
                        // The UID is URL-encoded so any character is safe in the seed query. The
                        // checked encoding exception is caught below and leaves loaded false.
                        String dicebearUrl = "https://api.dicebear.com/7.x/avataaars/png?seed=" + URLEncoder.encode(uid, "UTF-8");
                        Glide.with(this)
                                .load(dicebearUrl)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(binding.imgAvatar);
                        loaded = true;
                    }
                }
            } catch (Throwable ignored) {}
            if (!loaded) {
                // Reached when no avatar URL and no UID exist, or when building the request threw.
                binding.imgAvatar.setBackgroundColor(AvatarUtils.getAvatarColor(nickname));
            }
        }
        
        // 设置点击事件
        if (binding.btnEditProfile != null) {
            // Replaces the toast listener from setupActions; every redraw binds the same dialog
            // again.
            binding.btnEditProfile.setOnClickListener(v -> showEditProfileDialog());
        }
    }

    /**
     * Edits only the local nickname through UserIdentityManager; no server call is made here.
     */
    private void showEditProfileDialog() {
        // 创建编辑资料对话框
        UserIdentityManager identityManager = new UserIdentityManager(requireContext());
        String currentNickname = identityManager.getNickname();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.edit_profile_title));
        
        // 创建编辑框
        EditText editText = new EditText(requireContext());
        editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        editText.setText(currentNickname);
        editText.setHint(getString(R.string.username_hint));
        builder.setView(editText);
        
        builder.setPositiveButton(getString(R.string.save_profile), (dialog, which) -> {
            String newNickname = editText.getText().toString().trim();
            // The input is trimmed, and an empty result is ignored without a message. The dialog
            // still closes, since the positive button dismisses it.
            if (!newNickname.isEmpty()) {
                // 更新用户信息
                identityManager.setNickname(newNickname);
                
                // 更新UI
                if (binding.textNickname != null) {
                    // Updates the views directly instead of calling setupDefaultProfile, so the
                    // avatar image and UID are not reloaded.
                    binding.textNickname.setText(newNickname);
                }
                if (binding.imgAvatar != null) {
                    binding.imgAvatar.setBackgroundColor(AvatarUtils.getAvatarColor(newNickname));
                }
                
                Toast.makeText(requireContext(), getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    // 显示语言选择对话框
    private void showLanguageSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.select_language));
        
        // This array and languageCodes are parallel and both hold 17 entries in the same order.
        // The tapped index selects the code, and "in" pairs with the Indonesian label here and in
        // getLanguageName.
        final String[] languages = {
            "English", "中文", "Español", "Français", "Deutsch", "日本語", 
            "Português", "한국어", "Русский", "العربية", "हिन्दी", "Türkçe", 
            "Tiếng Việt", "ไทย", "Bahasa Indonesia", "Nederlands", "Polski"
        };
        
        final String[] languageCodes = {
            "en", "zh", "es", "fr", "de", "ja", "pt", "ko", "ru", "ar", 
            "hi", "tr", "vi", "th", "in", "nl", "pl"
        };
        
        builder.setItems(languages, (dialog, which) -> {
            String selectedLanguage = languageCodes[which];
            changeLanguage(selectedLanguage);
        });
        
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }
    
    // 切换语言
    private void changeLanguage(String languageCode) {
        // 保存语言设置
        SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so updateCurrentLanguageDisplay below
        // already reads the new code.
        prefs.edit().putString("app_language", languageCode).apply();
        
        // 更新当前语言显示
        updateCurrentLanguageDisplay();
        
        // 提示用户重启以应用新语言
        if (getActivity() != null) {
            // 获取应用新语言后的上下文
            Context updatedContext = PrilaraApplication.applyLanguage(requireActivity());
            
            // 显示重启确认对话框
            new AlertDialog.Builder(requireActivity())
                .setTitle(updatedContext.getString(R.string.language_changed))
                .setMessage(updatedContext.getString(R.string.language_restart_message))
                .setPositiveButton(updatedContext.getString(R.string.restart_now), (dialog, which) -> {
                    // 重启应用
                    Intent intent = new Intent(requireActivity(), 
                        MainActivity.class);
                    // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task with all older
                    // activities removed, so every screen is rebuilt under the newly saved
                    // language.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                   Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Also finishes the hosting activity explicitly after the relaunch.
                    requireActivity().finish();
                })
                .setNegativeButton(updatedContext.getString(R.string.restart_later), null)
                .show();
        } else {
            // 降级方案：显示简单提示
            Toast.makeText(requireContext(), getString(R.string.language_change_restart_needed), 
                         Toast.LENGTH_LONG).show();
        }
    }
    
    // 更新当前语言显示
    private void updateCurrentLanguageDisplay() {
        if (binding.textCurrentLanguage != null) {
            SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            // With nothing saved yet, the label shows "zh" (Chinese), matching the fallback in
            // getLanguageName.
            String currentLang = prefs.getString("app_language", "zh");
            String languageName = getLanguageName(currentLang);
            binding.textCurrentLanguage.setText(languageName);
        }
    }
    
    // 获取语言名称
    private String getLanguageName(String languageCode) {
        // Any unknown code shows the Chinese label, the same as the default in
        // updateCurrentLanguageDisplay.
        switch (languageCode) {
            case "en": return "English";
            case "zh": return "中文";
            case "es": return "Español";
            case "fr": return "Français";
            case "de": return "Deutsch";
            case "ja": return "日本語";
            case "pt": return "Português";
            case "ko": return "한국어";
            case "ru": return "Русский";
            case "ar": return "العربية";
            case "hi": return "हिन्दी";
            case "tr": return "Türkçe";
            case "vi": return "Tiếng Việt";
            case "th": return "ไทย";
            case "in": return "Bahasa Indonesia";
            case "nl": return "Nederlands";
            case "pl": return "Polski";
            default: return "中文";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding with the view hierarchy. Anything that still dereferences it after
        // this point would hit null.
        binding = null;
    }
}
