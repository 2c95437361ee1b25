/*
 * Serves as the callback for a store item lookup in the regular purchase flow, chaining a platform
 * transaction request and then a store purchase. Before the store purchase starts, the payment key
 * is written into the shared manager.billingInfo. Each failure branch reports in a fixed order:
 * completion first, then a debug log echoing the request params with the error code, then a toast
 * on manager.activity.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.base.showToast
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.GameInfo
import com.valdaria.wmsdk.billing.entity.ProductInfo
import com.valdaria.wmsdk.billing.entity.RefundInfo
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

/**
 * Handles the store's item lookup for a purchase. If the item exists, it asks the platform for a
 * payment key and then starts the store purchase. Each failure here calls completion once. On
 * success, completion is handed on to PurchaseItemCallback.
 */
internal class PurchaseItemInfoHandler(
    private val completion: (Int, String) -> Unit,
    private val manager: BillingManager,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val productId: String,
    private val country: String,
    private val language: String,
    private val developerPayload: String,
    private val gameInfo: GameInfo,
    private val params: JsonObject,
    private val billingStore: BillingStoreBase
) : (ProductInfo?) -> Unit {
    override fun invoke(info: ProductInfo?) {
        if (info == null) {
            LogManager.getInstance().pushLog(NativeBridge.getString(1624))
            // Completion runs before the debug log and toast, so the caller has its result even if
            // a later reporting step throws.
            completion(WMSDKBilling.ErrorCodeBilling.InvalidProductId.code, "")
            val root = JsonObject().apply {
                add("params", params)
                add("response", JsonObject().apply {
                    addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidProductId.code)
                    addProperty("paymentKey", "")
                })
            }
            sendDebugLog("purchaseItem", root)
            showToast(
                manager.activity,
                "[Billing] Store getItemInfo() (${WMSDKBilling.ErrorCodeBilling.InvalidProductId.code})"
            )
        } else {
            LogManager.getInstance().pushLog("getItemInfo Success")
            // An empty RefundInfo is built here, while RefundItemInfoHandler passes on the one its
            // caller supplies.
            val refundInfo = RefundInfo()
            // The lambda runs when the platform answers. A null or empty key, such as "", takes
            // the TransactionFailed branch, and any other value is saved and used to start the
            // store purchase.
            billingPlatform.getTransactionId(
                userId, productId, country, language, developerPayload, gameInfo, refundInfo
            ) { paymentKey ->
                if (!paymentKey.isNullOrEmpty()) {
                    LogManager.getInstance().pushLog(NativeBridge.getString(1033))
                    // The key is set on the shared billing info before purchaseItem runs, so code
                    // holding the manager sees the current key during the purchase.
                    manager.billingInfo.paymentKey = paymentKey
                    billingStore.purchaseItem(
                        userId,
                        PurchaseItemCallback(completion, paymentKey, manager, billingPlatform, userId, params)
                    )
                } else {
                    // invalid paymentKey
                    completion(WMSDKBilling.ErrorCodeBilling.TransactionFailed.code, "")
                    // The debug payload reports an empty paymentKey because no usable key came
                    // back.
                    val root = JsonObject().apply {
                        add("params", params)
                        add("response", JsonObject().apply {
                            addProperty("code", WMSDKBilling.ErrorCodeBilling.TransactionFailed.code)
                            addProperty("paymentKey", "")
                        })
                    }
                    sendDebugLog("purchaseItem", root)
                    showToast(
                        manager.activity,
                        "[Billing] Platform getTransactionId() (${WMSDKBilling.ErrorCodeBilling.TransactionFailed.code})"
                    )
                }
            }
        }
    }
}
