package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's PurchaseVo: a paid purchase (see IapHelper). */
public final class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String orderId;
    private final String passThroughParam;

    public PurchaseVo(String itemId, String purchaseId, String orderId, String passThroughParam) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.orderId = orderId;
        this.passThroughParam = passThroughParam;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Built from four fields only; Samsung IAP's returns the full purchase JSON it received.
     */
    public String getJsonString() {
        return "{\"mItemId\":\"" + itemId + "\",\"mPurchaseId\":\"" + purchaseId + "\",\"mOrderId\":\"" + orderId
                + "\",\"mPassThroughParam\":\"" + passThroughParam + "\"}";
    }
}
