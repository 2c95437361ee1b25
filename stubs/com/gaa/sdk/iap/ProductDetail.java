package com.gaa.sdk.iap;

import gualrdi.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store's ProductDetail: a product of the catalogue, whose text is its JSON (the
 * product id under the key the SDK reads it by, "price", "title", "priceCurrencyCode").
 */
public final class ProductDetail {
    private final String json;

    public ProductDetail(String productId, String title, String price, String priceCurrencyCode) {
        try {
            json = new JSONObject().put(NativeBridge.a(52), productId).put("price", price).put("title", title)
                    .put("priceCurrencyCode", priceCurrencyCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return json;
    }
}
