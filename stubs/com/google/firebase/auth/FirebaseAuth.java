package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: a sign-in with a provider signs in the account the
 * host gave in setSignInAccount before it (the provider's page); with none, it fails as cancelled
 * by the user. Sign-ins finish at once, so none is ever pending.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser signInAccount;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The account the host signs in with at the next provider sign-in; null: the user cancels. */
    public synchronized void setSignInAccount(FirebaseUser account) {
        this.signInAccount = account;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (signInAccount == null) {
            return Task.forException(new IllegalStateException("The web operation was canceled by the user."));
        }
        return Task.forResult(new AuthResult(signInAccount.signedInWith(provider.getProviderId())));
    }

    /** Nothing is kept signed in by this stand-in, so signing out has nothing to clear. */
    public void signOut() {
    }
}
