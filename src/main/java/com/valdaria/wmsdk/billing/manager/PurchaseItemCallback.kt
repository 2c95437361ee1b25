/*
 * Handles the store's answer to a purchase, then the platform's receipt check, and reports one
 * outcome through completion. A store failure is passed on with the original paymentKey. A success
 * that carries purchase data stores the token and order id on manager.billingInfo and calls
 * billingPlatform.verifyReceipt, whose answer decides the final code. Each failure path calls
 * completion first, then sends a debug log pairing the request params with the reported code and
 * key, and then shows a toast naming the stage that failed.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.base.showToast
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.PurchaseInfo
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

/**
 * Instances serve as the store's (code, purchaseInfo) callback. Completion receives a result code
 * and a payment key, and the key is empty on every failure after the store step.
 */
internal class PurchaseItemCallback(
    private val completion: (Int, String) -> Unit,
    private val paymentKey: String,
    private val manager: BillingManager,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val params: JsonObject
) : (Int, PurchaseInfo?) -> Unit {
    override fun invoke(code: Int, purchaseInfo: PurchaseInfo?) {
        LogManager.getInstance().pushLog(NativeBridge.getString(452) + code + ", purchaseToken : " + purchaseInfo + ": " + purchaseInfo)
        // Any code other than Success's ordinal counts as a store failure, even when purchaseInfo
        // is present.
        if (code != WMSDKCore.ResultCode.Success.ordinal) {
            completion(code, paymentKey)
            val json = JsonObject()
            json.add("params", params)
            val data = JsonObject()
            data.addProperty("code", code)
            data.addProperty("paymentKey", paymentKey)
            json.add("response", data)
            sendDebugLog("purchaseItem", json)
            showToast(manager.activity, "[Billing] Store purchaseItem() (" + code + ")")
            return
        }
        purchaseInfo?.let {
            // The receipt and order id are written to the manager's shared billingInfo before
            // verifyReceipt runs, and verifyReceipt itself is given only userId.
            manager.billingInfo.setReciept(it.purchaseToken)
            manager.billingInfo.orderId = it.orderId
            billingPlatform.verifyReceipt(userId) { code, paymentKey ->
                if (code != WMSDKCore.ResultCode.Success.ordinal) {
                    completion(code, "")
                    val json = JsonObject()
                    json.add("params", params)
                    val data = JsonObject()
                    data.addProperty("code", code)
                    data.addProperty("paymentKey", "")
                    json.add("response", data)
                    sendDebugLog("purchaseItem", json)
                    showToast(manager.activity, "[Billing] Platform verifyReceipt() (" + code + ")")
                    return@verifyReceipt
                }
                // A non-null key from verifyReceipt only gates success. The key reported is read
                // from manager.billingInfo.paymentKey, not from the callback argument.
                paymentKey?.let {
                    completion(code, manager.billingInfo.paymentKey)
                } ?: run {
                    completion(WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code, "")
                    val json = JsonObject()
                    json.add("params", params)
                    val data = JsonObject()
                    data.addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code)
                    data.addProperty("paymentKey", "")
                    json.add("response", data)
                    sendDebugLog("purchaseItem", json)
                    showToast(manager.activity, "[Billing] Platform verifyReceipt() (" + WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code + ")")
                }
            }
        } ?: run {
            // A Success code with a null purchaseInfo is reported as InvalidResponseData.
            completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, "")
            val json = JsonObject()
            json.add("params", params)
            val data = JsonObject()
            data.addProperty("code", WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code)
            data.addProperty("paymentKey", "")
            json.add("response", data)
            sendDebugLog("purchaseItem", json)
            showToast(manager.activity, "[Billing] Store purchaseItem() (" + WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code + ")")
        }
    }
}
