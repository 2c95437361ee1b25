/*
 * Talks to the billing server over HTTP for the payment flow: opening a payment, getting a payment
 * key, checking store receipts, granting items, and finding purchases to restore or refund blocks.
 * Each method builds a URL from the host and an ApiEndpoints path, puts its request data into
 * org.json objects, and sends it through a NetworkManager built around a CompletionResult. Replies
 * are read the same way: a numeric "status" of 1 means success with data under "result", and any
 * other value means failure with an "errorCode" under "error". Some methods read the shared
 * BillingManager billingInfo, so it must hold the current product, payment key and receipt before
 * they run.
 */
package com.valdaria.wmsdk.billing.entity

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.NetworkManager.HttpMethod
import com.valdaria.wmsdk.core.network.RequestInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BillingPlatform: BillingPlatformBase(){
    /**
     * Read through getHostUrl() on every access rather than stored, so a host change in the base
     * class shows in the next request. The JvmName keeps the generated getter from clashing on the
     * JVM with the inherited getHostUrl().
     */
    private val hostUrl: String @JvmName("hostUrlKt") get() = getHostUrl()

    /**
     * Server paths, each appended to hostUrl. GET calls add their query string after the path.
     */
    enum class ApiEndpoints(val uri: String) {
        apiUriInit("/pay/init"),
        apiUriGetItemInfo("/pay/query/item"),
        apiUriGetPaymentKey("/pay/key"),
        apiUriGetPaymentInfo("/pay/info"),
        apiUriRestoreItem("/pay/fail-restore"),
        apiUriSetItem("/pay/set-item"),
        apiUriVerifyReceipt("/pay/receipt"),
        apiUriVerifyReceiptPromotion("/pay/ooap/receipt"),
        apiUriQueryPurchaseHistory("/pay/restore/history"),
        apiUriGetRefundUserInfo("/pay/block/refund"),
    }

    /**
     * Asks the server for a payment key for one purchase and passes it to completion, or null on
     * any failure. Price and currency come from the shared billingInfo product, not from the
     * arguments, so that product must be set first. The refund fields pass on the key and product
     * held in refundInfo.
     */
    override fun getTransactionId(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameInfo: GameInfo,
        refundInfo: RefundInfo,
        completion: (String?) -> Unit
    ) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriGetPaymentKey.uri
        // The store type code comes from CoreManager, so the same code is sent whatever product is
        // being bought.
        val billingType = CoreManager.getInstance().storeType.code
        val productInfo = BillingManager.getInstance().billingInfo.productInfo
        val productPrice = productInfo.productPrice
        val productCurrency = productInfo.productCurrency
        // True for every build type except Production, so any non-production build marks the item
        // as sandbox.
        val sandboxFlag = CoreManager.getInstance().sdkInfo.buildType != WMSDKCore.BuildType.Production
        val locale = country

        val iapItem = JSONObject()
        iapItem.put("product_id", productId)
        iapItem.put("product_price", productPrice)
        iapItem.put("currency", productCurrency)
        iapItem.put("country", locale)
        iapItem.put("sandbox_flag", sandboxFlag)
        iapItem.put("auth_type", 1)

        val gameId = gameInfo.gameId
        val characterId = gameInfo.characterId
        val characterName = gameInfo.characterName

        val refundPaymentKey = refundInfo.paymentKey
        val refundProductId = refundInfo.productId

        val root = JSONObject()
        root.put("billing_type", billingType)
        root.put("product_id", productId)
        root.put("developer_payload", developerPayload)
        root.put("uid", userId)
        root.put("userkey", "")
        root.put("iap_item", iapItem)
        root.put("lang", language)
        root.put("locale", locale)
        root.put("game_id", gameId)
        root.put("character_id", characterId)
        root.put("character_name", characterName)
        root.put("refund_payment_key", refundPaymentKey)
        root.put("refund_product_id", refundProductId)

        val json = root.toString()
        LogManager.getInstance().pushLog("json : $json")

        // Gson parses the org.json text into a JsonObject, which is written back to text. Only
        // that text is used below; the parsed object itself is only logged.
        val jsonObject = JsonParser().parse(json).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : $jsonObject")

        // Gson().toJson on a String yields a quoted JSON string literal, so the body is the
        // payload text escaped as one JSON string rather than a bare object. Every POST in this
        // class sends its body in this same form.
        val request = RequestInfo(HttpMethod.POST,
            baseUrl + uri, Gson().toJson(jsonObject.toString()), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override
            fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")

                // optInt gives 0 when "status" is missing or not a number, so such a reply goes to
                // the error branch. There getJSONObject throws JSONException if "error" is absent.
                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKey = paymentResult.optString("payment_key")
                    LogManager.getInstance().pushLog("[onSuccess] paymentKey: $paymentKey")
                    completion(paymentKey)
                }
                else {
                    // The server error code is only logged. The caller just sees null and cannot
                    // tell a rejected request from a network error.
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(null)
                }
            }

            override
            fun onError(error: String) {
                LogManager.getInstance().pushLog("[onError] errorCode : $error")
                completion(null)
            }
        }

        // A new NetworkManager is built for each call. The completion runs from the callbacks
        // above once request() gets a reply or an error.
        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Verifies the store receipt of the current purchase, taking payment key, receipt, order id
     * and product from the shared billingInfo, so the purchase flow must set those before this
     * runs. Completion gets the Success ordinal and the payment key returned by the server, or an
     * error code and null.
     */
    override fun verifyReceipt(userId: String, completion: (Int, String?) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriVerifyReceipt.uri
        val billingInfo = BillingManager.getInstance().billingInfo
        // billing_type here comes from the stored billingInfo, not from CoreManager's store type
        // as in getTransactionId and initPayment.
        val billingType = billingInfo.billingType
        val paymentKey = billingInfo.paymentKey
        val receipt = billingInfo.reciept
        val orderId = billingInfo.orderId
        val productId = billingInfo.productInfo.productId

        LogManager.getInstance().pushLog("[verifyReceipt] paymentKey : $paymentKey")
        val root = JSONObject()
        root.put("payment_key", paymentKey)
        root.put("billing_type", billingType)
        root.put("uid", userId)
        root.put("product_id", productId)
        root.put("order_id", orderId)
        root.put("receipt", receipt)
        // is_subscription and is_trial are always sent as 0 on this path.
        root.put("is_subscription", 0)
        root.put("is_trial", 0)

        val json = root.toString()
        val request = RequestInfo(HttpMethod.POST, baseUrl + uri, Gson().toJson(json), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKey = paymentResult.optString("payment_key")
                    val productId = paymentResult.optString("product_id")
                    // Success is reported as the ordinal of ResultCode.Success, while failures
                    // pass the server's errorCode. Callers therefore compare against that ordinal,
                    // not against a fixed number.
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                }
                else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(errorCode, null)
                }
            }

            override fun onError(error: String) {
                // The error code is the String hash of the error text. The same message always
                // gives the same number, but it can be any Int, including a negative one, and it
                // may equal a server code.
                completion(error.hashCode(), null)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Uses the same receipt endpoint as verifyReceipt, but reads the purchase from the billingInfo
     * argument and sends no payment_key. A restored purchase can be checked this way without
     * touching the shared state. The reply is handled exactly as in verifyReceipt.
     */
    override fun verifyReceiptForRestore(
        userId: String,
        billingInfo: BillingInfo,
        completion: (Int, String?) -> Unit
    ) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriVerifyReceipt.uri
        val billingType = billingInfo.billingType
        val receipt = billingInfo.reciept
        val orderId = billingInfo.orderId
        val productId = billingInfo.productInfo.productId

        val root = JSONObject()
        root.put("billing_type", billingType)
        root.put("uid", userId)
        root.put("product_id", productId)
        root.put("order_id", orderId)
        root.put("receipt", receipt)
        root.put("is_subscription", 0)
        root.put("is_trial", 0)

        val json = root.toString()

        LogManager.getInstance().pushLog("[verifyReceiptForRestore] productId : $productId")

        val request = RequestInfo(HttpMethod.POST, baseUrl + uri, Gson().toJson(json), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[verifyReceiptForRestore] [onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKey = paymentResult.optString("payment_key")
                    val productId = paymentResult.optString("product_id")
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                }
                else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[verifyReceiptForRestore] [onFailed] errorCode : $errorCode")

                    completion(errorCode, null)
                }
            }

            override fun onError(error: String) {
                completion(error.hashCode(), null)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Asks the server to grant the item tied to a payment key. Completion gets only a code: the
     * Success ordinal or the server errorCode.
     */
    override fun setItem(userId: String, productId: String, paymentKey: String, completion: (Int) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriSetItem.uri

        val root = JSONObject()
        root.put("payment_key", paymentKey)
        root.put("product_id", productId)
        root.put("uid", userId)

        val json = root.toString()
        LogManager.getInstance().pushLog("json : $json")

        val jsonObject = JsonParser().parse(json).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : $jsonObject")

        val request = RequestInfo(HttpMethod.POST,
            baseUrl + uri, Gson().toJson(jsonObject.toString()), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override
            fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")
                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                }
                else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(errorCode)
                }
            }

            override
            fun onError(error: String) {
                LogManager.getInstance().pushLog("[onError] errorCode : $error")
                // Unlike the other methods, a network error here maps to the fixed Unknowned
                // billing code instead of a hash of the message.
                completion(WMSDKBilling.ErrorCodeBilling.Unknowned.code)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Opens the payment for the current store type with a GET that carries billing_type in the
     * query and has an empty body. Completion gets the Success ordinal or an error code.
     */
    fun initPayment(userId: String, completion: (Int) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriInit.uri
        val billingType = CoreManager.getInstance().storeType.code
        val request = RequestInfo(HttpMethod.GET,
            baseUrl + uri + "?billing_type=${billingType}", "", getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                } else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(errorCode)
                }
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("[onFailed] errorCode : $error")
                completion(error.hashCode())
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    fun getProductInfo(userId: String, productId: String) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriGetItemInfo.uri
    }

    fun getTransactionInfo(userId: String, paymentKey: String) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriGetPaymentInfo.uri
    }

    /**
     * Fetches the payment keys the restore endpoint returns for this user, passing uid in the
     * query. On success the array may still be null, when "payment_key" is missing or an element
     * cannot be read. For example, {"status":1,"result":{"payment_key":["a","b"]}} gives
     * ["a","b"].
     */
    fun getRestoreItemList(userId: String, completion: (Int, Array<String>?) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriRestoreItem.uri
        val request = RequestInfo(HttpMethod.GET,
            baseUrl + uri + "?uid=${userId}", "", getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKeyList = paymentResult.optJSONArray("payment_key")
                    LogManager.getInstance().pushLog("[onSuccess] paymentKeyList length(): ${paymentKeyList?.length()}")
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKeyList?.toArray())
                } else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(errorCode, null)
                }
            }

            override fun onError(error: String) {
                completion(error.hashCode(), null)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Copies the array into an Array<String> in index order; an empty JSONArray gives an empty
     * array. A JSONException from any element makes the whole result null instead of a partial
     * array.
     */
    fun JSONArray.toArray(): Array<String>? {
        return try {
            val list = ArrayList<String>()
            for (i in 0 until length()) {
                list.add(getString(i))
            }
            list.toTypedArray()
        } catch (e: JSONException) {
            LogManager.getInstance().pushLog("JSONArray.toArray() Exception: ${e.message}")
            null
        }
    }

    /**
     * Checks a receipt on the promotion endpoint using the product and receipt passed in, without
     * reading billingInfo. The reply is handled as in verifyReceipt.
     */
    fun verifyReceiptForPromotion(userId: String, productId: String, receipt: String, completion: (Int, String?) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriVerifyReceiptPromotion.uri

        val root = JSONObject()
        root.put("uid", userId)
        root.put("product_id", productId)
        root.put("receipt", receipt)
        root.put("is_subscription", 0)

        val json = root.toString()

        val request = RequestInfo(HttpMethod.POST, baseUrl + uri, Gson().toJson(json), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[verifyReceiptForPromotion] [onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKey = paymentResult.optString("payment_key")
                    val productId = paymentResult.optString("product_id")
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                }
                else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[verifyReceiptForPromotion] [onFailed] errorCode : $errorCode")

                    completion(errorCode, null)
                }
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("[verifyReceiptForPromotion] [onError] error : $error")
                completion(error.hashCode(), null)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Sends the given purchases to the server and gets back the payment keys it returns under
     * "restores". Each BillingInfo becomes an object with its product id, its receipt under
     * purchaseToken, and its purchase time.
     */
    fun queryPurchaseHistory(userId: String, purchaseInfoList: Array<BillingInfo>, completion: (Int, Array<String>?) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriQueryPurchaseHistory.uri

        val purchaseTokens = JSONArray()
        // An empty purchaseInfoList still sends the request, with an empty purchases array.
        for (info in purchaseInfoList) {
            val item = JSONObject()
            item.put("productId", info.productInfo.productId)
            item.put("purchaseToken", info.reciept)
            item.put("purchaseTime", info.purchaseTime)

            purchaseTokens.put(item)
        }

        val root = JSONObject()
        // billing_type is fixed to the Google store code here, whatever storeType CoreManager
        // holds.
        root.put("billing_type", WMSDKCore.StoreType.Google.code)
        root.put("purchases", purchaseTokens)
        root.put("uid", userId)

        val json = root.toString()
        val request = RequestInfo(HttpMethod.POST, baseUrl + uri, Gson().toJson(json), getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val paymentKeyList = paymentResult.optJSONArray("restores")
                    LogManager.getInstance().pushLog("[onSuccess] paymentKeyList length(): ${paymentKeyList?.length()}")

                    // A missing "restores" array gives Success with null, while a present but
                    // empty one gives Success with an empty array. Callers get two different
                    // values when nothing is returned.
                    if (paymentKeyList != null) {
                        LogManager.getInstance().pushLog("restores size: ${paymentKeyList.length()}")
                        val keysList = ArrayList<String>()

                        if (paymentKeyList.length() > 0) {
                            (0 until paymentKeyList.length()).forEach {
                                // Each entry must carry payment_key, user_id and receipt;
                                // getString throws JSONException if one is missing. Only
                                // payment_key reaches the result, and the other two are just
                                // logged.
                                val responseObject = paymentKeyList.getJSONObject(it)
                                val paymentKey = responseObject.getString("payment_key")
                                val userId = responseObject.getString("user_id")
                                val receipt = responseObject.getString("receipt")

                                LogManager.getInstance().pushLog("paymentKey: $paymentKey" + ", userId: $userId" + ", receipt: $receipt")
                                keysList.add(paymentKey)
                            }
                        }
                        
                        completion(WMSDKCore.ResultCode.Success.ordinal, keysList.toTypedArray())
                    } else {
                        completion(WMSDKCore.ResultCode.Success.ordinal, null)
                    }
                } else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(errorCode, null)
                }
            }

            override fun onError(error: String) {
                completion(error.hashCode(), null)
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }

    /**
     * Fetches refund blocks for the user in the current store and returns them as RefundInfo
     * objects holding a product id and payment key. Every failure ends in an empty array: a server
     * error, a missing or empty "refund_blocks", or a network error. Callers cannot tell "no
     * blocks" from a failed request.
     */
    fun getRefundUserInfo(userId: String, completion: (Array<RefundInfo>) -> Unit) {
        val baseUrl = hostUrl
        val uri = ApiEndpoints.apiUriGetRefundUserInfo.uri
        val billingType = CoreManager.getInstance().storeType.code
        val request = RequestInfo(HttpMethod.GET,
            baseUrl + uri + "?user_id=$userId&billing_type=$billingType", "", getHeaders(userId))

        val completionResult: CompletionResult<String> = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[onSuccess] result : $result")

                val status = JSONObject(result).optInt("status")
                if (status == 1 /*STATUS_SUCCESS*/) {
                    val refundInfoList = ArrayList<RefundInfo>()

                    val paymentResult = JSONObject(result).getJSONObject("result")
                    val array = paymentResult.optJSONArray("refund_blocks")

                    LogManager.getInstance().pushLog("[onSuccess] array : ${array?.toString()}")

                    if (array != null && array.length() > 0) {
                        // Each element goes through its string form and is parsed again as a
                        // JSONObject. Empty strings are skipped, and optString turns missing
                        // fields into empty strings. For example,
                        // {"product_id":"p1","payment_key":"k1"} becomes a RefundInfo with
                        // productId p1 and paymentKey k1.
                        val list = array.toArray()
                        if (list != null) {
                            list.forEach { blockInfo: String ->
                                if (blockInfo.isNotEmpty()) {
                                    val infoObject = JSONObject(blockInfo)
                                    LogManager.getInstance().pushLog("[onSuccess] info : $blockInfo")

                                    val refundInfo = RefundInfo()

                                    val productId = infoObject.optString("product_id")
                                    val paymentKey = infoObject.optString("payment_key")

                                    LogManager.getInstance().pushLog("[onSuccess] productId : $productId")
                                    LogManager.getInstance().pushLog("[onSuccess] paymentKey : $paymentKey")

                                    refundInfo.productId = productId
                                    refundInfo.paymentKey = paymentKey
                                    refundInfoList.add(refundInfo)
                                }
                            }

                            completion(refundInfoList.toTypedArray())
                        } else {
                            // toArray returned null because an element could not be read, so the
                            // whole list is dropped rather than kept in part.
                            completion(arrayOf())
                        }
                    } else {
                        completion(arrayOf())
                    }
                } else {
                    val errorResult = JSONObject(result).getJSONObject("error")
                    val errorCode = errorResult.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")

                    completion(arrayOf())
                }
            }

            override fun onError(error: String) {
                completion(arrayOf())
            }
        }

        val networkManager = NetworkManager.Builder(request, completionResult).build()
        networkManager.request()
    }
}
