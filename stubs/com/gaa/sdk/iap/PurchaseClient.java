package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ONE store's IAP PurchaseClient: no store app, no payment. Products come from a
 * catalogue the host fills; a purchase ends RESULT_USER_CANCELED and no purchases are owned. Only
 * test code may set {@link #paid}, which makes a purchase succeed and stay owned (in
 * {@link #owned}). Listeners run on the main thread.
 */
public class PurchaseClient {
    /** Products the store sells, by product id; the host fills it. */
    public static final Map<String, ProductDetail> catalogue = new LinkedHashMap<>();
    /** The account's purchases not yet consumed. */
    public static final List<PurchaseData> owned = new ArrayList<>();
    /** Test-only: when true a launched purchase is paid. */
    public static boolean paid = false;
    private static int purchaseCount = 0;

    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_ITEM_ALREADY_OWNED = 7;
        public static final int RESULT_NEED_LOGIN = 10;
        public static final int RESULT_NEED_UPDATE = 11;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        main.post(() -> stateListener.onSetupFinished(new IapResult(ResponseCode.RESULT_OK)));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new IapResult(ResponseCode.RESULT_USER_CANCELED), null);
                return;
            }
            PurchaseData purchase;
            synchronized (owned) {
                purchaseCount++;
                purchase = new PurchaseData(params.getProductId(), "ONE.token-" + purchaseCount,
                        "ONE.order-" + purchaseCount, params.getDeveloperPayload());
                owned.add(purchase);
            }
            List<PurchaseData> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new IapResult(ResponseCode.RESULT_OK), purchases);
        });
        return new IapResult(ResponseCode.RESULT_OK);
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> found = new ArrayList<>();
        for (String id : params.getProductIdList()) {
            ProductDetail detail = catalogue.get(id);
            if (detail != null) found.add(detail);
        }
        main.post(() -> detailsListener.onProductDetailsResponse(new IapResult(ResponseCode.RESULT_OK), found));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        List<PurchaseData> list;
        synchronized (owned) {
            list = new ArrayList<>(owned);
        }
        main.post(() -> purchasesListener.onPurchasesResponse(new IapResult(ResponseCode.RESULT_OK), list));
    }
}
