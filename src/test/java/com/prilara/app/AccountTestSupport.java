package com.prilara.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.network.ApiClient;
import com.prilara.app.ui.auth.LoginActivity;
import com.prilara.stubs.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The backend stand-in and the sign-in steps the account tests share. */
public final class AccountTestSupport {
    private AccountTestSupport() {}

    /** Starts the backend stand-in on a free loopback port and points the app at it. */
    public static BackendStandIn startBackend(Duration accessTokenTtl) throws Exception {
        useAndroidRetrofit();
        BackendStandIn backend = new BackendStandIn(0, accessTokenTtl).start();
        RuntimeEnvironment.getApplication().getSharedPreferences("backend_settings", Context.MODE_PRIVATE)
                .edit().putString("backend_api_base", backend.baseUrl()).commit();
        ApiClient.reset();
        return backend;
    }

    /**
     * Retrofit picks its Android platform (callbacks on the main thread) only when java.vm.name is
     * Dalvik, which it is on a device and not on the JVM under Robolectric.
     */
    private static void useAndroidRetrofit() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AccountTestSupport.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void awaitToast(String text) {
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
    }

    /** Registers through the login screen's email dialog. */
    public static void register(LoginActivity login, String email, String nickname, String password) {
        login.findViewById(R.id.link_register).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.et_email_reg).getRootView();
        ((EditText) dialog.findViewById(R.id.et_email_reg)).setText(email);
        ((EditText) dialog.findViewById(R.id.et_nickname_reg)).setText(nickname);
        ((EditText) dialog.findViewById(R.id.et_pwd_reg)).setText(password);
        ((EditText) dialog.findViewById(R.id.et_pwd2_reg)).setText(password);
        dialog.findViewById(R.id.btn_register_submit).performClick();
        awaitToast("注册成功");
    }

    /** Logs in with email and password; returns the intent of the screen the app opens next. */
    public static Intent logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login_pwd).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A registered, signed-in account made through the login screen. */
    public static void signIn(String email, String nickname, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        register(login, email, nickname, password);
        logIn(login, email, password);
    }

    public static MainActivity openProfileTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
