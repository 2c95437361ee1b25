package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's ConsumeVo: the consume status of one purchase (see IapHelper). */
public final class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;

    public ConsumeVo(String purchaseId, int statusCode) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getJsonString() {
        return "{\"mPurchaseId\":\"" + purchaseId + "\",\"mStatusCode\":" + statusCode + "}";
    }
}
