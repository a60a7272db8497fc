// Stand-in for Google Play services' GoogleSignInClient (part of the sign-in stand-in): the intent of
// the account chooser, carrying the options.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    static final String EXTRA_REQUEST_EMAIL = "request_email";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
    }
}
