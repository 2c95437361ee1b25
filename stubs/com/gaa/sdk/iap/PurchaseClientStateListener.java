package com.gaa.sdk.iap;

/** Stand-in for ONE store's PurchaseClientStateListener (see PurchaseClient). */
public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
