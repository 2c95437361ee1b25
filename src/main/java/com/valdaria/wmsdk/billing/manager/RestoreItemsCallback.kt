/*
 * Starts receipt verification for every purchase the store reports as restorable. A null or empty
 * list ends the request at once: completion gets null, and a debug log records the params with an
 * empty response. Otherwise each purchase gets its own BillingInfo. The handler passed with it
 * also carries the batch size, the shared counter and receiptList, so the handlers can tell when
 * the batch is done.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.entity.BillingInfo
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.PurchaseInfo
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlin.jvm.internal.Ref

/**
 * Turns the store's restore list into one platform verification per purchase. The final result
 * reaches completion through the RestoreItemsResultHandlers created below, not from this method.
 */
internal class RestoreItemsCallback(
    private val completion: (receiptList: List<String>?) -> Unit,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val params: JsonObject,
    private val billingStore: BillingStoreBase,
    private val receiptList: MutableList<String>
) : (List<PurchaseInfo>?) -> Unit {
    override fun invoke(purchaseList: List<PurchaseInfo>?) {
        LogManager.getInstance().pushLog(NativeBridge.getString(75) + purchaseList)
        // size is null only when purchaseList is null, and that case returns before any handler
        // receives it.
        val size = purchaseList?.size
        // One IntRef and one size are handed to every RestoreItemsResultHandler below, so all
        // verifications of this batch share a single counter.
        val count = Ref.IntRef()
        if (purchaseList == null) {
            completion(null)
            val data = JsonObject()
            data.add("params", params)
            data.addProperty("response", "")
            sendDebugLog("getRestoreItems", data)
            return
        }
        if (purchaseList.isEmpty()) {
            completion(null)
            val data = JsonObject()
            data.add("params", params)
            data.addProperty("response", "")
            sendDebugLog("getRestoreItems", data)
            return
        }
        purchaseList.forEach {
            // A fresh BillingInfo per purchase keeps verifications from sharing receipt or order
            // data, and each one is tagged with the current store type's code.
            val billingInfo = BillingInfo()
            billingInfo.clear()
            billingInfo.setBillingType(CoreManager.getInstance().storeType.code)
            billingInfo.setReciept(it.purchaseToken)
            billingInfo.orderId = it.orderId
            billingInfo.productInfo.productId = it.productId
            // The calls are issued back to back in the loop, and nothing here waits for an earlier
            // result.
            billingPlatform.verifyReceiptForRestore(userId, billingInfo, RestoreItemsResultHandler(
                billingStore,
                it,
                count,
                size,
                receiptList,
                completion,
                billingPlatform,
                userId,
                params))
        }
    }
}
