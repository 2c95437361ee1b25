package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's ErrorVo: an error code, 0 for none, and its text (see IapHelper). */
public final class ErrorVo {
    private final int errorCode;
    private final String errorDetailsString;

    public ErrorVo(int errorCode, String errorDetailsString) {
        this.errorCode = errorCode;
        this.errorDetailsString = errorDetailsString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetailsString() {
        return errorDetailsString;
    }
}
