/*
 * Holds a purchase whose original JSON is built here from the given fields rather than received
 * from the store.
 */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for ONE store's PurchaseData: a paid purchase (see PurchaseClient). */
public final class PurchaseData {
    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final String originalJson;

    PurchaseData(String productId, String purchaseToken, String orderId, String developerPayload) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        try {
            this.originalJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseToken", purchaseToken).put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
