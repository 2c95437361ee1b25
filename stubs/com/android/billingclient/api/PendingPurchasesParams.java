package com.android.billingclient.api;

/** Stand-in for Google Play Billing 7.x's PendingPurchasesParams; the stand-in never pends. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
