package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 7.x's ProductDetailsResponseListener (see BillingClient). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
