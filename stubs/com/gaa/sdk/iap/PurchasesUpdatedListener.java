package com.gaa.sdk.iap;

import java.util.List;

/** Stand-in for ONE store's PurchasesUpdatedListener (see PurchaseClient). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
