/*
 * Account and security settings screen with three actions: change password, bind a phone number
 * and delete the account. Each row opens an AlertDialog that checks input locally, then sends a
 * request through the UserApi built by ApiClient and reports the SimpleMessageResponse as a toast.
 * A request counts as done only when the HTTP response is successful, has a body and that body's
 * success flag is true. Other responses show parseErr detail, and transport failures show the
 * exception message. Deleting the account also clears the stored tokens and restarts at the login
 * screen in a fresh task.
 */
package com.prilara.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilara.app.auth.TokenStore;
import com.prilara.app.databinding.ActivityAccountSecurityBinding;
import com.prilara.app.network.ApiClient;
import com.prilara.app.network.api.UserApi;
import com.prilara.app.network.model.AccountSecurityModels;
import com.prilara.app.ui.auth.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountSecurityActivity extends AppCompatActivity {
    /**
     * View binding is set in onCreate and cleared in onDestroy; the network callbacks use the
     * activity reference rather than the binding.
     */
    private ActivityAccountSecurityBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAccountSecurityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar();
        setupActions();
    }

    private void setupToolbar() {
        // The toolbar becomes the action bar, and its up arrow simply finishes this screen.
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("账户与安全");
        }
        binding.toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Each row gets a click handler only if the binding holds it, so a layout without a row leaves
     * that action unreachable.
     */
    private void setupClickHandlers() {
        if (binding.rowChangePassword != null) {
            binding.rowChangePassword.setOnClickListener(v -> showChangePasswordDialog());
        }
        if (binding.rowBindPhone != null) {
            binding.rowBindPhone.setOnClickListener(v -> showBindPhoneDialog());
        }
        if (binding.rowDeleteAccount != null) {
            binding.rowDeleteAccount.setOnClickListener(v -> confirmAndDeleteAccount());
        }
    }

    /**
     * Builds the three password fields in code rather than from a layout, stacked vertically
     * inside the dialog.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("修改密码");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText currentPasswordInput = new EditText(this);
        currentPasswordInput.setHint("请输入当前密码");
        // The password variation masks typed characters in each of the three fields.
        currentPasswordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(currentPasswordInput);

        final EditText newPasswordInput = new EditText(this);
        newPasswordInput.setHint("请输入新密码");
        newPasswordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(newPasswordInput);

        final EditText confirmPasswordInput = new EditText(this);
        confirmPasswordInput.setHint("请确认新密码");
        confirmPasswordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(confirmPasswordInput);

        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton("确认修改", (dialog, which) -> {
            // Inputs are trimmed, so leading or trailing spaces never reach the request; for
            // example, " abc " is sent as "abc".
            String currentPwd = currentPasswordInput.getText().toString().trim();
            String newPwd = newPasswordInput.getText().toString().trim();
            String confirmPwd = confirmPasswordInput.getText().toString().trim();

            // A check failure only shows a toast. AlertDialog buttons close the dialog on click,
            // so the user must reopen it to retry.
            if (currentPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) {
                Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the two new entries are compared here; the current password is sent with the
            // request and not checked locally.
            if (!newPwd.equals(confirmPwd)) {
                Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }

            AccountSecurityModels.ChangePasswordRequest request =
                    new AccountSecurityModels.ChangePasswordRequest(currentPwd, newPwd);
            // enqueue runs the request asynchronously and reports back through the callback, so
            // the dialog has already closed when the result toast appears.
            ApiClient.get(this, null).create(UserApi.class)
                    .changePassword(request)
                    .enqueue(new Callback<AccountSecurityModels.SimpleMessageResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Response<AccountSecurityModels.SimpleMessageResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(AccountSecurityActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AccountSecurityActivity.this, "修改失败" + parseErr(response), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Throwable t) {
                            Toast.makeText(AccountSecurityActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        });

        dialogBuilder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }

    private void setupActions() {
        setupClickHandlers();
    }

    /**
     * One dialog serves both steps: the positive button requests a code for the entered phone, and
     * the neutral button submits the phone and code together.
     */
    private void showBindPhoneDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("绑定手机号");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        final EditText phoneInput = new EditText(this);
        phoneInput.setHint("请输入手机号");
        // The phone and number input types select matching keyboards for the two fields.
        phoneInput.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneInput);

        final EditText codeInput = new EditText(this);
        codeInput.setHint("请输入验证码");
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(codeInput);

        dialogBuilder.setView(layout);

        dialogBuilder.setPositiveButton("发送验证码", (dialog, which) -> {
            String phone = phoneInput.getText().toString().trim();
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            sendPhoneCode(phone);
        });

        dialogBuilder.setNeutralButton("确认绑定", (dialog, which) -> {
            String phone = phoneInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            // Binding needs both fields filled; the code received from an earlier send has to be
            // typed in here.
            if (phone.isEmpty() || code.isEmpty()) {
                Toast.makeText(this, "请填写手机号和验证码", Toast.LENGTH_SHORT).show();
                return;
            }

            AccountSecurityModels.BindPhoneRequest request =
                    new AccountSecurityModels.BindPhoneRequest(phone, code);
            ApiClient.get(this, null).create(UserApi.class)
                    .bindPhone(request)
                    .enqueue(new Callback<AccountSecurityModels.SimpleMessageResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Response<AccountSecurityModels.SimpleMessageResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(AccountSecurityActivity.this, "手机号绑定成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AccountSecurityActivity.this, "绑定失败" + parseErr(response), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Throwable t) {
                            Toast.makeText(AccountSecurityActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        });

        dialogBuilder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }

    /**
     * Deletion runs only after this confirmation; cancel just closes the dialog.
     */
    private void confirmAndDeleteAccount() {
        new AlertDialog.Builder(this)
                .setTitle("确认注销")
                .setMessage("注销账户将清除您在本设备的登录状态。是否继续？")
                .setPositiveButton("确认注销", (d, w) -> doDeleteAccount())
                .setNegativeButton("取消", (d, w) -> d.dismiss())
                .show();
    }

    /**
     * Requests a verification code for the given phone; the success toast echoes that phone number
     * back.
     */
    private void sendPhoneCode(String phone) {
        AccountSecurityModels.SendPhoneCodeRequest request =
                new AccountSecurityModels.SendPhoneCodeRequest(phone);
        ApiClient.get(this, null).create(UserApi.class)
                .sendPhoneCode(request)
                .enqueue(new Callback<AccountSecurityModels.SimpleMessageResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Response<AccountSecurityModels.SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(AccountSecurityActivity.this, "验证码已发送到 " + phone, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AccountSecurityActivity.this, "发送失败" + parseErr(response), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Throwable t) {
                        Toast.makeText(AccountSecurityActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the deletion request. Local tokens and navigation change only on a reported success,
     * so a failed or errored call leaves the stored login in place.
     */
    private void doDeleteAccount() {
        ApiClient.get(this, null).create(UserApi.class)
                .deleteAccount()
                .enqueue(new Callback<AccountSecurityModels.SimpleMessageResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Response<AccountSecurityModels.SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(AccountSecurityActivity.this, "账户已注销", Toast.LENGTH_SHORT).show();
                            // 清除本地登录状态并跳转登录页
                            new TokenStore(AccountSecurityActivity.this).clear();
                            Intent intent = new Intent(AccountSecurityActivity.this, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK replaces the whole back stack with
                            // the login screen, so Back cannot return to signed-in screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(AccountSecurityActivity.this, "注销失败" + parseErr(response), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<AccountSecurityModels.SimpleMessageResponse> call, @NonNull Throwable t) {
                        Toast.makeText(AccountSecurityActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds the suffix for failure toasts: the raw error body text after a colon when one exists,
     * otherwise the HTTP code in parentheses. For example, a 200 reply whose body has success
     * false has no error body and yields " (200)". If reading the body throws, the result also
     * falls back to the code.
     */
    private String parseErr(Response<?> response) {
        try {
            if (response.errorBody() != null) return ": " + response.errorBody().string();
        } catch (Exception ignored) {}
        return " (" + response.code() + ")";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the binding releases the view hierarchy once the activity is destroyed.
        binding = null;
    }
}
