package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 7.x's PurchasesResponseListener (see BillingClient). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
