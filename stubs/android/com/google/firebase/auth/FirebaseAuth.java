// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (part of the sign-in stand-in):
// email/password accounts kept in this process. Accounts registered through it can sign in; it has no
// mailbox (see FirebaseUser); its ID tokens are ones the backend stand-in can check (IdTokens).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    static class Account {
        final String uid;
        final String email;
        String password;
        String displayName;
        boolean emailVerified;

        Account(String email, String password) {
            this.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            this.email = email;
            this.password = password;
        }
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * Accounts live only in this process's memory and are lost when it exits, unlike Firebase,
     * which keeps them on its servers.
     */
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            // Failures here use plain IllegalArgumentException or IllegalStateException, where
            // Firebase gives its own FirebaseAuthException subclasses, such as
            // FirebaseAuthUserCollisionException for an address in use.
            if (!isWellFormed(email)) {
                return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
            }
            if (password == null || password.length() < 6) {
                return Tasks.forException(new IllegalArgumentException("The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            if (ACCOUNTS.containsKey(email)) {
                return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
            }
            Account account = new Account(email, password);
            ACCOUNTS.put(email, account);
            return signedIn(account);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            Account account = ACCOUNTS.get(email);
            if (account == null) {
                return Tasks.forException(new IllegalArgumentException("There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            if (!account.password.equals(password)) {
                return Tasks.forException(new IllegalArgumentException("The password is invalid or the user does not have a password."));
            }
            return signedIn(account);
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (FirebaseAuth.class) {
            if (!ACCOUNTS.containsKey(email)) {
                return Tasks.forException(new IllegalArgumentException("There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            // Succeeds without sending any mail, unlike Firebase.
            return Tasks.forResult(null);
        }
    }

    private Task<AuthResult> signedIn(Account account) {
        FirebaseUser user = new FirebaseUser(account);
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    private static boolean isWellFormed(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
