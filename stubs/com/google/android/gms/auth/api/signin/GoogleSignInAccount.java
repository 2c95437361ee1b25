package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount: the account the host signs in with. The host
 * puts it in the result of the sign-in intent (toIntent); the sign-in API reads it from there.
 */
public class GoogleSignInAccount {
    private static final String EXTRA_PREFIX = "googleSignInAccount.";

    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;

    public GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    /** The result intent of the sign-in activity, carrying this account. */
    public Intent toIntent() {
        return new Intent()
                .putExtra(EXTRA_PREFIX + "id", id)
                .putExtra(EXTRA_PREFIX + "email", email)
                .putExtra(EXTRA_PREFIX + "displayName", displayName)
                .putExtra(EXTRA_PREFIX + "idToken", idToken);
    }

    static GoogleSignInAccount fromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_PREFIX + "id") == null) return null;
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_PREFIX + "id"), data.getStringExtra(EXTRA_PREFIX + "email"),
                data.getStringExtra(EXTRA_PREFIX + "displayName"), data.getStringExtra(EXTRA_PREFIX + "idToken"));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount(" + id + ", " + email + ")";
    }
}
