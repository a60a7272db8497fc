/*
 * Tests the membership screen against a BackendStandIn that each test starts fresh and stops
 * afterwards. openFromProfile reaches the screen the way a user does: from the Profile tab's
 * membership button, checking the launched intent before starting it. The tests cover showing the
 * expiry reported by the backend, redirecting to login when nobody is signed in, and the pay
 * button creating an order on the backend and loading its page in a WebView while the order stays
 * unpaid.
 */
package com.prilara.app.ui.membership;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.ui.auth.LoginActivity;
import com.prilara.app.ui.pay.WebPayActivity;
import com.prilara.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {
    /**
     * One backend per test, created in setUp and stopped in tearDown so no server outlives its
     * test.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend(Duration.ofMinutes(15));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Signing in, if a test needs it, must happen before this call, because the screen checks the
     * session when it starts.
     */
    private MembershipActivity openFromProfile() {
        MainActivity main = openProfileTab();
        main.findViewById(R.id.btn_open_membership).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), intent.getComponent().getClassName());
        return start(MembershipActivity.class, intent);
    }

    /** The membership button in Profile opens the screen, which shows the backend's expiry. */
    @Test
    public void showsMembershipExpiry() {
        String email = newEmail();
        signIn(email, "会员", "secret1");
        // The expiry is set after signing in but before the screen opens, so the screen's fetch
        // sees it.
        backend.setMembershipExpireAt(email, "2030-01-31T12:30:00+08:00");

        MembershipActivity membership = openFromProfile();
        TextView status = membership.findViewById(R.id.text_membership_status);
        // The expiry arrives asynchronously, so the test polls. It must appear cut to minutes,
        // without seconds or offset. contentEquals is used because getText returns a CharSequence.
        await(() -> "2030-01-31 12:30".contentEquals(status.getText()));
    }

    /** With nobody signed in, the membership screen sends the user to the login screen. */
    @Test
    public void redirectsToLoginWhenNobodyIsSignedIn() {
        // No signIn call here, so the screen starts LoginActivity and finishes itself.
        MembershipActivity membership = openFromProfile();
        assertEquals(LoginActivity.class.getName(), shadowOf(membership).getNextStartedActivity().getComponent().getClassName());
        assertTrue(membership.isFinishing());
    }

    /** PayPal creates an order on the backend and opens its page; the order stays unpaid. */
    @Test
    public void payPalCreatesAnUnpaidOrder() {
        String email = newEmail();
        signIn(email, "买家", "secret1");

        MembershipActivity membership = openFromProfile();
        // Only the third pay option is visible in this setup; the other two buttons are gone.
        assertEquals(View.GONE, membership.findViewById(R.id.btn_pay_wechat).getVisibility());
        assertEquals(View.GONE, membership.findViewById(R.id.btn_pay_alipay).getVisibility());
        membership.findViewById(R.id.btn_pay_paypal).performClick();
        Intent payIntent = shadowOf(membership).getNextStartedActivity();
        assertEquals("paypal", payIntent.getStringExtra(WebPayActivity.EXTRA_PROVIDER));
        // The pay intent names the provider "paypal" and the plan "standard_month".
        assertEquals("standard_month", payIntent.getStringExtra(WebPayActivity.EXTRA_PLAN_ID));

        WebPayActivity pay = start(WebPayActivity.class, payIntent);
        WebView web = pay.findViewById(R.id.webview);
        // Each poll advances the main looper by 200 ms so the order request's reply and the page
        // load can be delivered.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(web).getLastLoadedUrl() != null;
        });
        // The backend is new for this test, so its first order is the one this click created.
        BackendStandIn.Order order = backend.orders().get(0);
        // The loaded page is the backend's base URL joined directly with "pay/paypal/" and the
        // order id.
        assertEquals(backend.baseUrl() + "pay/paypal/" + order.orderId, shadowOf(web).getLastLoadedUrl());
        assertEquals("standard_month", order.planId);
        assertEquals(backend.findUserByEmail(email).id, order.userId);
        // Status 0 is the unpaid state: only the order was created and nothing was paid.
        assertEquals(0, order.status);
        assertTrue(backend.requestLog().contains("POST /api/paypal/create"));
    }
}
