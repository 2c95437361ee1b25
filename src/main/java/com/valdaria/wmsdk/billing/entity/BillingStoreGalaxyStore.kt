/*
 * Connects the SDK's billing layer to the IapHelper store client. It sets test or production mode,
 * loads one product's details, starts a payment for that product, lists owned items for restore,
 * and consumes purchase tokens either through a callback or as a Flow. Calls follow an order:
 * getItemInfo stores the fetched product in productDetails, purchaseItem pays for that stored
 * product and reports through the shared purchasesUpdatedListener, and the returned purchase token
 * is later passed to consume or consumeAsync. Each store result becomes a plain code, PurchaseInfo
 * or ProductInfo for the caller and is logged, and every non-success branch also sends a JSON
 * report through sendDebugLog.
 */
package com.valdaria.wmsdk.billing.entity

import android.app.Activity
import com.google.gson.JsonObject
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.V
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * One instance wraps the IapHelper obtained for the given Activity and keeps per-instance state
 * between calls: the last product loaded, the pending purchase callback and the consume busy flag.
 */
class BillingStoreGalaxyStore(private val activity: Activity) : BillingStoreBase {

    // Fields
    private var productDetails: ProductInfo = ProductInfo()
    /**
     * Only consume reads and writes this flag. It is set before a consume request is sent and
     * cleared in every branch of that request's callback, so a later consume waits until the
     * earlier result has arrived.
     */
    private var operationRunningFlag: Boolean = false
    /**
     * Monitor held by consume while it waits for the busy flag and sends its request; no other
     * method locks it.
     */
    private val operationLock = Any()
    /**
     * Fetched once when the object is built, so every store call in this class goes through the
     * same helper and the mode chosen in initBilling.
     */
    private var purchaseClient: IapHelper = IapHelper.getInstance(activity)
    /**
     * Holds the completion from the most recent purchaseItem call. The shared listener invokes
     * whatever is stored here, so if a second purchase starts before the first result returns,
     * both results go to the second caller.
     */
    private var requestPurchaseCompletion: ((Int, PurchaseInfo?) -> Unit)? = null

    // Init Billing
    override fun initBilling() {
        // Only the Production build type selects production mode; every other build type falls
        // through to test mode.
        if (CoreManager.getInstance().getSdkInfo().buildType == WMSDKCore.BuildType.Production) {
            purchaseClient.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
        } else {
            purchaseClient.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
        }
    }

    /**
     * One listener object is reused for every payment, which is why it reports through
     * requestPurchaseCompletion rather than a captured callback. A null errorVo is treated as an
     * unknown failure, code 0 as success, code 1 as a user cancel, and any other code as a failed
     * transaction.
     */
    private val purchasesUpdatedListener = OnPaymentListener { errorVo, purchaseVo ->
        if (errorVo != null) {
            // Local result codes compared against errorVo.errorCode; they are not read from the
            // library.
            val resultOk = 0
            val resultUserCanceled = 1

            // Success alone is not enough: a purchase record must also be present, otherwise the
            // caller gets TransactionFailed.
            if (errorVo.errorCode == resultOk) {
                if (purchaseVo != null) {
                    LogManager.getInstance()?.pushLog(
                        "[purchaseItem] startPayment() Success PurchaseResult: ${
                            purchaseVo.jsonString
                        }"
                    )

                    // Maps the store record to the SDK type: the store's purchaseId becomes
                    // purchaseToken, which is the value the caller later passes to consume or
                    // consumeAsync.
                    val purchaseInfo = PurchaseInfo()
                    purchaseInfo.productId = purchaseVo.itemId
                    purchaseInfo.purchaseToken = purchaseVo.purchaseId
                    purchaseInfo.orderId = purchaseVo.orderId
                    purchaseInfo.originalJson = purchaseVo.jsonString
                    // Success reports code 0 with the record and sends no debug report, unlike
                    // every failure branch below.
                    requestPurchaseCompletion?.invoke(0, purchaseInfo)

                } else {
                    LogManager.getInstance()
                        ?.pushLog("[purchaseItem] startPayment() Success but no purchase result")
                    // The caller is told of the failure before the debug report is built and sent.
                    requestPurchaseCompletion?.invoke(ErrorCodeBilling.TransactionFailed.code, null)

                    // The debug payload records the result code and an empty purchases field,
                    // since no purchase record was returned.
                    val addRequestPurchase: JsonObject = JsonObject()
                    addRequestPurchase.addProperty("billingResult", errorVo.errorCode)
                    addRequestPurchase.addProperty("purchases", "")

                    val extra = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "purchaseItem")
                        addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                        add("startPayment", addRequestPurchase)
                    }
                    sendDebugLog("purchaseItem", extra)
                }

            } else if (errorVo.errorCode == resultUserCanceled) {
                LogManager.getInstance()?.pushLog(
                    "[purchaseItem] startPayment() User Cancelled ErrorCode: " +
                            "${errorVo.errorCode}, " + "ErrorMessage: ${errorVo.errorDetailsString}"
                )
                // A cancel gets its own error code so the caller can tell it apart from a failed
                // transaction.
                requestPurchaseCompletion?.invoke(ErrorCodeBilling.PurchaseItemCancelled.code, null)

                val addRequestPurchase: JsonObject = JsonObject()
                addRequestPurchase.addProperty("billingResult", errorVo.errorCode)

                val extra = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "purchaseItem")
                    addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                    add("startPayment", addRequestPurchase)
                }
                sendDebugLog("purchaseItem", extra)
            } else {
                LogManager.getInstance()?.pushLog(
                    "[purchaseItem] startPayment() Error ErrorCode: " +
                            "${errorVo.errorCode}, ErrorMessage: " + "${errorVo.errorDetailsString}"
                )
                requestPurchaseCompletion?.invoke(ErrorCodeBilling.TransactionFailed.code, null)

                val addRequestPurchase: JsonObject = JsonObject()
                addRequestPurchase.addProperty("billingResult", errorVo.errorCode)

                val extra = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "purchaseItem")
                    addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                    add("startPayment", addRequestPurchase)
                }
                sendDebugLog("purchaseItem", extra)
            }
        } else {
            LogManager.getInstance()?.pushLog("[purchaseItem] startPayment() Unknown error")
            // With no error object there is no result code, so the caller gets the Unknowned code
            // and the report carries an empty billingResult.
            requestPurchaseCompletion?.invoke(ErrorCodeBilling.Unknowned.code, null)

            val addRequestPurchase: JsonObject = JsonObject()
            addRequestPurchase.addProperty("billingResult", "")

            val extra = JsonObject().apply {
                addProperty("type", "Store")
                addProperty("method", "purchaseItem")
                addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                add("startPayment", addRequestPurchase)
            }
            sendDebugLog("purchaseItem", extra)
        }
    }

    // Request Purchase Item
    override fun purchaseItem(userId: String, completion: (code: Int, purchaseInfo: PurchaseInfo?) -> Unit) {

        // Get Purchase Parameters
        val userId = BillingManager.getInstance().billingInfo.paymentKey + "|" + userId
        // Uses the product saved by the last successful getItemInfo; if none succeeded yet, this
        // is whatever a fresh ProductInfo holds.
        val productId = productDetails.productId

        // ADD CALLBACK
        requestPurchaseCompletion = completion

        // The user id sent to the store is the billing payment key, a pipe and the given id, e.g.
        // key "K" and user "u1" give "K|u1". The result arrives later in purchasesUpdatedListener.
        purchaseClient.startPayment(productId, userId, purchasesUpdatedListener)

    }

    // Get Purchase Item Info
    override fun getItemInfo(productId: String, completion: (ProductInfo?) -> Unit) {

        // Asks the store for the given product id; the completion is always called exactly once,
        // with a ProductInfo on success or null on any failure.
        purchaseClient.getProductsDetails(productId) { errorVo, productList ->
            val resultOK = 0
            if (errorVo != null) {
                if (errorVo.errorCode == resultOK) {
                    // A success code with a null or empty list still counts as a failure and the
                    // caller gets null.
                    if (productList != null && !productList.isEmpty()) {
                        // Only the first entry is used, even if the store returns more than one
                        // product.
                        val product = productList[0]
                        if (product != null) {
                            LogManager.getInstance()?.pushLog("[getItemInfo] getProductsDetails() Success Product: ${product.jsonString}")

                            val productPrice = product.itemPrice
                            val productName = product.itemName
                            val currencyUnit = product.currencyCode
                            // Replaces the stored product so the next purchaseItem buys this id.
                            // The price is turned into a string through a template, e.g. a price
                            // of 1.5 becomes "1.5".
                            productDetails = ProductInfo()
                            productDetails.productId = productId
                            productDetails.productPrice = "$productPrice"
                            productDetails.productName = productName
                            productDetails.productCurrency = currencyUnit
                            // The shared billing info is updated only when its productInfo is
                            // non-null, and the product name is not copied there.
                            BillingManager.getInstance().billingInfo.productInfo?.productId = productId
                            BillingManager.getInstance().billingInfo.productInfo?.productPrice = "$productPrice"
                            BillingManager.getInstance().billingInfo.productInfo?.productCurrency = currencyUnit
                            completion(productDetails)
                        } else {
                            LogManager.getInstance()
                                ?.pushLog("[getItemInfo] getProductsDetails() Success but no product information")
                            // Entry was null: the caller gets null and a debug report records the
                            // success code with an empty product list.
                            completion(null)

                            val addRequestProducts: JsonObject = JsonObject()
                            addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)
                            addRequestProducts.addProperty("productList", "")

                            val extra = JsonObject().apply {
                                addProperty("type", "Store")
                                addProperty("method", "getItemInfo")
                                addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                                add("getProductsDetails", addRequestProducts)
                            }
                            sendDebugLog("getItemInfo", extra)
                        }
                    } else {
                        LogManager.getInstance()
                            ?.pushLog("[getItemInfo] getProductsDetails() Success but no product list")
                        // An empty or missing list is reported with the same payload shape as a
                        // null entry.
                        completion(null)

                        val addRequestProducts: JsonObject = JsonObject()
                        addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)
                        addRequestProducts.addProperty("productList", "")

                        val extra = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "getItemInfo")
                            addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                            add("getProductsDetails", addRequestProducts)
                        }
                        sendDebugLog("getItemInfo", extra)
                    }
                } else {
                    LogManager.getInstance()?.pushLog(
                        "[getItemInfo] getProductsDetails() Error ErrorCode: "
                                + "${errorVo.errorCode}, ErrorMessage: ${errorVo.errorDetailsString}"
                    )
                    // Store error: the payload holds only the error code, with no productList
                    // field.
                    completion(null)

                    val addRequestProducts: JsonObject = JsonObject()
                    addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)

                    val extra = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "getItemInfo")
                        addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                        add("getProductsDetails", addRequestProducts)
                    }
                    sendDebugLog("getItemInfo", extra)
                }
            } else {
                LogManager.getInstance()?.pushLog("[getItemInfo] getProductsDetails() Unknown error")
                // No error object means no code is available, so productDetailsResult is sent as
                // an empty string.
                completion(null)

                val addRequestProducts: JsonObject = JsonObject()
                addRequestProducts.addProperty("productDetailsResult", "")

                val extra = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "getItemInfo")
                    addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                    add("getProductsDetails", addRequestProducts)
                }
                sendDebugLog("getItemInfo", extra)
            }
        }
    }

    // Request Restore Item
    override fun restoreItem(userId: String, completion: (purchaseInfo: List<PurchaseInfo>?) -> Unit) {

        // Lists owned products of the "item" type. The userId argument is not passed to the store.
        purchaseClient.getOwnedList("item") { errorVo, inboxList ->
            val resultOK = 0

            if (errorVo != null) {
                if (errorVo.errorCode == resultOK) {
                    // Success with no owned items returns null rather than an empty list, so
                    // callers must treat null as "nothing to restore" as well as failure.
                    if (inboxList != null && !inboxList.isEmpty()) {
                        // Every owned product becomes one PurchaseInfo, in the order the store
                        // returned them, and the whole list is delivered in one completion call.
                        val restoredList: ArrayList<PurchaseInfo> = ArrayList()
                        for (i in 0 until inboxList.size) {
                            val ownedProduct: OwnedProductVo = inboxList[i]
                            LogManager.getInstance()
                                ?.pushLog("[restoreItem] getOwnedList() Success OwnedProduct: ${ownedProduct.jsonString}")

                            val purchaseInfo = PurchaseInfo()
                            purchaseInfo.productId = ownedProduct.itemId
                            purchaseInfo.purchaseToken = ownedProduct.purchaseId
                            // No order id is copied from the owned product, unlike purchaseItem,
                            // which copies it from the payment result.
                            purchaseInfo.orderId = ""
                            purchaseInfo.originalJson = ownedProduct.jsonString

                            LogManager.getInstance()?.pushLog("[restoreItem] purchaseInfo: $purchaseInfo")

                            restoredList.add(purchaseInfo)
                        }
                        // Only reached when at least one item was found, so the list passed here
                        // is never empty.
                        completion(restoredList)
                    } else {
                        LogManager.getInstance()
                            ?.pushLog("[restoreItem] getOwnedList() Success but no un-consumed product list")
                        // The debug payload reuses the productDetailsResult key from getItemInfo,
                        // with an empty productList.
                        completion(null)

                        val addRequestProducts: JsonObject = JsonObject()
                        addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)
                        addRequestProducts.addProperty("productList", "")

                        val extra = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "restoreItem")
                            addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                            add("getOwnedList", addRequestProducts)
                        }
                        sendDebugLog("restoreItem", extra)
                    }
                } else {
                    LogManager.getInstance()?.pushLog(
                        "[restoreItem] getOwnedList() Error ErrorCode: ${errorVo.errorCode}, " +
                                "ErrorMessage: ${errorVo.errorDetailsString}"
                    )
                    // Store error: the payload carries the error code only.
                    completion(null)

                    val addRequestProducts: JsonObject = JsonObject()
                    addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)

                    val extra = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "restoreItem")
                        addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                        add("getOwnedList", addRequestProducts)
                    }
                    sendDebugLog("restoreItem", extra)
                }
            } else {
                LogManager.getInstance()
                    ?.pushLog("[restoreItem] getOwnedList() Unknown error")
                // No error object: the caller gets null and the payload's result field is an empty
                // string.
                completion(null)

                val addRequestProducts: JsonObject = JsonObject()
                addRequestProducts.addProperty("productDetailsResult", "")

                val extra = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "restoreItem")
                    addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                    add("getOwnedList", addRequestProducts)
                }
                sendDebugLog("restoreItem", extra)
            }
        }
    }

    // Consume For Purchased Token
    override fun consume(purchaseToken: String, completion: (Int) -> Unit) {
        // Logs the token, then does the work on an IO coroutine, so this method returns before the
        // result is known.
        LogManager.getInstance()?.pushLog("[consume] purchaseToken : " + purchaseToken)

        // Runs on a GlobalScope coroutine, so the request is not cancelled when the calling screen
        // or scope goes away.
        GlobalScope.launch(Dispatchers.IO) {

            // The lock makes the check of the busy flag and the setting of it one step, so two
            // coroutines cannot both see it clear and both send a request.
            synchronized(operationLock) {
                // Polls every 100 ms (1000 / 10) while an earlier consume's callback has not yet
                // cleared the flag. The thread is blocked while it waits, and the lock stays held.
                while (operationRunningFlag) {
                    Thread.sleep(1000 / 10)
                }

                // Set before the request so any consume started after this point waits until the
                // callback below clears it.
                operationRunningFlag = true

                // The synchronized block ends once this call returns, but the flag stays set until
                // the callback runs, so the flag, not the lock, spans the whole request.
                purchaseClient.consumePurchasedItems(purchaseToken) { errorVo, consumeList ->

                    val purchaseTokenDummy = V.a(879)
                    // Consume status 0 and status 3 both lead to a success result of 0; result
                    // code 0 means the request itself succeeded.
                    val consumeStatusOk = 0
                    val consumeStatusAlreadyConsumed = 3
                    val resultOK = 0

                    if (errorVo != null) {
                        if (errorVo.errorCode == resultOK) {
                            // Reads the first consume record only; one token is sent per request.
                            val consumeInfo: ConsumeVo? = consumeList[0]
                            if (consumeInfo != null) {
                                // Only the first result is checked; status 3 also counts as success
                                when (consumeInfo.statusCode) {
                                    consumeStatusOk -> {
                                        LogManager.getInstance()?.pushLog(
                                            "[consumeAsync] consumePurchasedItems() Success - " + consumeInfo.jsonString
                                        )
                                        // The caller's completion runs before the flag is cleared,
                                        // so a consume started from inside it waits until this
                                        // branch finishes.
                                        completion(0)
                                        operationRunningFlag = false
                                    }

                                    consumeStatusAlreadyConsumed -> {
                                        LogManager.getInstance()?.pushLog(
                                            "[consume] consumePurchasedItems() Success(Not-Consumable) - " + consumeInfo.jsonString
                                        )
                                        completion(0)
                                        operationRunningFlag = false
                                    }

                                    else -> {
                                        LogManager.getInstance()
                                            ?.pushLog("[consume] consumePurchasedItems() FAIL - ${consumeInfo.jsonString}")
                                        // Any status other than 0 or 3 is reported as
                                        // FailedConsume, and the record's JSON goes into the debug
                                        // payload.
                                        completion(ErrorCodeBilling.FailedConsume.code)
                                        operationRunningFlag = false

                                        // productDetailsResult holds the request's result code,
                                        // which is 0 on this path, since only the status code
                                        // failed.
                                        val addRequestProducts: JsonObject = JsonObject()
                                        addRequestProducts.addProperty(
                                            "productDetailsResult",
                                            errorVo.errorCode
                                        )
                                        addRequestProducts.addProperty(
                                            "consumeInfo",
                                            consumeInfo.jsonString
                                        )

                                        val extra = JsonObject().apply {
                                            addProperty("type", "Store")
                                            addProperty("method", "consume")
                                            addProperty(
                                                "storeType",
                                                CoreManager.getInstance().getStoreType().value
                                            )
                                            add("consumePurchasedItems", addRequestProducts)
                                        }
                                        sendDebugLog("consume", extra)
                                    }
                                }
                            } else {
                                LogManager.getInstance()
                                    ?.pushLog("[consume] consumePurchasedItems() FAIL - No Consumed Result")
                                // A null first record is also FailedConsume, and the flag is
                                // cleared so later consumes can continue.
                                completion(ErrorCodeBilling.FailedConsume.code)
                                operationRunningFlag = false

                                val addRequestProducts: JsonObject = JsonObject()
                                addRequestProducts.addProperty(
                                    "productDetailsResult",
                                    errorVo.errorCode
                                )
                                addRequestProducts.addProperty(
                                    "consumeInfo",
                                    purchaseTokenDummy
                                )

                                val extra = JsonObject().apply {
                                    addProperty("type", "Store")
                                    addProperty("method", "consume")
                                    addProperty(
                                        "storeType",
                                        CoreManager.getInstance().getStoreType().value
                                    )
                                    add("consumePurchasedItems", addRequestProducts)
                                }
                                sendDebugLog("consume", extra)

                            }
                        } else {
                            LogManager.getInstance()
                                ?.pushLog("[consume] consumePurchasedItems() FAIL - ErrorCode : ${errorVo.errorCode}")
                            // A non-zero result code from the store maps to FailedConsume; the
                            // payload keeps the store's code.
                            completion(ErrorCodeBilling.FailedConsume.code)
                            operationRunningFlag = false

                            val addRequestProducts: JsonObject = JsonObject()
                            addRequestProducts.addProperty(
                                "productDetailsResult",
                                errorVo.errorCode
                            )

                            val extra = JsonObject().apply {
                                addProperty("type", "Store")
                                addProperty("method", "consume")
                                addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                                add("consumePurchasedItems", addRequestProducts)
                            }
                            sendDebugLog("consume", extra)
                        }
                    } else {
                        LogManager.getInstance()
                            ?.pushLog("[consume] consumePurchasedItems() FAIL - Unknown Error")
                        // With no error object the caller still gets FailedConsume, not Unknowned
                        // as in the purchase listener, and the flag is cleared.
                        completion(ErrorCodeBilling.FailedConsume.code)
                        operationRunningFlag = false

                        val addRequestProducts: JsonObject = JsonObject()
                        addRequestProducts.addProperty(
                            "productDetailsResult",
                            purchaseTokenDummy
                        )

                        val extra = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "consume")
                            addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                            add("consumePurchasedItems", addRequestProducts)
                        }
                        sendDebugLog("consume", extra)
                    }
                }
            }
        }
    }

    // Consume For Purchased Token for Flow
    override fun consumeAsync(purchaseToken: String): Flow<Int> {

        LogManager.getInstance()?.pushLog("[consumeAsync] purchaseToken : " + purchaseToken)

        // callbackFlow starts the request only when the Flow is collected, and each retry below
        // collects it again, sending a fresh consume request for the same token.
        return callbackFlow {

            // No busy flag or lock here, unlike consume, so concurrent consumeAsync calls are not
            // serialized.
            purchaseClient.consumePurchasedItems(purchaseToken) { errorVo, consumeList ->

                val purchaseTokenDummy = V.a(1233)
                val consumeStatusCodeOk = 0
                val consumeStatusCodeAlreadyConsumed = 3
                val resultOk = 0

                if (errorVo != null) {
                    if (errorVo.errorCode == resultOk) {
                        // Only the first consume record decides the outcome, matching consume.
                        val consumeInfo = consumeList[0]
                        if (consumeInfo != null) {
                            // Only the first result is checked; status 3 also counts as success
                            when (consumeInfo.statusCode) {
                                consumeStatusCodeOk -> {
                                    LogManager.getInstance()?.pushLog(
                                        "[consumeAsync] consumePurchasedItems() Success - "
                                                + consumeInfo.jsonString
                                    )
                                    // Success emits 0 without closing the channel; the Flow stays
                                    // open in awaitClose after this value.
                                    trySend(0)
                                }

                                consumeStatusCodeAlreadyConsumed -> {
                                    LogManager.getInstance()?.pushLog(
                                        "[consumeAsync] consumePurchasedItems() Success(Not-Consumable) - "
                                                + consumeInfo.jsonString
                                    )
                                    trySend(0)
                                }

                                else -> {
                                    LogManager.getInstance()?.pushLog(
                                        "[consumeAsync] consumePurchasedItems() FAIL - "
                                                + consumeInfo.jsonString
                                    )
                                    // Failure closes the Flow with an Exception carrying the
                                    // FailedConsume code in its message. That exception is what
                                    // triggers retryWhen, and the debug report below is still sent
                                    // after close.
                                    close(
                                        Exception(
                                            "[consumeAsync] [Exception] consumeAsync is failed. ErrorCode : "
                                            + "${ErrorCodeBilling.FailedConsume.code}"
                                        )
                                    )

                                    // The payload pairs the request's result code, 0 here, with
                                    // the failing record's JSON.
                                    val addRequestProducts: JsonObject = JsonObject()
                                    addRequestProducts.addProperty(
                                        "productDetailsResult",
                                        errorVo.errorCode
                                    )
                                    addRequestProducts.addProperty("consumeInfo", consumeInfo.jsonString)

                                    val extra = JsonObject().apply {
                                        addProperty("type", "Store")
                                        addProperty("method", "consumeAsync")
                                        addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                                        add("consumePurchasedItems", addRequestProducts)
                                    }
                                    sendDebugLog("consumeAsync", extra)
                                }
                            }
                        } else {
                            LogManager.getInstance()?.pushLog("[consumeAsync] consumePurchasedItems() FAIL - No Consumed Result")
                            // A null record closes with the same FailedConsume message as a bad
                            // status, so a retry is also made.
                            close(
                                Exception(
                                    "[consumeAsync] [Exception] consumeAsync is failed. ErrorCode : "
                                    + "${ErrorCodeBilling.FailedConsume.code}"
                                )
                            )

                            val addRequestProducts: JsonObject = JsonObject()
                            addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)
                            addRequestProducts.addProperty("consumeInfo", purchaseTokenDummy)

                            val extra = JsonObject().apply {
                                addProperty("type", "Store")
                                addProperty("method", "consumeAsync")
                                addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                                add("consumePurchasedItems", addRequestProducts)
                            }
                            sendDebugLog("consumeAsync", extra)

                        }
                    } else {
                        LogManager.getInstance()?.pushLog("[consumeAsync] consumePurchasedItems() FAIL - ErrorCode : ${errorVo.errorCode}")
                        // A non-zero store result code also closes with an Exception, which the
                        // retry logic treats the same as the other failures.
                        close(
                            Exception(
                                "[consumeAsync] [Exception] consumeAsync is failed. ErrorCode : "
                                + "${ErrorCodeBilling.FailedConsume.code}"
                            )
                        )

                        val addRequestProducts: JsonObject = JsonObject()
                        addRequestProducts.addProperty("productDetailsResult", errorVo.errorCode)

                        val extra = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "consumeAsync")
                            addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                            add("consumePurchasedItems", addRequestProducts)
                        }
                        sendDebugLog("consumeAsync", extra)

                    }
                } else {
                    LogManager.getInstance()?.pushLog("[consumeAsync] consumePurchasedItems() FAIL - Unknown Error")
                    // A missing error object closes with a message carrying the Unknowned code
                    // instead of FailedConsume, but it is retried the same way.
                    close(
                        Exception(
                            "[consumeAsync] [Exception] consumeAsync is failed. Unknown Error: "
                            + "${ErrorCodeBilling.Unknowned.code}"
                        )
                    )

                    val addRequestProducts: JsonObject = JsonObject()
                    addRequestProducts.addProperty("productDetailsResult", purchaseTokenDummy)

                    val extra = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "consumeAsync")
                        addProperty("storeType", CoreManager.getInstance().getStoreType().value)
                        add("consumePurchasedItems", addRequestProducts)
                    }
                    sendDebugLog("consumeAsync", extra)

                }
            }

            // Keeps the producer alive until the callback closes the channel or the collector
            // cancels. Without it the block would end before the asynchronous store callback could
            // send or close.
            awaitClose()
        }   // Flow<Int> END

            // Error Handling (Retry Logic)
            .retryWhen { cause, attempt ->
                LogManager.getInstance()
                    ?.pushLog("[consumeAsync] retryWhen - cause: " + cause + ", attempt : " + attempt)
                // Retries only Exceptions, and only while attempt is 0 or 1, after a 500 ms wait
                // (1000 / 2). For example, three failures in a row go: first call fails at attempt
                // 0, retry; second fails at attempt 1, retry; third fails at attempt 2, give up.
                // That is three consume requests in all.
                if (cause is Exception && attempt < 2) {
                    delay(1000 / 2)
                    true // Done to Retry
                } else {
                    // After retries run out, the catch below only logs the throwable. The Flow
                    // then completes without emitting, so a collector sees no value and no
                    // exception, and a missing value is the only sign of failure.
                    false // Done to Catch in .catch {} below
                }
            }

            // Error Handling (Not Retry)
            .catch { throwable ->
                // For Non-Retry Exception (Not Include retryWhen case) - use callbackFlow with close() command
                LogManager.getInstance()?.pushLog(V.a(1221) + throwable)
            }
    }

}
