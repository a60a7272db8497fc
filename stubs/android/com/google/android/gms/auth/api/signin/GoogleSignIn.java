// Stand-in for Google Play services' GoogleSignIn (part of the sign-in stand-in). Google's account
// chooser cannot run here: chooseAccount stands in for it, turning the chooser's intent and the chosen
// Google account into the result the app receives, with an ID token for the requested web client id
// that the backend stand-in can check (IdTokens).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.prilara.stubs.signin.IdTokens;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;
    private static final String EXTRA_ID_TOKEN = "id_token";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_DISPLAY_NAME = "display_name";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EMAIL)) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }

    /** The account chooser: the result intent for the Google account the user picked. */
    public static Intent chooseAccount(Intent signInIntent, String email, String displayName) {
        String clientId = signInIntent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID);
        String subject = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        Intent result = new Intent()
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName);
        if (clientId != null) {
            result.putExtra(EXTRA_ID_TOKEN, IdTokens.issue(IdTokens.GOOGLE_ISSUER, clientId, subject,
                    email, true, displayName));
        }
        return result;
    }
}
