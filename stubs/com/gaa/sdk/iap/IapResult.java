package com.gaa.sdk.iap;

/** Stand-in for ONE store's IapResult: a response code (see PurchaseClient). */
public final class IapResult {
    private final int responseCode;

    public IapResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == PurchaseClient.ResponseCode.RESULT_OK;
    }
}
