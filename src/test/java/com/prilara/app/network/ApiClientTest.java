/*
 * A Robolectric test of access-token refresh against a backend started before each test and
 * stopped after it. The test signs in and sleeps past the one-second duration given to
 * startBackend. It then opens the profile tab, waits for the nickname, and checks the request log
 * for one refresh call and two profile calls.
 */
package com.prilara.app.network;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** After the access token expires, the profile call gets a 401, refreshes once and succeeds. */
    @Test
    public void expiredAccessTokenIsRefreshedOnce() throws Exception {
        String email = newEmail();
        signIn(email, "阿明", "secret1");
        TokenStore tokens = new TokenStore(RuntimeEnvironment.getApplication());
        String expired = tokens.getAccessToken();
        // 1200 ms outlasts the one-second duration passed in setUp by 200 ms, so the stored token
        // has expired before the profile loads.
        Thread.sleep(1200);

        MainActivity main = openProfileTab();
        TextView nickname = main.findViewById(R.id.text_nickname);
        await(() -> "阿明".contentEquals(nickname.getText()));

        // The stored access token must have been replaced.
        assertNotEquals(expired, tokens.getAccessToken());
        assertEquals(1, Collections.frequency(backend.requestLog(), "POST /api/auth/refresh"));
        // The first profile request got the 401; the second is the retry made after the refresh.
        assertEquals(2, Collections.frequency(backend.requestLog(), "GET /api/user/profile"));
    }
}
