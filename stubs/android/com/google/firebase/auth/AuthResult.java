// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult (part of the sign-in stand-in).
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
