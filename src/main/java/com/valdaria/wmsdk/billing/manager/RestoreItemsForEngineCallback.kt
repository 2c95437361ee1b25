/*
 * Verifies each restorable store purchase with the platform and reports the collected payment keys
 * to the engine as one JSON-like string. A null or empty list, or a finished batch with no keys,
 * yields { "payment_key" : [ ] }. For codes -450, -449 and -448 the purchase is consumed in the
 * store instead of its key being kept. A consume success sends a server notice, and a consume
 * failure triggers a server-side consume except on GalaxyStore. Every other answer adds a non-null
 * key to receiptList, and a counter shared by all callbacks produces the final string once every
 * purchase has answered.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.entity.BillingInfo
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.PurchaseInfo
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

internal class RestoreItemsForEngineCallback(
    private val completion: (payment_keys: String) -> Unit,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val params: JsonObject,
    private val billingStore: BillingStoreBase,
    private val receiptList: MutableList<String>
) : (List<PurchaseInfo>?) -> Unit {
    override fun invoke(purchaseList: List<PurchaseInfo>?) {
        LogManager.getInstance().pushLog(NativeBridge.getString(328) + purchaseList)
        val size = purchaseList?.size
        // This local var is captured by every callback below, so all of them increment the same
        // count.
        var count = 0
        if (purchaseList == null) {
            completion("{ \"payment_key\" : [ ] }")
            val data = JsonObject()
            data.add("params", params)
            data.addProperty("response", "{ \"payment_key\" : [ ] }")
            sendDebugLog("getRestoreItemsForEngine", data)
            return
        }
        if (purchaseList.isEmpty()) {
            completion("{ \"payment_key\" : [ ] }")
            val data = JsonObject()
            data.add("params", params)
            data.addProperty("response", "{ \"payment_key\" : [ ] }")
            sendDebugLog("getRestoreItemsForEngine", data)
            return
        }
        purchaseList.forEach {
            val billingInfo = BillingInfo()
            billingInfo.clear()
            billingInfo.setBillingType(CoreManager.getInstance().storeType.code)
            billingInfo.setReciept(it.purchaseToken)
            billingInfo.orderId = it.orderId
            billingInfo.productInfo.productId = it.productId
            billingPlatform.verifyReceiptForRestore(userId, billingInfo, object : (Int, String?) -> Unit {
                override fun invoke(code: Int, paymentKey: String?) {
                    when (code) {
                        -450, -449, -448 -> {
                            // Inside this lambda, it is the consume result code, while
                            // it.purchaseToken on this line still refers to the purchase.
                            billingStore.consume(it.purchaseToken) {
                                // With a null paymentKey the consume result is ignored and no
                                // server call is made.
                                paymentKey?.let { key ->
                                    if (it == WMSDKCore.ResultCode.Success.ordinal) {
                                        // Success Consume.
                                        billingPlatform.notifyConsumeSuccessToServer(userId,
                                            key) { code, message ->
                                        }
                                    } else {
                                        // Failed consume.
                                        if (CoreManager.getInstance().storeType != WMSDKCore.StoreType.GalaxyStore) {
                                            // The server is asked to consume only when the store
                                            // consume failed and the store is not GalaxyStore. Its
                                            // result is only logged and never reaches completion.
                                            billingPlatform.consumeFromServer(userId,
                                                key) { code, message ->
                                                if (code != WMSDKCore.ResultCode.Success.ordinal) {
                                                    val data = JsonObject()
                                                    data.add("params", params)
                                                    data.addProperty(NativeBridge.getString(1866),
                                                        WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
                                                    sendDebugLog("getRestoreItemsForEngine", data)
                                                } else {
                                                    // A successful server consume with a null or empty
                                                    // message is logged as InvalidPaymentKey.
                                                    if (message.isNullOrEmpty()) {
                                                        val data = JsonObject()
                                                        data.add("params", params)
                                                        data.addProperty(NativeBridge.getString(1866),
                                                            WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code)
                                                        sendDebugLog("getRestoreItemsForEngine", data)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // This branch takes every code except the three above, so a non-null
                            // key is kept whatever the code.
                            paymentKey?.let { key ->
                                receiptList.add(key)
                                LogManager.getInstance().pushLog(NativeBridge.getString(739) + key)
                            }
                        }
                    }
                    // size is non-null here because a null list returns before any callback is
                    // created.
                    LogManager.getInstance().pushLog("[getRestoreItemsForEngine] count : " + count + ", size : " + size)
                    // The count rises right after the when, so the consume callbacks above do not
                    // delay completion. For example, with three purchases the count reaches 3 on
                    // the third answer, which matches size 3 and ends the batch.
                    count++
                    if (count >= size!!) {
                        if (receiptList.isEmpty()) {
                            completion("{ \"payment_key\" : [ ] }")
                            val json = JsonObject()
                            json.add("params", params)
                            json.addProperty("response", "{ \"payment_key\" : [ ] }")
                            sendDebugLog("getRestoreItemsForEngine", json)
                            // Returns only from this callback's invoke.
                            return
                        }
                        // The string is built from a copy. For example, keys k1 and k2 give {
                        // "payment_key" : [ "k1", "k2" ] }.
                        val list = receiptList.toList()
                        LogManager.getInstance().pushLog("[getRestoreItemsForEngine] list : " + list)
                        val stringBuilder = StringBuilder()
                        stringBuilder.append("{ \"payment_key\" : [ ")

                        for (index in list.indices) {
                            // Every key but the last gets a trailing comma and space.
                            if (index < list.size - 1) {
                                stringBuilder.append("\"" + list[index] + "\", ")
                            } else {
                                stringBuilder.append("\"" + list[index] + "\"")
                            }
                        }
                        stringBuilder.append(" ] }")
                        LogManager.getInstance().pushLog("[getRestoreItemsForEngine] stringBuilder : " + stringBuilder)

                        completion(stringBuilder.toString())
                    }
                }
            })
        }
    }
}
