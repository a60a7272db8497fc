/*
 * Follows one signed-in user through the Profile tab against a BackendStandIn started per test. It
 * checks that the nickname shown comes from the backend and that the UID line is derived from the
 * backend's user id. It then edits the nickname in a dialog and switches the language, which saves
 * "en", restarts MainActivity and finishes the old one. A second MainActivity must show English
 * labels, and its logout must clear the access token and open the login screen.
 */
package com.prilara.app.ui.profile;

import static com.prilara.app.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilara.app.MainActivity;
import com.prilara.app.R;
import com.prilara.app.auth.TokenStore;
import com.prilara.app.identity.UserIdentityManager;
import com.prilara.app.ui.auth.LoginActivity;
import com.prilara.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend(Duration.ofMinutes(15));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The backend nickname is shown and edited, the language switched, and logout opens the login screen. */
    @Test
    public void showsBackendNicknameEditsSwitchesLanguageAndLogsOut() {
        String email = newEmail();
        signIn(email, "小蓝", "secret1");
        // The nickname is changed on the backend after signing in, so the text shown must come
        // from a backend fetch and not from the sign-in call.
        backend.findUserByEmail(email).nickname = "后端昵称";

        MainActivity main = openProfileTab();
        TextView nickname = main.findViewById(R.id.text_nickname);
        await(() -> "后端昵称".contentEquals(nickname.getText()));
        String uid = new UserIdentityManager(main).getUid();
        assertEquals(backend.findUserByEmail(email).id, uid);
        // The UID line is the uid_prefix string plus the first 8 characters of the id with dashes
        // removed, in upper case. For example, id "1a2b3c4d-5e6f-…" becomes "1a2b3c4d5e6f…", is
        // cut to "1a2b3c4d" and is shown as "1A2B3C4D". An id with fewer than 8 non-dash
        // characters would make substring throw.
        assertEquals(main.getString(R.string.uid_prefix) + uid.replace("-", "").substring(0, 8).toUpperCase(),
                ((TextView) main.findViewById(R.id.text_uid)).getText().toString());

        main.findViewById(R.id.btn_edit_profile).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText is the nickname field.
        editTexts(edit.getWindow().getDecorView()).get(0).setText("新昵称");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("新昵称", nickname.getText().toString());
        // The new nickname is both shown and saved in UserIdentityManager.
        assertEquals("新昵称", new UserIdentityManager(main).getNickname());

        main.findViewById(R.id.row_language).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 0 is the language that saves "en", which the next assertions check.
        languages.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Picking a language opens a second dialog, and its positive button applies the change
        // with a restart.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_language", null));
        assertEquals("English", ((TextView) main.findViewById(R.id.text_current_language)).getText().toString());
        // The restart is a new MainActivity launch, and the old one must be finishing.
        Intent restarted = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A fresh MainActivity reads the saved language, so its navigation and row labels are in
        // English.
        MainActivity again = openProfileTab();
        BottomNavigationView nav = again.findViewById(R.id.nav_view);
        assertEquals("Home", nav.getMenu().findItem(R.id.navigation_home).getTitle().toString());
        // The first child of the language row is its label.
        assertEquals("Language", ((TextView) ((ViewGroup) again.findViewById(R.id.row_language)).getChildAt(0))
                .getText().toString());
        again.findViewById(R.id.row_logout).performClick();
        // Logging out clears the stored access token before the login screen opens.
        assertNull(new TokenStore(again).getAccessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
