/*
 * Signs a user in through Firebase email/password or Google Sign-In, then trades the resulting ID
 * token with the app's backend for access and refresh tokens, which saveTokensAndFinish stores
 * before opening MainActivity. The email path is a chain of Firebase tasks (sign in, reload,
 * verification check, fresh ID token) ending in a Retrofit call, guarded by a 15-second watchdog
 * posted on a main-thread Handler. setLoading is the shared busy toggle that each ending branch
 * turns off. The loginWatchdog field holds the one pending timer, so stopLoginWatchdog runs on
 * success, on failure and in onDestroy. The registration dialog creates a Firebase account, sends
 * a verification mail and registers with the backend, but does not log the user in.
 */
package com.prilara.app.ui.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.network.ApiClient;
import com.prilara.app.network.api.AuthApi;
import com.prilara.app.network.model.AuthRequest;
import com.prilara.app.network.model.AuthResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private Button btnLoginPwd, btnGoogleSignin;
    private TextView linkRegister, linkForget;
    private ImageButton btnBack;
    private ProgressBar progress;

    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleClient;
    /**
     * Matched in onActivityResult so that only the Google picker's result is handled; other
     * request codes fall through untouched.
     */
    private static final int RC_GOOGLE_SIGNIN = 9001;

    /**
     * Bound to the main looper so the watchdog Runnable touches views on the UI thread.
     */
    private Handler uiHandler;
    /**
     * The currently armed watchdog, or null when none is pending; stopLoginWatchdog needs this
     * exact instance to cancel it.
     */
    private Runnable loginWatchdog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 每次打开登录页面都重置 ApiClient
        ApiClient.reset();

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnLoginPwd = findViewById(R.id.btn_login_pwd);
        btnGoogleSignin = findViewById(R.id.btn_google_signin);
        linkRegister = findViewById(R.id.link_register);
        linkForget = findViewById(R.id.link_forget);
        btnBack = findViewById(R.id.btn_back);
        progress = findViewById(R.id.progress);

        // Created before any listener is wired, because startLoginWatchdog posts on it.
        uiHandler = new Handler(Looper.getMainLooper());
        
        firebaseAuth = FirebaseAuth.getInstance();

        btnBack.setOnClickListener(v -> finish());
        btnLoginPwd.setOnClickListener(v -> doEmailPasswordLogin());
        linkRegister.setOnClickListener(v -> showEmailRegisterDialog());
        linkForget.setOnClickListener(v -> sendResetEmail());

        // The Google button gets a listener only when Play services report SUCCESS; any other
        // status, or a Throwable from the check, hides it. This keeps startGoogleSignIn, which
        // dereferences googleClient, unreachable while googleClient is still null.
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                setupGoogleSignIn();
                btnGoogleSignin.setOnClickListener(v -> startGoogleSignIn());
            } else {
                // 无 Google Play 服务，隐藏 Google 按钮
                btnGoogleSignin.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
            btnGoogleSignin.setVisibility(View.GONE);
        }
    }

    private void setupGoogleSignIn() {
        // Asking for an ID token for the web client id is what makes account.getIdToken() non-null
        // later; without requestIdToken the exchange would always hit the empty-token branch.
        String webClientId = getString(R.string.default_web_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        googleClient = GoogleSignIn.getClient(this, gso);
    }

    private void startGoogleSignIn() {
        // Turns the spinner on before the picker opens; it is turned off in onActivityResult on
        // error or in the exchange callbacks.
        setLoading(true);
        startActivityForResult(googleClient.getSignInIntent(), RC_GOOGLE_SIGNIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGNIN) {
            // A cancelled or failed picker surfaces as an ApiException from getResult, caught
            // below with its status code shown.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account and a missing token both fall into the empty-token branch.
                String idToken = account == null ? null : account.getIdToken();
                if (!TextUtils.isEmpty(idToken)) {
                    doGoogleSigninExchange(idToken);
                } else {
                    setLoading(false);
                    Toast.makeText(this, "Google登录失败(空令牌)", Toast.LENGTH_SHORT).show();
                }
            } catch (ApiException e) {
                setLoading(false);
                Toast.makeText(this, "Google登录异常:" + e.getStatusCode(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doGoogleSigninExchange(String idToken) {
        // The Google path arms no watchdog, so the spinner is cleared only by these two callbacks.
        api().googleSignin(new AuthRequest.GoogleSigninRequest(idToken))
             .enqueue(new Callback<AuthResponse.TokenUserResponse>() {
                @Override
                public void onResponse(Call<AuthResponse.TokenUserResponse> call, Response<AuthResponse.TokenUserResponse> resp) {
                    setLoading(false);
                    // Success needs a 2xx status and a parsed body; a 401 reply shows
                    // "后端登录失败:401".
                    if (resp.isSuccessful() && resp.body() != null) {
                        saveTokensAndFinish(resp.body());
                    } else {
                        Toast.makeText(LoginActivity.this, "后端登录失败:" + resp.code(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<AuthResponse.TokenUserResponse> call, Throwable t) {
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void doEmailPasswordLogin() {
        // The email is trimmed and lowercased and the password trimmed, the same normalization the
        // registration dialog applies, so the Firebase credentials match what was registered.
        String email = etEmail.getText().toString().trim().toLowerCase();
        String pwd = etPassword.getText().toString().trim();
        if (!isEmail(email)) { Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show(); return; }
        if (TextUtils.isEmpty(pwd)) { Toast.makeText(this, getString(R.string.password_hint), Toast.LENGTH_SHORT).show(); return; }
        setLoading(true);
        // Armed only after both input checks pass, so rejected input never leaves a timer running.
        startLoginWatchdog();
        firebaseAuth.signInWithEmailAndPassword(email, pwd).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                setLoading(false);
                stopLoginWatchdog();
                Toast.makeText(this, "Firebase 登录失败: " + (task.getException()!=null? task.getException().getMessage():""), Toast.LENGTH_SHORT).show();
                return;
            }
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user == null) { setLoading(false); stopLoginWatchdog(); Toast.makeText(this, "Firebase 登录失败: 空用户", Toast.LENGTH_SHORT).show(); return; }
            // reload refreshes isEmailVerified from the server; the listener ignores whether
            // reload itself succeeded and reads the flag as it stands.
            user.reload().addOnCompleteListener(t -> {
                // An unverified account gets a new verification mail and is signed out of
                // Firebase, so no session stays open and no backend call is made.
                if (!user.isEmailVerified()) {
                    setLoading(false);
                    stopLoginWatchdog();
                    Toast.makeText(this, "邮箱未验证，已重新发送验证邮件", Toast.LENGTH_LONG).show();
                    user.sendEmailVerification();
                    firebaseAuth.signOut();
                    return;
                }
                // Passing true forces a fresh token instead of a cached one.
                user.getIdToken(true).addOnCompleteListener(tk -> {
                    // Requires a successful task, a result and a token string; any of these
                    // missing ends the flow with "获取令牌失败".
                    if (tk.isSuccessful() && tk.getResult()!=null && tk.getResult().getToken()!=null) {
                        String idToken = tk.getResult().getToken();
                        api().firebaseSignin(new AuthRequest.FirebaseSigninRequest(idToken))
                                .enqueue(new Callback<AuthResponse.TokenUserResponse>() {
                                    @Override public void onResponse(Call<AuthResponse.TokenUserResponse> call, Response<AuthResponse.TokenUserResponse> resp) {
                                        // The watchdog may already have signed in with the stored tokens and finished.
                                        if (isFinishing()) return;
                                        setLoading(false);
                                        stopLoginWatchdog();
                                        if (resp.isSuccessful() && resp.body()!=null) {
                                            saveTokensAndFinish(resp.body());
                                        } else {
                                            Toast.makeText(LoginActivity.this, "后端登录失败:" + resp.code(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    @Override public void onFailure(Call<AuthResponse.TokenUserResponse> call, Throwable t) {
                                        setLoading(false);
                                        stopLoginWatchdog();
                                        Toast.makeText(LoginActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        setLoading(false);
                        stopLoginWatchdog();
                        Toast.makeText(this, "获取令牌失败", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
    }

    private boolean isEmail(String s) { return s != null && s.contains("@") && s.contains("."); }

    private void showEmailRegisterDialog() {
        // The local EditTexts, including etEmail, shadow the activity fields and read only the
        // dialog's inputs.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_email_register, null, false);
        EditText etEmail = v.findViewById(R.id.et_email_reg);
        EditText etName = v.findViewById(R.id.et_nickname_reg);
        EditText etPwd1 = v.findViewById(R.id.et_pwd_reg);
        EditText etPwd2 = v.findViewById(R.id.et_pwd2_reg);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        v.findViewById(R.id.btn_cancel_reg).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.btn_register_submit).setOnClickListener(x -> {
            String email = etEmail.getText().toString().trim().toLowerCase();
            String nickname = etName.getText().toString().trim();
            String pwd1 = etPwd1.getText().toString().trim();
            String pwd2 = etPwd2.getText().toString().trim();
            if (!isEmail(email)) { Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show(); return; }
            // An empty first password and a mismatch share one message; the second field is
            // compared after trimming.
            if (TextUtils.isEmpty(pwd1) || !pwd1.equals(pwd2)) { Toast.makeText(this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show(); return; }
            setLoading(true);
            // Firebase signs the newly created account in, so getCurrentUser below returns it.
            firebaseAuth.createUserWithEmailAndPassword(email, pwd1)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            setLoading(false);
                            Toast.makeText(this, "注册失败: " + (task.getException()!=null? task.getException().getMessage():""), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            if (!TextUtils.isEmpty(nickname)) {
                                // updateProfile and sendEmailVerification are started without
                                // waiting for their results; their failures go unreported.
                                user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(nickname).build());
                            }
                            user.sendEmailVerification();
                        }
                        // The backend is called even when the nickname is empty; its returned
                        // tokens are not stored, so the user still has to verify the mail and log
                        // in.
                        api().emailRegister(new AuthRequest.EmailRegisterRequest(email, pwd1, nickname))
                                .enqueue(new Callback<AuthResponse.TokenUserResponse>() {
                                    @Override public void onResponse(Call<AuthResponse.TokenUserResponse> call, Response<AuthResponse.TokenUserResponse> resp) {
                                        setLoading(false);
                                        // Both callbacks dismiss the dialog, so the user must
                                        // reopen it to retry after a failure.
                                        dlg.dismiss();
                                        if (resp.isSuccessful() && resp.body()!=null) {
                                            Toast.makeText(LoginActivity.this, "注册成功，已发送验证邮件，请前往邮箱验证", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(LoginActivity.this, "后端注册失败:" + resp.code(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    @Override public void onFailure(Call<AuthResponse.TokenUserResponse> call, Throwable t) {
                                        setLoading(false);
                                        dlg.dismiss();
                                        Toast.makeText(LoginActivity.this, "网络错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    });
        });
        dlg.show();
    }

    private void sendResetEmail() {
        // Uses the main screen's email field, so the user types the address there before tapping
        // the link.
        String email = etEmail.getText().toString().trim().toLowerCase();
        if (!isEmail(email)) { Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show(); return; }
        setLoading(true);
        firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            setLoading(false);
            if (task.isSuccessful()) {
                Toast.makeText(this, "重置邮件已发送，请前往邮箱操作", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "发送失败:" + (task.getException()!=null? task.getException().getMessage():""), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A new AuthApi proxy is built from ApiClient on each call rather than being kept in a field.
     */
    private AuthApi api() { return ApiClient.get(this, null).create(AuthApi.class); }

    /**
     * linkForget and btnBack stay enabled while loading; only linkRegister gets a null check.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLoginPwd.setEnabled(!loading);
        btnGoogleSignin.setEnabled(!loading);
        if (linkRegister != null) linkRegister.setEnabled(!loading);
    }

    private void saveTokensAndFinish(AuthResponse.TokenUserResponse body) {
        // 成功后停止看门狗
        stopLoginWatchdog();
        
        new TokenStore(this).saveTokens(body.accessToken, body.refreshToken);
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task, so finish()
        // leaves MainActivity in front.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void startLoginWatchdog() {
        // Cancelling any earlier timer first means a repeated tap never leaves two watchdogs
        // pending.
        stopLoginWatchdog();
        // After 15 s, a non-empty stored access token counts as success: both stored tokens are
        // wrapped in a response and passed to saveTokensAndFinish, which saves them again and
        // opens MainActivity. A late backend reply then hits the isFinishing check in onResponse.
        loginWatchdog = () -> {
            // 若 AccessToken 已保存，则直接关闭 loading 并进入主页（把“网络慢”当做成功）
            try {
                TokenStore store = new TokenStore(LoginActivity.this);
                String access = store.getAccessToken();
                if (access != null && !access.isEmpty()) {
                    setLoading(false);
                    AuthResponse.TokenUserResponse fake = new AuthResponse.TokenUserResponse();
                    fake.accessToken = access;
                    fake.refreshToken = store.getRefreshToken();
                    saveTokensAndFinish(fake);
                } else {
                    // With no stored token the wait counts as a timeout; the Firebase chain keeps
                    // running and may still call back later.
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, "登录超时，请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignore) {}
        };
        // Delay in milliseconds, 15000 ms being 15 seconds from the login tap.
        uiHandler.postDelayed(loginWatchdog, 15000); // 15 秒
    }

    private void stopLoginWatchdog() {
        // A no-op when no timer is pending or before onCreate has built the Handler.
        if (uiHandler != null && loginWatchdog != null) {
            try { uiHandler.removeCallbacks(loginWatchdog); } catch (Exception ignore) {}
            loginWatchdog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending timer so it cannot run against a destroyed activity.
        stopLoginWatchdog();
        super.onDestroy();
    }
}
