package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung IAP's IapHelper: no Galaxy Store, no payment. Products come from a
 * catalogue the host fills; a payment ends cancelled (error code 1) and the owned list is empty.
 * Only test code may set {@link #paid}, which makes a payment succeed and stay owned (in
 * {@link #owned}) until consumed. Listeners run on the main thread.
 */
public final class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int CONSUME_STATUS_OK = 0;
    public static final int CONSUME_STATUS_NOT_OWNED = 1;

    /** Products the store sells, by item id; the host fills it. */
    public static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    /** The account's purchases not yet consumed. */
    public static final List<OwnedProductVo> owned = new ArrayList<>();
    /** Test-only: when true a payment is paid. */
    public static boolean paid = false;
    private static int purchaseCount = 0;

    private final Handler main = new Handler(Looper.getMainLooper());

    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    /** There is no store server to test against, so both modes work alike. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        main.post(() -> {
            if (!paid) {
                listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "payment canceled"), null);
                return;
            }
            String purchaseId;
            synchronized (owned) {
                purchaseCount++;
                purchaseId = "SAM.purchase-" + purchaseCount;
                owned.add(new OwnedProductVo(itemId, purchaseId));
            }
            listener.onPayment(new ErrorVo(IAP_ERROR_NONE, ""),
                    new PurchaseVo(itemId, purchaseId, "SAM.order-" + purchaseCount, passThroughParam));
        });
        return true;
    }

    public boolean getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> found = new ArrayList<>();
        for (String id : itemIds.split(",")) {
            ProductVo product = catalogue.get(id.trim());
            if (product != null) found.add(product);
        }
        main.post(() -> listener.onGetProducts(new ErrorVo(IAP_ERROR_NONE, ""), found));
        return true;
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list;
        synchronized (owned) {
            list = new ArrayList<>(owned);
        }
        main.post(() -> listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, ""), list));
        return true;
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> results = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            boolean removed;
            synchronized (owned) {
                removed = owned.removeIf(p -> p.getPurchaseId().equals(id.trim()));
            }
            results.add(new ConsumeVo(id.trim(), removed ? CONSUME_STATUS_OK : CONSUME_STATUS_NOT_OWNED));
        }
        main.post(() -> listener.onConsumePurchasedItems(new ErrorVo(IAP_ERROR_NONE, ""), results));
        return true;
    }
}
