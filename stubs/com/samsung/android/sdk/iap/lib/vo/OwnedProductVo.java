package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's OwnedProductVo: an owned, unconsumed purchase (see IapHelper). */
public final class OwnedProductVo {
    private final String itemId;
    private final String purchaseId;

    public OwnedProductVo(String itemId, String purchaseId) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /**
     * Built from two fields; Samsung IAP returns received JSON.
     */
    public String getJsonString() {
        return "{\"mItemId\":\"" + itemId + "\",\"mPurchaseId\":\"" + purchaseId + "\"}";
    }
}
