/*
 * Runs the refund purchase as a chain of callbacks that starts from a store item lookup: item
 * check, platform transaction id, store purchase, then platform receipt verification. Each stage
 * starts inside the previous stage's callback. Each failure ends the chain with one completion
 * call, a debug log under "purchaseItemForRefund" and a toast. The stages share state through
 * manager.billingInfo: the payment key is written once the transaction id arrives, and the
 * purchase token and order id once the store purchase succeeds. The final success branch reads the
 * key back from there. The caller's RefundInfo goes to the platform as given.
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
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

/**
 * Every constructor argument is captured for the whole chain, and params is echoed unchanged into
 * each debug log so a failure can be matched to its request.
 */
internal class RefundItemInfoHandler(
    private val completion: (Int, String) -> Unit,
    private val manager: BillingManager,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val productId: String,
    private val country: String,
    private val language: String,
    private val developerPayload: String,
    private val gameInfo: GameInfo,
    private val refundInfo: RefundInfo,
    private val params: JsonObject,
    private val billingStore: BillingStoreBase
) : (ProductInfo?) -> Unit {
    /**
     * A null itemInfo ends the chain with InvalidProductId. Otherwise its contents are never read;
     * only its presence lets the chain go on.
     */
    override fun invoke(itemInfo: ProductInfo?) {
        if (itemInfo == null) {
            LogManager.getInstance().pushLog(NativeBridge.getString(901))
            completion(WMSDKBilling.ErrorCodeBilling.InvalidProductId.code, "")
            val root = JsonObject().apply {
                add("params", params)
                add("response", JsonObject().apply {
                    addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidProductId.code)
                    addProperty("paymentKey", "")
                })
            }
            sendDebugLog("purchaseItemForRefund", root)
            showToast(
                manager.activity,
                "[Billing] Store getItemInfo() (${WMSDKBilling.ErrorCodeBilling.InvalidProductId.code})"
            )
        } else {
            LogManager.getInstance().pushLog("getItemInfo Success")
            // Only a null key is rejected here, so an empty string goes on to the store purchase,
            // unlike PurchaseItemInfoHandler, which also rejects empty keys.
            billingPlatform.getTransactionId(
                userId, productId, country, language, developerPayload, gameInfo, refundInfo
            ) { paymentKey ->
                if (paymentKey == null) {
                    // In this branch the caller and the debug log receive a string from
                    // NativeBridge as the key rather than an empty string.
                    val failedPaymentKey = NativeBridge.getString(101)
                    completion(WMSDKBilling.ErrorCodeBilling.TransactionFailed.code, failedPaymentKey)
                    val root = JsonObject().apply {
                        add("params", params)
                        add("response", JsonObject().apply {
                            addProperty("code", WMSDKBilling.ErrorCodeBilling.TransactionFailed.code)
                            addProperty("paymentKey", failedPaymentKey)
                        })
                    }
                    sendDebugLog("purchaseItemForRefund", root)
                    showToast(
                        manager.activity,
                        "[Billing] Platform getTransactionId() (${WMSDKBilling.ErrorCodeBilling.TransactionFailed.code})"
                    )
                    // Returning from the labelled lambda keeps the success path below from running
                    // after the failure has been reported.
                    return@getTransactionId
                }
                LogManager.getInstance().pushLog("getTransactionId Success")
                // The key is saved before the store purchase because the final success branch
                // reads it back from manager.billingInfo, not from this local.
                manager.billingInfo.paymentKey = paymentKey
                // billingCode is compared with the ordinal of ResultCode.Success. For example, if
                // Success were the first enum constant, only code 0 would continue, and any other
                // code goes straight to completion.
                billingStore.purchaseItem(userId) { billingCode, purchaseInfo ->
                    if (billingCode != WMSDKCore.ResultCode.Success.ordinal) {
                        // Unlike the later failures, this one returns the payment key obtained
                        // above together with the store's own code.
                        completion(billingCode, paymentKey)
                        val root = JsonObject().apply {
                            add("params", params)
                            add("response", JsonObject().apply {
                                addProperty("code", billingCode)
                                addProperty("paymentKey", paymentKey)
                            })
                        }
                        sendDebugLog("purchaseItemForRefund", root)
                        showToast(
                            manager.activity,
                            "[Billing] Store purchaseItem() ($billingCode)"
                        )
                        return@purchaseItem
                    }
                    // A success code that arrives with no purchase data is reported as
                    // InvalidResponseData.
                    if (purchaseInfo == null) {
                        completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, "")
                        val root = JsonObject().apply {
                            add("params", params)
                            add("response", JsonObject().apply {
                                addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code)
                                addProperty("paymentKey", "")
                            })
                        }
                        sendDebugLog("purchaseItemForRefund", root)
                        showToast(
                            manager.activity,
                            "[Billing] Store purchaseItem() (${WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code})"
                        )
                    } else {
                        // verifyReceipt is given only userId, so the token and order id are put on
                        // the shared billing info first.
                        manager.billingInfo.reciept = purchaseInfo.purchaseToken
                        manager.billingInfo.orderId = purchaseInfo.orderId
                        billingPlatform.verifyReceipt(userId) { platformBillingCode, newPaymentKey ->
                            if (platformBillingCode != WMSDKCore.ResultCode.Success.ordinal) {
                                // Platform errors pass the platform's own code through with an
                                // empty key.
                                completion(platformBillingCode, "")
                                val root = JsonObject().apply {
                                    add("params", params)
                                    add("response", JsonObject().apply {
                                        addProperty("code", platformBillingCode)
                                        addProperty("paymentKey", "")
                                    })
                                }
                                sendDebugLog("purchaseItemForRefund", root)
                                showToast(
                                    manager.activity,
                                    "[Billing] Platform purchaseItemForRefund() ($platformBillingCode)"
                                )
                            } else if (newPaymentKey == null) {
                                // A success code without a new key is reported as
                                // InvalidPaymentKey.
                                completion(WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code, "")
                                val root = JsonObject().apply {
                                    add("params", params)
                                    add("response", JsonObject().apply {
                                        addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code)
                                        addProperty("paymentKey", "")
                                    })
                                }
                                sendDebugLog("purchaseItemForRefund", root)
                                showToast(
                                    manager.activity,
                                    "[Billing] Platform purchaseItemForRefund() (${WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code})"
                                )
                            } else {
                                // On success, newPaymentKey is only checked for null. Completion
                                // receives the success code together with the key saved in
                                // billingInfo earlier.
                                completion(platformBillingCode, manager.billingInfo.paymentKey)
                            }
                        }
                    }
                }
            }
        }
    }
}
