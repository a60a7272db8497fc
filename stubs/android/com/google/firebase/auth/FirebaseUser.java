// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser (part of the sign-in stand-in).
// Like the real one it caches the verified flag until reload(); there is no mailbox, so sending the
// verification mail marks the address verified at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.prilara.stubs.signin.IdTokens;

public class FirebaseUser {
    private final FirebaseAuth.Account account;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        this.emailVerified = account.emailVerified;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public String getDisplayName() {
        return account.displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        synchronized (FirebaseAuth.class) {
            emailVerified = account.emailVerified;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        synchronized (FirebaseAuth.class) {
            account.emailVerified = true;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.class) {
            account.displayName = request.displayName;
        }
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (FirebaseAuth.class) {
            return Tasks.forResult(new GetTokenResult(IdTokens.issue(IdTokens.FIREBASE_ISSUER, "stand-in",
                    account.uid, account.email, account.emailVerified, account.displayName)));
        }
    }
}
