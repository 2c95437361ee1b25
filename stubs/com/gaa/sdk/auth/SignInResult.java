package com.gaa.sdk.auth;

/** Stand-in for ONE store's SignInResult: a result code, 0 when signed in (see GaaSignInClient). */
public final class SignInResult {
    private final int code;

    SignInResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
