package com.gaa.sdk.iap;

import java.util.List;

/** Stand-in for ONE store's ProductDetailsParams (see PurchaseClient). */
public final class ProductDetailsParams {
    private List<String> productIdList;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getProductIdList() {
        return productIdList;
    }

    public static final class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        public Builder setProductIdList(List<String> productIdList) {
            params.productIdList = productIdList;
            return this;
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
