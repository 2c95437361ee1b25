package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's ProductVo: a product of the catalogue (see IapHelper). */
public final class ProductVo {
    private final String itemId;
    private final String itemName;
    private final Double itemPrice;
    private final String currencyCode;

    public ProductVo(String itemId, String itemName, Double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemName() {
        return itemName;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Built from four fields only; Samsung IAP's returns the full JSON it received.
     */
    public String getJsonString() {
        return "{\"mItemId\":\"" + itemId + "\",\"mItemName\":\"" + itemName + "\",\"mItemPrice\":" + itemPrice
                + ",\"mCurrencyCode\":\"" + currencyCode + "\"}";
    }
}
