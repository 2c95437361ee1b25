/*
 * Builder keeps product id and payload; unlike ONE store's, it ignores the product type.
 */
package com.gaa.sdk.iap;

/** Stand-in for ONE store's PurchaseFlowParams (see PurchaseClient). */
public final class PurchaseFlowParams {
    private String productId = "";
    private String developerPayload = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductId() {
        return productId;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    public static final class Builder {
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}
