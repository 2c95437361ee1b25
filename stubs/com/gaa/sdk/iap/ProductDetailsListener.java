package com.gaa.sdk.iap;

import java.util.List;

/** Stand-in for ONE store's ProductDetailsListener (see PurchaseClient). */
public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
