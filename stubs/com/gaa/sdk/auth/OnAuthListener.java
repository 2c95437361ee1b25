package com.gaa.sdk.auth;

/** Stand-in for ONE store's sign-in listener (see GaaSignInClient). */
public interface OnAuthListener {
    void onResponse(SignInResult signInResult);
}
