/*
 * Drives the account security screen against a BackendStandIn started per test, with one signed-in
 * user. openDialog clicks a row and returns the EditTexts of the dialog it opened, and press
 * clicks a button of the latest dialog. The single test changes the password, requests a phone
 * code, then binds the phone with that code read from the backend's SMS log, and finally deletes
 * the account. Each step is confirmed by its toast and by the backend's user record.
 */
package com.prilara.app.ui.settings;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.ui.auth.LoginActivity;
import com.prilara.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {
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
     * The EditTexts are returned in view-tree order, which the test uses as field order.
     */
    private List<EditText> openDialog(AccountSecurityActivity screen, int row) {
        screen.findViewById(row).performClick();
        return editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Acts on whichever dialog opened last, so it must follow the click that opened the intended
     * dialog.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Change password, phone code and binding, and account deletion reach the backend. */
    @Test
    public void changePasswordBindPhoneAndDeleteAccount() {
        String email = newEmail();
        signIn(email, "安全", "secret1");
        AccountSecurityActivity screen = start(AccountSecurityActivity.class, new Intent());

        // Field order is old password, new password, confirmation.
        List<EditText> pwd = openDialog(screen, R.id.row_change_password);
        pwd.get(0).setText("secret1");
        pwd.get(1).setText("secret2");
        pwd.get(2).setText("secret2");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("密码修改成功");
        assertEquals("secret2", backend.findUserByEmail(email).password);

        // The first bind-phone dialog only requests a code through its positive button.
        openDialog(screen, R.id.row_bind_phone).get(0).setText("13800138000");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("验证码已发送到 13800138000");
        // The code is taken from the backend's record of messages sent to that number; the last 6
        // characters of the message are the code.
        String sms = backend.smsSentTo("13800138000").get(0);
        // The dialog is opened again because the first one closed; this time field 1 takes the
        // code and the neutral button binds.
        List<EditText> phone = openDialog(screen, R.id.row_bind_phone);
        phone.get(0).setText("13800138000");
        phone.get(1).setText(sms.substring(sms.length() - 6));
        press(DialogInterface.BUTTON_NEUTRAL);
        awaitToast("手机号绑定成功");
        assertEquals("13800138000", backend.findUserByEmail(email).phone);

        // Deleting the account removes the backend user, clears the local token and opens the
        // login screen.
        screen.findViewById(R.id.row_delete_account).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("账户已注销");
        assertNull(backend.findUserByEmail(email));
        assertNull(new TokenStore(screen).getAccessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
