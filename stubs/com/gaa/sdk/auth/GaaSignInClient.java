package com.gaa.sdk.auth;

import android.app.Activity;

/**
 * Stand-in for ONE store's GaaSignInClient: there is no ONE store account to sign in to, so the
 * sign-in flow answers at once as not signed in.
 */
public final class GaaSignInClient {
    public static GaaSignInClient getClient(Activity activity) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        activity.runOnUiThread(() -> listener.onResponse(new SignInResult(-1)));
    }
}
