package com.gaa.sdk.iap;

import java.util.List;

/** Stand-in for ONE store's QueryPurchasesListener (see PurchaseClient). */
public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
