/*
 * Shows the membership screen, whose status line holds the current user's membership expiry. The
 * expiry is fetched from the user profile endpoint with the stored access token. onCreate binds
 * the views, hides the WeChat and Alipay buttons and fixes the plan choice to the standard monthly
 * plan. It also wires the PayPal button to open WebPayActivity with that plan id, and the
 * free-upgrade button to a timed activation message. Both onCreate and onResume call loadProfile,
 * so the status is fetched again each time the screen comes back to the foreground. Each load
 * first sends the user to LoginActivity and finishes when no token is stored.
 */
package com.prilara.app.ui.membership;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.network.ApiClient;
import com.prilara.app.network.api.UserApi;
import com.prilara.app.network.model.UserProfile;
import com.prilara.app.ui.auth.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MembershipActivity extends AppCompatActivity {

    private TextView txtStatus;
    private RadioGroup planGroup;
    private RadioButton planTrial;
    private RadioButton planStandard;
    private RadioButton planPro;
    private Button btnPayWeChat;
    private Button btnPayAlipay;
    private ProgressBar progress;

    /**
     * This plan id is sent to WebPayActivity. onCreate resets it to the same standard monthly id
     * and disables the other two radio buttons, so nothing in this class changes it afterwards.
     */
    private String selectedPlanId = "standard_month";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);

        setupToolbar();

        txtStatus = findViewById(R.id.text_membership_status);
        planGroup = findViewById(R.id.plan_group);
        planTrial = findViewById(R.id.plan_trial);
        planStandard = findViewById(R.id.plan_standard);
        planPro = findViewById(R.id.plan_pro);
        // Kept local because only its click listener is needed; the null check below lets a layout
        // without this id still open the screen.
        Button btnFreeUpgrade = findViewById(R.id.btn_free_upgrade); // 免费会员按钮
        progress = findViewById(R.id.progress);
        btnPayWeChat = findViewById(R.id.btn_pay_wechat);
        btnPayAlipay = findViewById(R.id.btn_pay_alipay);
        // The lambda reads selectedPlanId when tapped, not when bound, so the extra carries the
        // plan id current at click time.
        findViewById(R.id.btn_pay_paypal).setOnClickListener(v -> startActivity(new Intent(this, com.prilara.app.ui.pay.WebPayActivity.class)
                .putExtra(com.prilara.app.ui.pay.WebPayActivity.EXTRA_PROVIDER, "paypal").putExtra(com.prilara.app.ui.pay.WebPayActivity.EXTRA_PLAN_ID, selectedPlanId)));

        // 免费会员按钮点击事件
        if (btnFreeUpgrade != null) {
            btnFreeUpgrade.setOnClickListener(v -> startFreeMembership());
        }

        // 隐藏支付按钮
        if (btnPayWeChat != null) btnPayWeChat.setVisibility(View.GONE);
        if (btnPayAlipay != null) btnPayAlipay.setVisibility(View.GONE);

        // 默认选中标准版，禁用其他套餐
        selectedPlanId = "standard_month";
        // Checked and enabled states come from here rather than from any saved choice, so after
        // recreation the standard plan is checked again.
        planStandard.setChecked(true);
        planTrial.setEnabled(false);
        planPro.setEnabled(false);

        // 初始化加载
        loadProfile();
    }

    @Override
    protected void onResume() {
        // Because onResume follows onCreate, the first display sends two profile requests. Both
        // write the same text view and share one progress bar, so the first response to arrive
        // hides the bar.
        super.onResume();
        // 刷新信息
        loadProfile();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional; when present, its up arrow simply finishes this activity.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("会员中心");
            }
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    private void setupPlanSelection() {
        // 禁用其他套餐，只启用标准版
        planTrial.setEnabled(false);
        planPro.setEnabled(false);
        planStandard.setEnabled(true);
        
        // 设置默认选中标准版
        selectedPlanId = "standard_month";
        planStandard.setChecked(true);
        planTrial.setChecked(false);
        planPro.setChecked(false);
    }

    private String getPlanName(String planId) {
        switch (planId) {
            case "trial_month": return "体验版";
            case "standard_month": return "标准版";
            case "pro_month": return "高级版";
            default: return "未知套餐";
        }
    }

    /**
     * finish() only schedules the end of the activity and does not stop the caller. Each caller
     * therefore reads the token again and returns on its own when it is null.
     */
    private void ensureLoginOrRedirect() {
        TokenStore tokenStore = new TokenStore(this);
        if (tokenStore.getAccessToken() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            Intent it = new Intent(this, LoginActivity.class);
            startActivity(it);
            finish();
        }
    }

    /**
     * Uses a fresh TokenStore after the login check. The request runs asynchronously, and both
     * outcomes hide the progress bar before touching the status text.
     */
    private void loadProfile() {
        ensureLoginOrRedirect();
        TokenStore tokenStore = new TokenStore(this);
        String token = tokenStore.getAccessToken();
        if (token == null) return;
        setLoading(true);
        UserApi api = ApiClient.get(this, token).create(UserApi.class);
        api.getUserProfile().enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                setLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    // A null or blank expiry shows "-" without calling the formatter; a failed or
                    // empty response also shows "-".
                    UserProfile p = response.body();
                    // 显示到期时间
                    String expire = (p.membershipExpireAt == null || p.membershipExpireAt.trim().isEmpty())
                            ? "-" : formatExpireForDisplay(p.membershipExpireAt);
                    txtStatus.setText(expire);
                } else {
                    txtStatus.setText("-");
                }
            }
            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                setLoading(false);
                txtStatus.setText("-");
            }
        });
    }

    /**
     * Reduces a timestamp to "date HH:mm". Pattern "yyyy-MM-ddTHH:mm:ss.SSSZ" becomes "yyyy-MM-dd
     * HH:mm:ss.SSS" once the T and the trailing Z are handled. The cut at the dot then leaves
     * "yyyy-MM-dd HH:mm:ss", and the split keeps "yyyy-MM-dd HH:mm".
     */
    private String formatExpireForDisplay(String raw) {
        if (raw == null) return "-";
        try {
            String s = raw;
            // 处理T和Z
            s = s.trim().replace('T', ' ');
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
            int dot = s.indexOf('.');
            if (dot > 0) s = s.substring(0, dot);
            // 去掉时区偏移部分（如 +08:00 或 -05:00）
            int plus = s.indexOf('+');
            // Starting at index 10 skips the date's hyphens at indices 4 and 7. Only a hyphen in
            // the time part, as in "HH:mm:ss-05:00", counts as an offset start.
            int minus = s.indexOf('-', 10); // 跳过日期中的'-'，在时间段查找
            // A '+' wins over '-'. The "> 0" tests treat a sign at index 0 as no offset.
            int offset = plus > 0 ? plus : (minus > 0 ? minus : -1);
            if (offset > 0) s = s.substring(0, offset).trim();
            // 返回到分钟： yyyy-MM-dd HH:mm，时间过短则只返回日期
            String[] parts = s.split(" ");
            // Exactly one space gives date and time. A time shorter than five characters falls
            // back to the date alone.
            if (parts.length == 2) {
                String date = parts[0];
                String time = parts[1];
                if (time.length() >= 5) return date + " " + time.substring(0, 5);
                return date;
            }
            // 无时间部分则返回日期
            if (s.length() >= 10) return s.substring(0, 10);
            return s;
        } catch (Throwable ignored) {
            return raw;
        }
    }

    private void setLoading(boolean loading) { progress.setVisibility(loading ? View.VISIBLE : View.GONE); }

    /**
     * 启动免费会员
     */
    private void startFreeMembership() {
        // After the login check, waits 2000 ms on a Handler tied to the calling UI thread's
        // looper. It then hides the progress bar, shows the activation toast and reloads the
        // profile. It sends no request itself, so the reloaded status is whatever the server
        // returns.
        ensureLoginOrRedirect();
        TokenStore tokenStore = new TokenStore(this);
        String token = tokenStore.getAccessToken();
        if (token == null) {
            return;
        }
        
        // 显示加载状态
        setLoading(true);
        
        // 模拟网络请求延迟
        new Handler().postDelayed(() -> {
            setLoading(false);
            Toast.makeText(this, "免费会员已激活！您现在可以享受所有功能。", Toast.LENGTH_LONG).show();
            
            // 刷新用户状态
            loadProfile();
        }, 2000); // 2秒延迟模拟网络请求
    }

    private String toChineseLevel(String level) {
        if (level == null) return "未开通";
        switch (level) {
            case "trial":
            case "trial_month": return "体验版";
            case "standard":
            case "standard_month": return "标准版";
            case "pro":
            case "pro_month": return "高级版";
            default: return level;
        }
    }
}
