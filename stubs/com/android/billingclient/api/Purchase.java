package com.android.billingclient.api;

import gualrdi.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing 7.x's Purchase: a paid one-time purchase (see BillingClient).
 * Its original JSON holds the product id under "productId" and under the key the SDK reads it by.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final String orderId;
    private final String originalJson;

    Purchase(String productId, String purchaseToken, String orderId, String accountId, String profileId) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        try {
            this.originalJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put(NativeBridge.decrypt(551), productId).put("purchaseToken", purchaseToken)
                    .put("purchaseState", 0).put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
