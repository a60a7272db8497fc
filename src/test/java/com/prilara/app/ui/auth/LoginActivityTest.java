/*
 * Robolectric tests of LoginActivity against a backend that each test starts fresh: email
 * registration and login, rejected input, a wrong password, and the Google sign-in token exchange.
 * The shadow activity records started activities without launching them, so the tests read each
 * intent and build the next activity themselves with start. Each test checks both what the screen
 * shows and what TokenStore or the backend recorded.
 */
package com.prilara.app.ui.auth;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend(Duration.ofMinutes(15));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Logout opens the login screen; register there, then log in and land in MainActivity. */
    @Test
    public void registerThenLogInWithEmail() {
        MainActivity main = openProfileTab();
        main.findViewById(R.id.row_logout).performClick();
        // Logout only queues the intent for LoginActivity; the test builds the login activity from
        // that intent itself.
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, loginIntent);

        String email = newEmail();
        register(login, email, "小红", "secret1");
        // The nickname given at registration must reach the user the backend stored.
        assertEquals("小红", backend.findUserByEmail(email).nickname);

        // The intent returned here must target MainActivity.
        Intent next = logIn(login, email, "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        TokenStore tokens = new TokenStore(login);
        assertNotNull(tokens.getAccessToken());
        assertNotNull(tokens.getRefreshToken());
        // A successful login also finishes LoginActivity.
        assertTrue(login.isFinishing());
    }

    /** Bad input and a wrong password are reported, and nobody is signed in. */
    @Test
    public void invalidEmailAndWrongPasswordShowTheirMessages() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        String email = newEmail();
        // An empty nickname is enough here: the account has to exist only so that the later
        // failure comes from the password alone.
        register(login, email, "", "secret1");

        ((EditText) login.findViewById(R.id.et_email)).setText("not-an-email");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login_pwd).performClick();
        // The malformed address must leave the valid-email message as the latest toast.
        assertEquals(login.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong-password");
        login.findViewById(R.id.btn_login_pwd).performClick();
        // The wrong-password failure comes later, so the test waits for its toast instead of
        // checking at once.
        awaitToast("Firebase 登录失败: The password is invalid");
        // Runs any pending callbacks before it checks that no access token was stored.
        ShadowLooper.idleMainLooper();
        assertEquals(null, new TokenStore(login).getAccessToken());
    }

    /** The Google account's ID token is exchanged with the backend for the app's tokens. */
    @Test
    public void googleSignInExchangesItsToken() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_google_signin).performClick();
        // The click starts the account chooser for a result.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        // The chooser launch is also queued as a plain started activity; popping it here leaves
        // the queue empty for the poll below.
        shadowOf(login).getNextStartedActivity();

        String email = newEmail();
        // Delivers the chooser's result with RESULT_OK, built for a fresh email and display name.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, GoogleSignIn.chooseAccount(chooser, email, "谷歌用户"));
        // A one-element array lets the lambda keep the intent it polled, since captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(new TokenStore(login).getAccessToken());
        assertEquals("谷歌用户", backend.findUserByEmail(email).nickname);
        // The backend must have received the Google token exchange request.
        assertTrue(backend.requestLog().contains("POST /api/auth/google"));
    }
}
