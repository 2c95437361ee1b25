/*
 * Wraps the store's PurchaseClient for one Activity and turns its callback results into the SDK's
 * BillingStoreBase operations: looking up one product, launching a purchase and restoring owned
 * purchases. Each operation first goes through requestServiceConnect, which starts the client
 * connection until one succeeds and then runs the caller's step. A purchase result does not come
 * back from purchaseItem. It arrives later in purchasesUpdatedListener, which reports it through
 * the completion saved in requestPurchaseCompletion. purchaseItem buys whatever product
 * getItemInfo last stored in productDetails, and failure branches send a JSON debug log holding
 * the store response code.
 */
package com.valdaria.wmsdk.billing.entity

import android.app.Activity
import android.app.AlertDialog
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.gaa.sdk.iap.QueryPurchasesListener
import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retryWhen
import org.json.JSONArray
import org.json.JSONObject

class BillingStoreOnestore(val activity: Activity):BillingStoreBase {
    /**
     * Set by each purchaseItem call and invoked only from purchasesUpdatedListener (or at once for
     * a null product). A second purchaseItem before the first result arrives replaces it, so the
     * earlier caller is never called back.
     */
    private var requestPurchaseCompletion: ((Int, PurchaseInfo?) -> Unit)? = null
    /**
     * purchaseItem rejects only null here. getItemInfo replaces this object with the parsed store
     * values on success and leaves it unchanged when parsing fails.
     */
    var productDetails: ProductInfo? = ProductInfo()
    /**
     * The same type string is sent with the product-details query, the purchase flow and the
     * purchases query, so all three look at the same product category.
     */
    val productType: String = "inapp"
    /**
     * Becomes true only after a successful setup and false again in onServiceDisconnected. While
     * it is true, requestServiceConnect skips startConnection entirely.
     */
    private var isServiceConnected: Boolean = false;
    override fun initBilling() {

    }

    /**
     * Runs completion once the connection attempt ends, whether or not it succeeded. Callers
     * therefore issue their client request even after a failed setup, and a later call retries
     * startConnection because the flag is still false.
     */
    private fun requestServiceConnect(completion: () -> Unit)
    {
        if (isServiceConnected)
        {
            LogManager.getInstance().pushLog("[requestServiceConnect] isServiceConnected is true.")
            completion()
            return
        }

        purchaseClient.startConnection(object : PurchaseClientStateListener {
            override fun onSetupFinished(iapResult: IapResult)
            {
                LogManager.getInstance().pushLog("[requestServiceConnect] iapResult : $iapResult")
                if(iapResult.isSuccess)
                {
                    isServiceConnected = true
                    completion()
                }
                else if(iapResult.responseCode == 12
                    || iapResult.responseCode == 1007
                    || iapResult.responseCode == 1010
                    || iapResult.responseCode == 99999)
                {
                    // 서비스 에러
                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(activity)
                    alertDialog.setTitle("원스토어 에러")
                    alertDialog.setMessage("원스토어 서비스를 정상적으로 사용할 수 없습니다. 단말기 설정 내의 원스토어 서비스에서 활성화 상태를 확인하여 주시기 바랍니다.")
                    alertDialog.setPositiveButton("OK") { dialog, which -> }
                    alertDialog.create()
                    alertDialog.show()
                    // completion still runs after the dialog is shown, so the caller's store
                    // request goes out on a client that failed setup.
                    completion()
                }
                else
                {
                    // Any other setup failure opens the sign-in flow. The connection is not
                    // retried here: the flag stays false, so the next request calls
                    // startConnection again.
                    launchSignIn {
                        completion()
                    }
                }
            }

            override fun onServiceDisconnected() {
                LogManager.getInstance().pushLog(NativeBridge.a(1460))
                // Clearing the flag makes the next requestServiceConnect reconnect instead of
                // trusting the old state. completion is also invoked from this callback.
                isServiceConnected = false
                completion()
            }
        })
    }

    /**
     * Opens the sign-in flow on the activity and calls completion after it ends, whatever
     * signInResult reports. The result is only logged.
     */
    private fun launchSignIn(completion: () -> Unit) {
        val signInClient = GaaSignInClient.getClient(activity)
        signInClient.launchSignInFlow(activity) { signInResult ->
            LogManager.getInstance().pushLog("[launchSignInFlow] signInResult.code : ${signInResult.code}, signInResult.isSuccessful : ${signInResult.isSuccessful}")
            completion()
        }
    }

    /**
     * Starts a purchase of the product held in productDetails. The outcome is delivered later to
     * completion through purchasesUpdatedListener, not by this method.
     */
    override fun purchaseItem(userId: String, completion: (Int, PurchaseInfo?) -> Unit) {
        LogManager.getInstance().pushLog("[purchaseItem] userId : $userId")
        // Drops the purchase kept from a previous success, so purchaseData only ever reflects the
        // current attempt.
        purchaseData.clear()
        requestPurchaseCompletion = completion

        // A local copy lets the null check smart-cast the mutable property and fixes which product
        // the deferred connect callback will buy.
        val productDetails = productDetails
        if (productDetails == null) {
            requestPurchaseCompletion?.invoke(WMSDKBilling.ErrorCodeBilling.InvalidProductId.code, null)
            return
        }

        requestServiceConnect {
            // Sent as developer payload, the payment key and user id joined by '|', for example
            // key "K1" and user "u9" give "K1|u9".
            val userInfo = "${BillingManager.getInstance().billingInfo.paymentKey}|${userId}"
            LogManager.getInstance().pushLog(NativeBridge.a(1380) + userInfo)

            val purchaseParams = PurchaseFlowParams.newBuilder()
                .setProductId(productDetails.productId)
                .setProductType(productType)
                .setDeveloperPayload(userInfo)
                .build()

            // The launch call's own result is ignored. Success and every error path come back
            // through the listener given to purchaseClient.
            purchaseClient.launchPurchaseFlow(activity, purchaseParams)
        }
    }

    /**
     * Queries the store for one product id and parses the first returned detail. completion
     * receives the new ProductInfo, or null when nothing parses.
     */
    override fun getItemInfo(productId: String, completion: (ProductInfo?) -> Unit) {
        LogManager.getInstance().pushLog("[getItemInfo] productId : $productId")

        requestServiceConnect {
            val productDetailsParam = ProductDetailsParams.newBuilder()
                .setProductIdList(mutableListOf(productId))
                .setProductType(productType)
                .build()

            purchaseClient.queryProductDetailsAsync(productDetailsParam) { iapResult, productDetails ->
                val PRODUCT_ID = NativeBridge.a(52)
                LogManager.getInstance().pushLog("[getItemInfo] iapResult : $iapResult, productDetails : ${productDetails}")
                try {
                    // The details list is read back through its string form. If the list is null
                    // its text is "null", which JSONArray rejects, so that case ends in the catch
                    // block.
                    val json = productDetails.toString()
                    LogManager.getInstance().pushLog("[getItemInfo] json : ${json}")

                    val jsonArray = JSONArray(json)
                    if (jsonArray.length() > 0) {
                        LogManager.getInstance().pushLog("[getItemInfo] jsonArray[0] : $jsonArray[0].toString()")

                        // Only the first element is used, which matches the single id placed in
                        // the request list.
                        val jsonDetail = JSONObject(jsonArray.get(0).toString())
                        // optString yields an empty string for a missing key, so absent fields
                        // produce blank values rather than an exception.
                        val productId = jsonDetail.optString(PRODUCT_ID)
                        val productPrice = jsonDetail.optString("price")
                        val productName = jsonDetail.optString("title")
                        val productCurrency = jsonDetail.optString("priceCurrencyCode")

                        // Overwrites the product that purchaseItem will buy next.
                        this.productDetails = ProductInfo().apply {
                            this.productId = productId
                            this.productPrice = productPrice
                            this.productName = productName
                            this.productCurrency = productCurrency
                        }

                        // Mirrors id, price and currency into the shared BillingManager info. The
                        // product name is not copied there.
                        BillingManager.getInstance().billingInfo.apply {
                            this.productInfo.productId = productId
                            this.productInfo.productPrice = productPrice
                            this.productInfo.productCurrency = productCurrency
                        }

                        completion(this.productDetails)
                        LogManager.getInstance().pushLog("[getItemInfo] productInfo : ${this.productDetails}")
                    } else {
                        completion(null)

                        LogManager.getInstance().pushLog("[getItemInfo] jsonArray is none.")
                    }
                } catch (e: Exception) {
                    // Any parse failure reports null to the caller and leaves productDetails as it
                    // was.
                    completion(null)
                    LogManager.getInstance().pushLog("[getItemInfo] productInfo is null.")
                }
            }
        }
    }

    /**
     * Lists purchases the store reports for productType. completion gets a list on success,
     * including an empty one, and null on any error.
     */
    override fun restoreItem(userId: String, completion: (List<PurchaseInfo>?) -> Unit) {
        LogManager.getInstance().pushLog("[restoreItem] userId : $userId")

        requestServiceConnect {
            var listener = QueryPurchasesListener { iapResult, purchases ->
                if (iapResult.isSuccess && purchases != null) {
                    var list = mutableListOf<PurchaseInfo>()
                    LogManager.getInstance().pushLog("[restoreItem] purchases : ${purchases}")

                    // Each PurchaseData is copied field by field into a PurchaseInfo. Unlike the
                    // purchase path, originalJson is kept here.
                    for (item: PurchaseData in purchases) {
                        var productId = item.productId
                        var purchaseToken = item.purchaseToken
                        var orderId = item.orderId
                        var originalJson = item.originalJson

                        val purchaseInfo = PurchaseInfo()
                        purchaseInfo.productId = productId
                        purchaseInfo.purchaseToken = purchaseToken
                        purchaseInfo.orderId = orderId
                        purchaseInfo.originalJson = originalJson
                        LogManager.getInstance().pushLog("[restoreItem] purchaseInfo : $purchaseInfo")

                        list.add(purchaseInfo)
                    }
                    LogManager.getInstance().pushLog("[restoreItem] list : $list")
                    completion(list)
                }
                else if(iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE)
                {
                    // When the store asks for an update, the caller gets null and a debug log with
                    // the response code follows.
                    LogManager.getInstance().pushLog("[restoreItem] PurchaseClient.ResponseCode.RESULT_NEED_UPDATE")

                    // completion is called before the debug log is built, so the caller is not
                    // delayed by logging.
                    completion(null)
                    // collect error log
                    val json = JsonObject().apply {
                        this.addProperty("type", "Store")
                        this.addProperty("method", "restoreItem")

                        val params = JsonObject()
                        params.addProperty("userId", userId)
                        this.add("params", params)

                        val queryPurchasesAsync =  JsonObject()
                        queryPurchasesAsync.addProperty("billingResult", iapResult.responseCode)
                        this.add("queryPurchasesAsync", queryPurchasesAsync)
                    }
                    sendDebugLog("restoreItem", json)
                }
                else if(iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN)
                {
                    // The login-needed case is handled the same way as the update case: a null
                    // result plus a debug log.
                    LogManager.getInstance().pushLog("[restoreItem] PurchaseClient.ResponseCode.RESULT_NEED_LOGIN")

                    completion(null)
                    // collect error log
                    val json = JsonObject().apply {
                        this.addProperty("type", "Store")
                        this.addProperty("method", "restoreItem")

                        val params = JsonObject()
                        params.addProperty("userId", userId)
                        this.add("params", params)

                        val queryPurchasesAsync =  JsonObject()
                        queryPurchasesAsync.addProperty("billingResult", iapResult.responseCode)
                        this.add("queryPurchasesAsync", queryPurchasesAsync)
                    }
                    sendDebugLog("restoreItem", json)
                }
                else {
                    LogManager.getInstance().pushLog("[restoreItem] iapResult.responseCode : ${iapResult}.responseCode")
                    // This branch also covers a success code paired with a null purchase list,
                    // which the first condition excludes.
                    completion(null)
                    // collect error log
                    val json = JsonObject().apply {
                        this.addProperty("type", "Store")
                        this.addProperty("method", "restoreItem")

                        val params = JsonObject()
                        params.addProperty("userId", userId)
                        this.add("params", params)

                        val queryPurchasesAsync =  JsonObject()
                        queryPurchasesAsync.addProperty("billingResult", iapResult.responseCode)
                        this.add("queryPurchasesAsync", queryPurchasesAsync)
                    }
                    sendDebugLog("restoreItem", json)
                }
            }

            // The query is issued from inside the connect callback, so it runs only after
            // requestServiceConnect has finished.
            purchaseClient.queryPurchasesAsync(productType, listener)
        }
    }

    /**
     * Holds at most one PurchaseData, the first item of the latest successful update. purchaseItem
     * clears it.
     */
    private var purchaseData = mutableListOf<PurchaseData>()
    /**
     * Must be declared before purchaseClient: Kotlin runs property initializers in order, and the
     * builder reads this listener while the object is being built.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { iapResult, purchases ->

        LogManager.getInstance().pushLog("[purchasesUpdatedListener] iapResult : ${iapResult}, purchases : ${purchases}")

        if (iapResult.isSuccess && purchases != null) {
            // A success code with an empty list is reported as TransactionFailed and logged.
            if(purchases.size > 0)
            {
                purchaseData.clear()
                // Only the first purchase is kept and reported. Any further items in the same
                // update are ignored.
                purchaseData.add(purchases[0])

                // Success is reported with the ordinal of WMSDKCore.ResultCode.Success, while
                // failures use ErrorCodeBilling codes or the raw store code.
                requestPurchaseCompletion?.invoke(WMSDKCore.ResultCode.Success.ordinal,
                    PurchaseInfo().apply {
                        productId = purchases[0].productId
                        purchaseToken = purchases[0].purchaseToken
                        orderId = purchases[0].orderId
                    }
                )
                LogManager.getInstance().pushLog("[purchasesUpdatedListener] purchaseData : ${purchaseData}")
            }
            else
            {
                requestPurchaseCompletion?.invoke(WMSDKBilling.ErrorCodeBilling.TransactionFailed.code, null)
                // collect error log
                val json = JsonObject().apply {
                    this.addProperty("type", "Store")
                    this.addProperty("method", "purchaseItem")

                    val launchBillingFlow =  JsonObject()
                    launchBillingFlow.addProperty("billingResult", iapResult.responseCode)
                    this.add("launchBillingFlow", launchBillingFlow)
                }
                sendDebugLog("purchaseItem", json)
            }
        }
        else if(iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE)
        {
            // Update-needed and login-needed results pass the store's own response code straight
            // to the caller.
            requestPurchaseCompletion?.invoke(iapResult.responseCode, null)
            // collect error log
            val json = JsonObject().apply {
                this.addProperty("type", "Store")
                this.addProperty("method", "purchaseItem")

                val launchBillingFlow =  JsonObject()
                launchBillingFlow.addProperty("billingResult", iapResult.responseCode)
                this.add("launchBillingFlow", launchBillingFlow)
            }
            sendDebugLog("purchaseItem", json)
        }
        else if(iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN)
        {
            requestPurchaseCompletion?.invoke(iapResult.responseCode, null)
            // collect error log
            val json = JsonObject().apply {
                this.addProperty("type", "Store")
                this.addProperty("method", "purchaseItem")

                val launchBillingFlow =  JsonObject()
                launchBillingFlow.addProperty("billingResult", iapResult.responseCode)
                this.add("launchBillingFlow", launchBillingFlow)
            }
            sendDebugLog("purchaseItem", json)
        }
        else {
            // Cancel, already-owned and code 9 map to SDK error codes. Any other code is passed
            // through raw, so callers may receive both kinds of code in the same Int.
            when (iapResult.responseCode) {
                PurchaseClient.ResponseCode.RESULT_USER_CANCELED -> {
                    requestPurchaseCompletion?.invoke(WMSDKBilling.ErrorCodeBilling.PurchaseItemCancelled.code, null)
                }
                PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED -> {
                    requestPurchaseCompletion?.invoke(WMSDKBilling.ErrorCodeBilling.ItemAlreadyOwned.code, null)
                }
                9 -> {
                    requestPurchaseCompletion?.invoke(WMSDKBilling.ErrorCodeBilling.TransactionFailed.code, null)
                }
                else -> {
                    requestPurchaseCompletion?.invoke(iapResult.responseCode, null)
                }
            }

            // collect error log
            val json = JsonObject().apply {
                // The debug log is sent for every branch here, including user cancellation.
                this.addProperty("type", "Store")
                this.addProperty("method", "purchaseItem")

                val launchBillingFlow =  JsonObject()
                launchBillingFlow.addProperty("billingResult", iapResult.responseCode)
                this.add("launchBillingFlow", launchBillingFlow)
            }
            sendDebugLog("purchaseItem", json)
        }
    }
    /**
     * Built once at construction for this activity with the purchase listener attached. Every
     * connect, query and launch in this class goes through it.
     */
    var purchaseClient = PurchaseClient.newBuilder(activity).setListener(purchasesUpdatedListener).build()

    override fun consume(purchaseToken: String, completion: (Int) -> Unit) {
        completion(WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
    }

    override fun consumeAsync(purchaseToken: String): Flow<Int> = callbackFlow {
        requestServiceConnect {
            trySend(1)
        }
        awaitClose()
    }.retryWhen { cause, attempt ->
        LogManager.getInstance().pushLog("[consumeAsync] retryWhen - cause: $cause, attempt : $attempt")
        // A failure that is an Exception is retried at most twice, with a 500 ms pause before each
        // retry; anything else, or a third failure, goes to catch, which logs it and ends the flow
        // without emitting.
        if (cause is Exception && attempt < 2) {
            delay(500)
            true
        } else false
    }.catch { e ->
        LogManager.getInstance().pushLog(NativeBridge.a(1383) + e)
    }
}
