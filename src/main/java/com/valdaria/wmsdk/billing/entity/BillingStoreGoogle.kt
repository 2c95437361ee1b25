/*
 * Wraps the Google Play Billing client to load one in-app product, buy it, restore owned
 * purchases, list purchases into shared state and consume purchase tokens. getItemInfo must run
 * before purchaseItem: its query stores the ProductDetails that purchaseItem launches, and it
 * opens the client connection that purchaseItem reuses. The purchase result does not come back
 * from purchaseItem; it comes later through purchasesUpdatedListener, which reports to the
 * completion that purchaseItem saved. Calls share the productDetails, setPurchases and
 * requestPurchaseCompletion fields, and the consume paths clear productDetails and setPurchases
 * again. Failures are passed to sendDebugLog as JSON objects tagged with type "Store" and the
 * method name.
 */
package com.valdaria.wmsdk.billing.entity

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.base.showToast
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.base.WMSDKCore.ResultCode
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retryWhen
import org.json.JSONObject

/**
 * The activity is used to build the client, launch the purchase screen and show toasts, and it is
 * handed to a fresh instance when an OK update carries no purchases.
 */
class BillingStoreGoogle(private val activity: Activity) : BillingStoreBase {
    /**
     * Called by the billing client for every purchase update. Only the first purchase in the list
     * is examined, and a result reaches the caller only while requestPurchaseCompletion is set.
     * The OK-with-purchases branch and the failure branch both end the connection afterwards.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        LogManager.getInstance()
            .pushLog("[purchasesUpdatedListener] responseCode : ${billingResult.responseCode}")
        LogManager.getInstance()
            .pushLog("[purchasesUpdatedListener] billingResult : $billingResult, purchases : $purchases")

        // OK with a list is the normal end of a purchase flow started by purchaseItem.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // requestPurchaseCompletion stays set after it is called, so any later update reports
            // to the same completion until purchaseItem replaces it.
            requestPurchaseCompletion?.let { completion ->
                LogManager.getInstance()
                    .pushLog("[purchasesUpdatedListener] originalJson : ${purchases.get(0).originalJson}")
                // Finds any earlier report of this exact originalJson. purchaseItem clears
                // setPurchases before each launch, so within one flow a repeated update for the
                // same purchase is reported only once.
                val json = setPurchases.filter { it == purchases.get(0).originalJson }
                LogManager.getInstance().pushLog("[purchasesUpdatedListener] json : $json")

                // A non-empty match means this purchase was already reported, and nothing is
                // invoked.
                if (json.isEmpty() == true) {
                    when (purchases.get(0).purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            LogManager.getInstance()
                                .pushLog("[purchasesUpdatedListener] add setPurchases : ${purchases.get(0).originalJson}")
                            // Records the purchase before calling completion, so a repeat update
                            // arriving afterwards is filtered out by the check above.
                            setPurchases.add(purchases.get(0).originalJson)

                            val purchaseInfo = PurchaseInfo()
                            purchaseInfo.purchaseToken = purchases.get(0).purchaseToken
                            purchaseInfo.orderId = purchases.get(0).orderId ?: ""
                            // Success is sent as the ordinal of ResultCode.Success together with
                            // the token and order id; orderId falls back to an empty string when
                            // the store gives none.
                            completion.invoke(WMSDKCore.ResultCode.Success.ordinal, purchaseInfo)
                            LogManager.getInstance()
                                .pushLog("[purchasesUpdatedListener] setPurchases : $setPurchases")
                        }

                        // A pending purchase is not recorded in setPurchases, so a later PURCHASED
                        // update for the same originalJson can still be reported as Success.
                        Purchase.PurchaseState.PENDING -> {
                            completion.invoke(ErrorCodeBilling.PendingTransaction.code, null)
                            val json = JsonObject().apply {
                                addProperty("type", "Store")
                                addProperty("method", "purchaseItem")
                                add("launchBillingFlow", JsonObject().apply {
                                    addProperty("billingResult", billingResult.responseCode)
                                    addProperty("reason", "PurchaseState is PENDING")
                                    addProperty("originalJson", purchases.get(0).originalJson)
                                })
                            }
                            sendDebugLog("purchaseItem", json)
                        }
                        else -> {
                            // Any state other than PURCHASED or PENDING is reported as Unknowned,
                            // with the raw originalJson added to the debug log.
                            completion.invoke(ErrorCodeBilling.Unknowned.code, null)
                            val json = JsonObject().apply {
                                addProperty("type", "Store")
                                addProperty("method", "purchaseItem")
                                add("launchBillingFlow", JsonObject().apply {
                                    addProperty("billingResult", billingResult.responseCode)
                                    addProperty("reason", "PurchaseState is UNSPECIFIED_STATE")
                                    addProperty("originalJson", purchases.get(0).originalJson)
                                })
                            }
                            sendDebugLog("purchaseItem", json)
                        }
                    }
                }
            }
            // Runs whether or not a completion was set or called; the next call that needs the
            // client has to connect again.
            billingClient.endConnection()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases == null) {
            // OK without a purchase list does not reach requestPurchaseCompletion. Instead a new
            // instance, with its own client, refreshes the shared purchase list through
            // getPromotionItems, and that list is logged behind a prefix from
            // NativeBridge.decrypt(898).
            BillingStoreGoogle(activity).getPromotionItems {
                LogManager.getInstance().pushLog(NativeBridge.decrypt(898) + it)
            }
        } else {
            // ITEM_ALREADY_OWNED is only logged here; below it falls through to the same mapping
            // as other errors, which gives TransactionFailed.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                LogManager.getInstance().pushLog("[purchasesUpdatedListener] ITEM_ALREADY_OWNED")
            }
            // Cancellation, network errors and the rest are mapped by convertResponseCode, so the
            // caller gets an ErrorCodeBilling code and no PurchaseInfo.
            requestPurchaseCompletion?.let { completion ->
                completion.invoke(convertResponseCode(billingResult.responseCode).code, null)
                val json = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "purchaseItem")
                    add("launchBillingFlow", JsonObject().apply {
                        addProperty("billingResult", billingResult.responseCode)
                    })
                }
                sendDebugLog("purchaseItem", json)
            }
            billingClient.endConnection()

        }
    }

    /**
     * Property initializers run in declaration order, so purchasesUpdatedListener has to be
     * declared above this line to be non-null when it is passed to setListener. Pending purchases
     * are enabled for one-time products, which is what lets the PENDING branch above occur.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Product loaded by the last successful queryProductDetails. purchaseItem needs it, and
     * initBilling and both consume callbacks reset it to null.
     */
    private var productDetails: ProductDetails? = null
    /**
     * originalJson strings already reported as PURCHASED in the current purchase flow; used only
     * to drop duplicate updates.
     */
    private val setPurchases: MutableSet<String> = mutableSetOf()
    /**
     * Completion of the latest purchaseItem call, invoked either directly on launch failure or
     * later from purchasesUpdatedListener.
     */
    private var requestPurchaseCompletion: ((Int, PurchaseInfo?) -> Unit)? = null

    /**
     * Only forgets the loaded product; the connection and the other fields are left as they are.
     */
    override fun initBilling() {
        productDetails = null
    }

    override fun getItemInfo(productId: String, completion: (ProductInfo?) -> Unit) {
        // On success the ProductDetails is also kept in productDetails by queryProductDetails,
        // which prepares the next purchaseItem.
        getItemInfoWithStore(productId) { productDetails ->
            productDetails?.let { productDetail ->
                val productInfo = convertToProductInfo(productDetail)
                // Also published to the shared BillingManager billingInfo so other code can read
                // the last loaded product.
                BillingManager.getInstance().billingInfo.productInfo = productInfo
                completion.invoke(productInfo)
            }

            // Exactly one of the two branches runs, so completion is called once per query result.
            if (productDetails == null) {
                completion.invoke(null)
            }
        }
    }

    /**
     * Saves completion, so purchasesUpdatedListener can report the outcome later, and starts the
     * store purchase screen for the product loaded by getItemInfo. No connection is started here;
     * the flow relies on the client still being connected from getItemInfoWithStore.
     */
    override fun purchaseItem(userId: String, completion: (Int, PurchaseInfo?) -> Unit) {
        // Clearing here scopes the duplicate filter in purchasesUpdatedListener to this purchase
        // attempt.
        setPurchases.clear()
        requestPurchaseCompletion = completion
        productDetails?.let { productDetails ->

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            val paymentKey = BillingManager.getInstance().billingInfo.paymentKey
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(userId)
                .setObfuscatedProfileId(paymentKey)
                .build()

            // launchBillingFlow returns only whether the screen could start; the purchase result
            // itself arrives in purchasesUpdatedListener.
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            // Failure to launch is reported at once with the mapped code, e.g. USER_CANCELED
            // becomes PurchaseItemCancelled.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val errorCode = convertResponseCode(billingResult.responseCode)
                requestPurchaseCompletion?.invoke(errorCode.code, null)
            }
        } ?: kotlin.run {
            // With no product loaded (getItemInfo not run, failed, or state reset by initBilling
            // or consume) the caller gets InvalidProductId and no flow starts.
            val billingResult = ErrorCodeBilling.InvalidProductId
            requestPurchaseCompletion?.invoke(billingResult.code, null)
        }
    }

    /**
     * Lists in-app purchases currently in the PURCHASED state as PurchaseInfo items, or gives null
     * when the store query fails. The two branches below do the same work; one connects first and
     * the other reuses an open client.
     */
    override fun restoreItem(userId: String, completion: (List<PurchaseInfo>?) -> Unit) {
        if (billingClient.isReady.not()) {
            // The result code passed to this block is not checked, so the query is issued after
            // both a successful and a failed setup.
            startBillingClientConnection {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult, purchaseList ->


                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Pending and unspecified purchases are skipped, so an OK result with none
                        // purchased yields an empty list, which is different from the null given
                        // on failure.
                        val list = ArrayList<PurchaseInfo>()
                        purchaseList.forEach { purchase ->
                            LogManager.getInstance()
                                .pushLog("[restoreItem] originalJson : ${purchase.originalJson}")
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                val purchaseInfo = PurchaseInfo()
                                purchaseInfo.purchaseToken = purchase.purchaseToken
                                purchaseInfo.orderId = purchase.orderId ?: ""
                                purchaseInfo.originalJson = purchase.originalJson

                                // The product id is read from originalJson. If the JSON cannot be
                                // parsed, or the field is missing or blank, productId stays unset
                                // while the purchase is still added to the list.
                                if (purchase.originalJson.isNotEmpty()) {
                                    try {
                                        val json = purchase.originalJson
                                        LogManager.getInstance().pushLog("[restoreItem] json : $json")
                                        val obj = JSONObject(json)
                                        // This branch takes the field key from
                                        // NativeBridge.decrypt(551), while the ready-client branch
                                        // below uses the literal key "productId".
                                        val productId = obj.optString(NativeBridge.decrypt(551))
                                        LogManager.getInstance()
                                            .pushLog("[restoreItem] productId : $productId")

                                        val isValidProductId =
                                            productId.isNotEmpty() && productId.length > 0

                                        if (isValidProductId) {
                                            purchaseInfo.productId = productId
                                        }
                                    } catch (_: Exception) {
                                    }
                                }

                                list.add(purchaseInfo)
                                LogManager.getInstance().pushLog("[restoreItem] purchase : $purchase")
                            }
                        }
                        LogManager.getInstance().pushLog("[restoreItem] list : $list")
                        // Every PURCHASED entry is included, so a product that is owned several
                        // times shows up once per purchase.
                        completion.invoke(list)
                    } else {
                        // completion is called before the debug log and the toast, so the caller
                        // does not wait on them; the log includes the userId and the raw response
                        // code.
                        completion.invoke(null)
                        // 실패시 로그 전송
                        val json = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "restoreItem")
                            add("params", JsonObject().apply {
                                addProperty("userId", userId)
                            })
                            add("queryPurchasesAsync", JsonObject().apply {
                                addProperty("billingResult", billingResult.responseCode)
                            })
                        }
                        sendDebugLog("restoreItem", json)
                        showToast(activity, "[Billing] queryPurchasesAsync() response(${billingResult.responseCode})")
                    }
                }
            }
        } else {
            // Client already connected: same query and same mapping as above, without starting a
            // new connection.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, purchaseList ->


                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val list = ArrayList<PurchaseInfo>()
                    purchaseList.forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            val purchaseInfo = PurchaseInfo()
                            purchaseInfo.purchaseToken = purchase.purchaseToken
                            purchaseInfo.orderId = purchase.orderId ?: ""
                            purchaseInfo.originalJson = purchase.originalJson

                            if (purchase.originalJson.isNotEmpty()) {
                                try {
                                    val json = purchase.originalJson
                                    LogManager.getInstance().pushLog("[restoreItem] json : $json")
                                    val obj = JSONObject(json)
                                    val productId = obj.optString("productId")
                                    LogManager.getInstance()
                                        .pushLog("[restoreItem] productId : $productId")

                                    val isValidProductId =
                                        productId.isNotEmpty() && productId.length > 0

                                    if (isValidProductId) {
                                        purchaseInfo.productId = productId
                                    }
                                } catch (_: Exception) {
                                }
                            }

                            list.add(purchaseInfo)
                            LogManager.getInstance().pushLog("[restoreItem] purchase : $purchase")
                        }
                    }
                    LogManager.getInstance().pushLog("[restoreItem] list : $list")
                    completion.invoke(list)
                } else {
                    completion.invoke(null)
                    // 실패시 로그 전송
                    val json = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "restoreItem")
                        add("params", JsonObject().apply {
                            addProperty("userId", userId)
                        })
                        add("queryPurchasesAsync", JsonObject().apply {
                            addProperty("billingResult", billingResult.responseCode)
                        })
                    }
                    sendDebugLog("restoreItem", json)
                    showToast(activity, "[Billing] queryPurchasesAsync() response(${billingResult.responseCode})")
                }
            }
        }
    }

    /**
     * Resolves the ProductDetails for one in-app product id, connecting first when the client is
     * not ready. A failed connection gives null and sends no query.
     */
    fun getItemInfoWithStore(
        productId: String,
        completion: (ProductDetails?) -> Unit
    ) {
        if (billingClient.isReady.not()) {
            startBillingClientConnection {
                // The connection callback passes the ordinal of ResultCode.Success or the
                // NotPrepared code, so any value other than the ordinal is treated as failure.
                when (it) {
                    ResultCode.Success.ordinal -> {
                        queryProductDetails(productId, completion)
                    }
                    else -> {
                        completion.invoke(null)
                    }
                }
            }
        } else {
            queryProductDetails(productId, completion)
        }
    }

    /**
     * Queries one INAPP product and keeps the match in productDetails as a side effect, which is
     * what purchaseItem later uses.
     */
    private fun queryProductDetails(productId: String, completion: (ProductDetails?)-> Unit ){
        val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        productList.add(product)

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            val productDetail = productDetailsList.find { it.productId == productId }

            // The queryProductDetailsAsync field is always an empty string; this object is sent
            // only when no product is found.
            val json = JsonObject().apply {
                addProperty("type", "Store")
                addProperty("method", "queryProductDetails")
                add("params", JsonObject().apply {
                    addProperty("productId", productId)
                })
                addProperty("queryProductDetailsAsync", "")
            }

            // The successful lookup replaces any previously loaded product before the caller is
            // told.
            productDetail?.let { productDetail ->
                this.productDetails = productDetail
                completion.invoke(productDetail)
            } ?: kotlin.run {
                // When no product is found, productDetails keeps its earlier value; only
                // initBilling or a consume clears it.
                completion.invoke(null)
                sendDebugLog("getItemInfo", json)
            }

        }
    }

    /**
     * Consumes one Purchase object without reporting to a caller; consumeQueryPurchases uses it.
     * It does not connect first, so the client has to be ready already.
     */
    fun consume(purchase: Purchase) {
        LogManager.getInstance().pushLog("[consume] purchase : $purchase")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Whatever the outcome, the response ends the connection and resets setPurchases and
        // productDetails, so a purchase has to start again with getItemInfo.
        val listener = ConsumeResponseListener { billingResult, purchaseToken ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                LogManager.getInstance().pushLog("[consume] consume SUCCESS")
            } else {
                LogManager.getInstance().pushLog("[consume] consume FAIL")
                val json = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "consume")
                    add("params", JsonObject().apply {
                        addProperty("purchase", purchase.toString())
                    })
                    addProperty("consumeAsync", billingResult.responseCode)
                }
                sendDebugLog("consume", json)
            }
            billingClient.endConnection()
            setPurchases.clear()
            productDetails = null
        }
        billingClient.consumeAsync(consumeParams, listener)
    }

    /**
     * Consumes a token and reports 0 on success or the FailedConsume code on failure. Each call
     * starts a connection, even when the client is already ready.
     */
    override fun consume(purchaseToken: String, completion: (Int) -> Unit) {
        LogManager.getInstance().pushLog("[consume] purchaseToken : $purchaseToken")
        // An empty token returns straight away, before any connection, and completion is not
        // invoked.
        if (purchaseToken.isEmpty()) {
            return
        }
        // The connection result code is not checked; consumeAsync is sent either way and its
        // listener gives the outcome.
        startBillingClientConnection {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            val listener = ConsumeResponseListener { billingResult, purchaseToken ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogManager.getInstance().pushLog("[consume] consume SUCCESS")
                    // Success is reported as a literal 0, not as a ResultCode ordinal.
                    completion.invoke(0)
                } else {
                    LogManager.getInstance()
                        .pushLog("[consume] consume FAIL - billingResult.responseCode : ${billingResult.responseCode}")
                    completion.invoke(ErrorCodeBilling.FailedConsume.code)

                    val json = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "consume")
                        add("params", JsonObject().apply {
                            addProperty("purchaseToken", purchaseToken)
                        })
                        addProperty("consumeAsync", billingResult.responseCode)
                    }
                    sendDebugLog("consume", json)
                }
                // Unlike consume(Purchase), this path resets purchase state but leaves the
                // connection open.
                setPurchases.clear()
                productDetails = null
            }
            billingClient.consumeAsync(consumeParams, listener)
        }
    }

    /**
     * @return 소모 결과 코드를 반환. 실패 시 500ms 간격으로 최대 2회 재시도함.
     */
    override fun consumeAsync(purchaseToken: String): Flow<Int> {
        LogManager.getInstance().pushLog("[consumeAsync] purchaseToken : $purchaseToken")
        // The callbackFlow connects, sends the consume request, and emits 0 on success. A failed
        // consume closes the channel with an exception, and that exception drives the retry below.
        return callbackFlow {
            startBillingClientConnection {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

                val listener = ConsumeResponseListener { billingResult, purchaseToken ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        LogManager.getInstance().pushLog("[consumeAsync] consume SUCCESS")
                        // trySend does not suspend, so it can be called from the billing callback
                        // thread.
                        trySend(0)
                    } else {
                        LogManager.getInstance()
                            .pushLog("[consumeAsync] consume FAIL - billingResult.responseCode : ${convertResponseCode(billingResult.responseCode).code}")
                        val json = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "consumeAsync")
                            add("params", JsonObject().apply {
                                addProperty("purchaseToken", purchaseToken)
                            })
                            addProperty("consumeAsync", billingResult.responseCode)
                        }
                        sendDebugLog("consumeAsync", json)
                        // Closing with an exception, instead of emitting an error code, makes a
                        // failure visible to retryWhen.
                        close(Exception("[consumeAsync] [Exception] consumeAsync is failed. billingResult.responseCode : ${convertResponseCode(billingResult.responseCode).code}"))
                    }
                    setPurchases.clear()
                    productDetails = null
                }
                billingClient.consumeAsync(consumeParams, listener)
            }
            // Keeps the callbackFlow producer active until the channel is closed or the collector
            // stops.
            awaitClose()
        }.retryWhen { cause, attempt ->
            LogManager.getInstance()
                .pushLog("[consumeAsync] retryWhen - cause: $cause, attempt : $attempt")
            // attempt counts from 0, so attempts 0 and 1 retry: at most three tries in total, each
            // retry after 500 ms. A third failure goes to catch.
            if (cause is Exception && attempt < 2) {
                delay(500)
                true
            } else {
                false
            }
        }.catch {
            // After the retries, the error is only logged behind a prefix from
            // NativeBridge.decrypt(652), and the flow completes without emitting, so collectors
            // see no value instead of an error code.
            LogManager.getInstance().pushLog(NativeBridge.decrypt(652) + it)
        }
    }

    /**
     * Rebuilds the shared BillingManager purhcaseList from every in-app purchase the store
     * returns, whatever its state, and hands that same list object to completion.
     */
    fun getPromotionItems(completion: (List<PurchaseInfo>)-> Unit ){

        // As in restoreItem, the not-ready branch queries after setup whatever the result code,
        // and the ready branch queries directly.
        if(billingClient.isReady.not()){
            startBillingClientConnection {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult, purchaseList ->

                    val list = BillingManager.getInstance().billingInfo.purhcaseList

                    // The list is cleared only on OK, so on failure completion receives the
                    // earlier contents unchanged.
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        LogManager.getInstance().pushLog("[getPromotionItems] purchaseList : $purchaseList")

                        list.clear()
                        purchaseList.forEach {
                            val info = PurchaseInfo()
                            LogManager.getInstance().pushLog("[getPromotionItems] originalJson : ${it.originalJson}")
                            // optString gives an empty string for a missing field, so an entry can
                            // carry an empty productId or purchaseToken.
                            val json = JSONObject(it.originalJson.toString())
                            val productId = json.optString("productId")
                            val purchaseToken = json.optString("purchaseToken")
                            info.productId = productId
                            info.purchaseToken = purchaseToken
                            list.add(info)
                        }
                        LogManager.getInstance().pushLog("[getPromotionItems] list : $list")
                        completion.invoke(list)
                    }else{
                        // The caller gets the stale shared list before the failure is logged.
                        completion.invoke(list)
                        // 실패시 로그 전송
                        val json = JsonObject().apply {
                            addProperty("type", "Store")
                            addProperty("method", "restoreItem")
                            add("queryPurchasesAsync", JsonObject().apply {
                                addProperty("billingResult", billingResult.responseCode)
                            })
                        }
                        sendDebugLog("getPromotionItems", json)
                    }
                }
            }
        }else{
            // Same as the branch above but without a new connection; here each entry's id and
            // token are logged separately.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, purchaseList ->

                val list = BillingManager.getInstance().billingInfo.purhcaseList

                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){

                    list.clear()
                    purchaseList.forEach {
                        val info = PurchaseInfo()
                        val json = JSONObject(it.originalJson.toString())
                        val productId = json.optString("productId")
                        val purchaseToken = json.optString("purchaseToken")
                        LogManager.getInstance().pushLog("[getPromotionItems] productId : $productId")
                        LogManager.getInstance().pushLog("[getPromotionItems] purchaseToken : $purchaseToken")
                        info.productId = productId
                        info.purchaseToken = purchaseToken
                        list.add(info)
                    }
                    completion.invoke(list)
                }else{
                    completion.invoke(list)
                    // 실패시 로그 전송
                    val json = JsonObject().apply {
                        addProperty("type", "Store")
                        addProperty("method", "restoreItem")
                        add("queryPurchasesAsync", JsonObject().apply {
                            addProperty("billingResult", billingResult.responseCode)
                        })
                    }
                    sendDebugLog("getPromotionItems", json)
                }
            }
        }
    }

    /**
     * Starts a connection and turns the outcome into one int: the ordinal of ResultCode.Success on
     * OK, and NotPrepared.code on a failed setup or a disconnect.
     */
    private fun startBillingClientConnection(completion: (Int) -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // For example, a SERVICE_UNAVAILABLE setup result reaches the caller as
                // NotPrepared.code.
                val resultCode =
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        ResultCode.Success.ordinal
                    } else {
                        ErrorCodeBilling.NotPrepared.code
                    }
                completion.invoke(resultCode)
            }

            // Both callbacks invoke completion, so a disconnect after a successful setup runs the
            // caller's block again, this time with NotPrepared.code.
            override fun onBillingServiceDisconnected() {
                val resultCode = ErrorCodeBilling.NotPrepared.code
                LogManager.getInstance().pushLog(NativeBridge.decrypt(1837))
                // The caller is notified before the disconnect log is built and sent.
                completion.invoke(resultCode)

                // 로그 전송
                val json = JsonObject().apply {
                    addProperty("type", "Store")
                    addProperty("method", "startBillingClientConnection")
                    addProperty("startBillingClientConnection", resultCode)
                }
                sendDebugLog("startBillingClientConnection", json)
            }
        })
    }

    /**
     * Maps a Play Billing response code onto an SDK error. SERVICE_UNAVAILABLE, ITEM_UNAVAILABLE
     * and ITEM_NOT_OWNED all give NotPossiblePayments; any code not listed, including OK, gives
     * Unknowned.
     */
    private fun convertResponseCode(responseCode: Int): ErrorCodeBilling {
        return when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> ErrorCodeBilling.PurchaseItemCancelled
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ErrorCodeBilling.NotPossiblePayments
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> ErrorCodeBilling.NotPossiblePayments
            BillingClient.BillingResponseCode.NETWORK_ERROR -> ErrorCodeBilling.NetworkError
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorCodeBilling.TransactionFailed
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> ErrorCodeBilling.NotPossiblePayments
            else -> ErrorCodeBilling.Unknowned
        }
    }

    /**
     * Copies id and name. Price and currency are set only when a one-time offer exists; otherwise
     * they keep ProductInfo's defaults.
     */
    fun convertToProductInfo(productDetails: ProductDetails): ProductInfo {
        val productInfo = ProductInfo()

        productInfo.productId = productDetails.productId
        // The price is priceAmountMicros divided as a Long by 1_000_000, so only whole units
        // remain: 1_500_000 micros becomes "1".
        productInfo.productName = productDetails.name

        productDetails.oneTimePurchaseOfferDetails?.let { oneTimePurchaseInfo ->
            productInfo.productPrice = "${oneTimePurchaseInfo.priceAmountMicros / 1_000_000}"
            productInfo.productCurrency = oneTimePurchaseInfo.priceCurrencyCode
        }

        return productInfo
    }

    /**
     * 조회된 인앱 구매 건을 모두 소모.
     */
    fun consumeQueryPurchases(completion: (Int)-> Unit){
        // When the client is not ready it connects first and queries whatever the connection
        // result; a failed query consumes nothing.
        if (billingClient.isReady.not()) {
            startBillingClientConnection {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult : BillingResult, purchaseList: MutableList<Purchase> ->
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        // Each purchase is consumed through consume(Purchase), whatever its state,
                        // and each response ends the connection and resets the purchase state.
                        purchaseList.forEach { purchase ->
                            consume(purchase)
                        }
                    }
                }
            }
        }else{
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult : BillingResult, purchaseList: MutableList<Purchase> ->
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    purchaseList.forEach { purchase ->
                        consume(purchase)
                    }
                }
            }
        }
    }

}
