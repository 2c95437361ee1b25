package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth's FirebaseUser: an account (given by the host) and, once signed in
 * with a provider, its ID token, an OpenID token whose payload names the account (sub) and the
 * provider; kept until a refresh is asked for.
 */
public class FirebaseUser {
    private static int issued = 0;

    private final String uid;
    private final String displayName;
    private final String email;
    private final String providerId;
    private String idToken;

    public FirebaseUser(String uid, String displayName, String email) {
        this(uid, displayName, email, null);
    }

    private FirebaseUser(String uid, String displayName, String email, String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.providerId = providerId;
    }

    FirebaseUser signedInWith(String providerId) {
        return new FirebaseUser(uid, displayName, email, providerId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null || forceRefresh) {
            try {
                JSONObject payload = new JSONObject().put("sub", uid).put("provider", providerId).put("n", ++issued);
                idToken = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".firebase";
            } catch (JSONException e) {
                return Task.forException(e);
            }
        }
        return Task.forResult(new GetTokenResult(idToken));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ")";
    }
}
