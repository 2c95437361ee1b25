/*
 * Implements the v1 billing-server HTTP contract on top of BillingPlatformBase. Each override
 * builds a JSON body from its arguments or from BillingManager's current billing info, sends it
 * with requestApi, and parses the reply in the callback. A reply with status 1 counts as success
 * and its fields are read from "result". Any other status reads errorCode from "error", and a
 * JSONException is reported as InvalidResponseData. Endpoint paths sit in the ApiEndpoints
 * companion as shared mutable state, so resetUrlsWithStore must run before the request methods
 * read them.
 */
package com.valdaria.wmsdk.billing.entity

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/* 빌링 서버 API v1 스펙*/
class BillingPlatformV1: BillingPlatformBase() {

    companion object {
        /**
         * Copied once, when the companion is first initialized. Every path built in this file,
         * including those in setItem and getPurhcasedInfo, uses this captured value.
         */
        val apiVersion = BillingManager.apiVersion
    }

   class ApiEndpoints {
       companion object {
           /**
            * Read from CoreManager once, at class initialization, and lowercased with Locale.ROOT
            * so a device locale such as Turkish cannot change the letters (for example "ABC"
            * becomes "abc"). resetUrlsWithStore does not update this field.
            */
           var store = CoreManager.getInstance().storeType.value.lowercase(Locale.ROOT)
           // API 엔드포인트
           var apiUriGetPaymentKey = "/pay/$apiVersion/$store/keys"
           var apiUriVerifyReceipt =  "/pay/$apiVersion/$store/receipts"
           var apiUriVerifyReceiptUnconsumption = "/pay/$apiVersion/$store/receipts/unconsumption"

           /**
            * 스토어별 api URI 재설정
            */
           fun resetUrlsWithStore(storeType: String) {
               // Rebuilds all three paths from the argument exactly as given, with no lowercasing.
               // The caller must pass the store segment in the form the server path expects.
               apiUriGetPaymentKey = "/pay/$apiVersion/$storeType/keys"
               apiUriVerifyReceipt =  "/pay/$apiVersion/$storeType/receipts"
               apiUriVerifyReceiptUnconsumption = "/pay/$apiVersion/$storeType/receipts/unconsumption"
           }
       }
    }

    /**
     * 결제 키 요청
     */
    override fun getTransactionId(userId: String, productId: String, country: String, language: String, developerPayload: String, gameInfo: GameInfo, refundInfo: RefundInfo, completion: (String?) -> Unit) {

        // Requests a payment key before purchase. Currency and price come from BillingManager's
        // current product info, not from the productId argument, so that info must already
        // describe the same product. The completion gets payment_key on status 1 and null on any
        // failure or parse error.
        val uriApi = ApiEndpoints.apiUriGetPaymentKey

        val productInfo = BillingManager.getInstance().getBillingInfo().getProductInfo()

        val itemInfo = JSONObject().apply {
            put("currency", productInfo.productCurrency)
            put("country", country)
            put("product_price", productInfo.productPrice)
        }

        // Game and refund fields are copied out here because the locals declared below shadow the
        // gameInfo and refundInfo parameters. After that point those names refer to the
        // JSONObjects.
        val gameId = gameInfo.gameId
        val characterId = gameInfo.characterId
        val characterName = gameInfo.characterName

        val refund_paymentKey = refundInfo.paymentKey
        val refund_productId = refundInfo.productId

        // 게임 정보 JSON 객체
        val gameInfo = JSONObject().apply {
            put("game_id", gameId)
            put("character_id", characterId)
            put("character_name", characterName)
        }

        // 환불 정보 JSON 객체
        val refundInfo = JSONObject().apply {
            put("payment_key", refund_paymentKey)
            put("product_id", refund_productId)
        }

        // Attaches the Adjust id held by CoreManager under "marketing".
        val marketingInfo = JSONObject().apply {
            put("adjust_id", CoreManager.getInstance().getAdjustId())
        }

        // 전체 JSON 객체 생성
        val jsonInputString = JSONObject().apply {
            put("product_id", productId)
            put("developer_payload", developerPayload)
            put("uid", userId)
            put("lang", language)
            put("item_info", itemInfo)
            put("game_info", gameInfo)
            put("refund_info", refundInfo)
            put("marketing", marketingInfo)
        }.toString()

        LogManager.getInstance().pushLog("json : $jsonInputString")

        // Reparsing with Gson only feeds the log line. The request is built from jsonInputString,
        // not from this object.
        val parser = JsonParser()
        val jsonObject: JsonObject = parser.parse(jsonInputString).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : $jsonObject")

        // Gson.toJson on a String yields a quoted, escaped JSON string literal. For example,
        // {"a":1} becomes "{\"a\":1}", so the body sent is the object text wrapped as a JSON
        // string. The other POST methods here do the same.
        val value = Gson().toJson(jsonObject.toString())
        requestApi(uriApi, NetworkManager.HttpMethod.POST,  value, userId) {
            try {
                val jsonStatus = JSONObject(it).optInt(gualrdi.V.a(513))
                // optInt returns 0 for a missing or non-numeric status, so such replies take the
                // failure branch.
                if (jsonStatus == 1) {
                    val resultObject: JSONObject = JSONObject(it).getJSONObject("result") // "result" 기본 개체로 파싱
                    val paymentKey = resultObject.optString("payment_key")
                    LogManager.getInstance().pushLog("[onSuccess] paymentKey: $paymentKey")
                    completion(paymentKey)
                } else {
                    // getJSONObject throws when "error" is absent. That case lands in the catch
                    // block, and the completion still gets null.
                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")
                    completion(null)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                LogManager.getInstance().pushLog("[JSONException] exception : $e")
                completion(null)
            }
        }
    }

    /**
     * 영수증 유효성 확인
     */
    override fun verifyReceipt(userId: String, completion: (Int, String?) -> Unit) {
        // Every field is read from the shared BillingManager billing info, so paymentKey, receipt,
        // orderId and product info must be filled before this call. On success the completion gets
        // Success.ordinal and the server's payment_key. On failure it gets the server errorCode,
        // or 0 when errorCode is missing.
        val uriApi = ApiEndpoints.apiUriVerifyReceipt

        val billingInfo = BillingManager.getInstance().getBillingInfo()
        val paymentKey = billingInfo.paymentKey
        val receipt = billingInfo.reciept
        val orderId = billingInfo.orderId
        val productId = billingInfo.getProductInfo().productId
        LogManager.getInstance().pushLog("[verifyReceipt] paymentKey : $paymentKey")
        val inputJSON = JSONObject().apply {
            put("payment_key", paymentKey)
            put("uid", userId)
            put("product_id", productId)
            put("order_id", orderId)
            put("receipt", receipt)
        }.toString()

        val value = Gson().toJson(inputJSON)
        requestApi(uriApi, NetworkManager.HttpMethod.POST, value, userId) { response ->
            LogManager.getInstance().pushLog("[verifyReceipt] result : $response")

            try {
                val jsonStatus = JSONObject(response).optInt("status")
                if (jsonStatus == 1) {
                    val resultObject =
                        JSONObject(response).getJSONObject("result") // "result" 기본 개체로 파싱
                    val paymentKey = resultObject.optString("payment_key")
                    val productId = resultObject.optString("product_id")
                    // The result code is Success's ordinal, its position in the ResultCode enum,
                    // not a server value.
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                } else {
                    var errorCode = JSONObject(response).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")
                    // The completion runs before the debug log is built, so the caller is notified
                    // even if logging is slow.
                    completion(errorCode, null)
                    val paramsData = JsonObject().apply {
                        addProperty("userId", userId)
                    }

                    val logData = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "verifyReceipt")
                        add("params", paramsData)
                        addProperty(gualrdi.V.a(35), response)
                    }
                    sendDebugLog("verifyReceipt", logData)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // A malformed reply maps to InvalidResponseData.code, and the raw exception
                // message goes into the debug log.
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, null)

                val paramsData = JsonObject().apply {
                    addProperty("userId", userId)
                }

                val logData = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "verifyReceipt")
                    add("params", paramsData)
                    addProperty(gualrdi.V.a(35), e.message)
                }
                sendDebugLog("verifyReceipt", logData)
            }
        }
    }

    /**
     * 복원 구매시 영수증 유효성 확인
     */
    override fun verifyReceiptForRestore(userId: String, billingInfo : BillingInfo, completion: (Int,String?) -> Unit) {
        // Uses the billingInfo argument rather than the shared billing info, and sends no
        // payment_key. The server is asked to check a receipt that has not been consumed.
        val uriApi = ApiEndpoints.apiUriVerifyReceiptUnconsumption
        val receipt = billingInfo.reciept
        val orderId = billingInfo.orderId
        val productId = billingInfo.getProductInfo().productId
        val inputJSON = JSONObject().apply {
            put("uid", userId)
            put("product_id", productId)
            put("order_id", orderId)
            put("receipt", receipt)
        }.toString()

        val value = Gson().toJson(inputJSON)
        requestApi(uriApi, NetworkManager.HttpMethod.POST, value, userId) {
            LogManager.getInstance().pushLog("[verifyReceiptForRestore] result : $it")

            try {
                val jsonStatus = JSONObject(it).optInt("status")
                if (jsonStatus == 1) {
                    val resultObject =
                        JSONObject(it).getJSONObject("result") // "result" 기본 개체로 파싱
                    val paymentKey = resultObject.optString("payment_key")
                    val productId = resultObject.optString("product_id")
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                } else {
                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    // On failure the server may still return a nested result.result.payment_key.
                    // optJSONObject gives null when a level is missing, so paymentKey can be null.
                    // For example,
                    // {"status":0,"error":{"errorCode":5},"result":{"result":{"payment_key":"k"}}}
                    // leads to completion(5, "k").
                    val resultObject = JSONObject(it).optJSONObject("result") // "result" 기본 개체로 파싱
                    val secondaryResultObject = resultObject?.optJSONObject("result") // 한 단계 더 들어가서 "result" 객체를 파싱
                    val paymentKey = secondaryResultObject?.optString("payment_key")

                    LogManager.getInstance().pushLog("[verifyReceiptForRestore] errorCode : $errorCode, paymentKey : $paymentKey")
                    completion(errorCode, paymentKey)
                    val paramsData = JsonObject().apply {
                        addProperty("userId", userId)
                        // The billing info goes into the log through its toString(), so the log
                        // shows whatever BillingInfo prints.
                        addProperty("billingInfo", billingInfo.toString())
                    }

                    val logData = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "verifyReceiptForRestore")
                        add("params", paramsData)
                        addProperty(gualrdi.V.a(731), it)
                    }
                    sendDebugLog("verifyReceiptForRestore", logData)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, null)

                val paramsData = JsonObject().apply {
                    addProperty("userId", userId)
                    addProperty("billingInfo", billingInfo.toString())
                }

                val logData = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "verifyReceiptForRestore")
                    add("params", paramsData)
                    addProperty(gualrdi.V.a(731), e.message)
                }
                sendDebugLog("verifyReceiptForRestore", logData)
            }
        }
    }

    /**
     * 리시트 정보 가져오기
     * GET /pay/{apiVersion}/{store}/receipts/{paymentKey} 통해 payment_key 를 입력해 receipt 받아오기
     */
    override fun getReceiptForConsume(userId: String, paymentKey : String, completion: (Int, String?) -> Unit) {
        // A GET on the receipts path, with paymentKey and uid placed in the URL as given, so both
        // must already be safe in a path and a query. For example, key "k1" and uid "u1" give
        // "<receipts path>/k1?uid=u1". The body is an empty string.
        val uriApi = ApiEndpoints.apiUriVerifyReceipt
        requestApi("$uriApi/$paymentKey?uid=$userId", NetworkManager.HttpMethod.GET,  "", userId) {
            LogManager.getInstance().pushLog("[getReceiptForConsume] result : $it")
            try {
                val jsonStatus = JSONObject(it).optInt("status")
                if (jsonStatus == 1) {
                    // optString returns "" when receipt is absent, so a status-1 reply can report
                    // success with an empty receipt.
                    val receipt = JSONObject(it).getJSONObject("result").optString("receipt")
                    completion(WMSDKCore.ResultCode.Success.ordinal, receipt)
                } else {
                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[getReceiptForConsume] [onFailed] errorCode : $errorCode")
                    completion(errorCode, null)
                    val paramsData = JsonObject().apply {
                        addProperty("userId", userId)
                        addProperty("paymentKey", paymentKey)
                    }

                    val logData = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "getReceiptForConsume")
                        add("params", paramsData)
                        addProperty(gualrdi.V.a(831), it)
                    }
                    sendDebugLog("getReceiptForConsume", logData)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, null)

                val paramsData = JsonObject().apply {
                    addProperty("userId", userId)
                    addProperty("paymentKey", paymentKey)
                }

                val logData = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "getReceiptForConsume")
                    add("params", paramsData)
                    addProperty(gualrdi.V.a(831), e.message)
                }
                sendDebugLog("getReceiptForConsume", logData)
            }
        }
    }

    @Throws(JSONException::class)
    override fun setItem(userId: String, productId : String, paymentKey: String, completion: (Int) -> Unit) {
        getHostUrl()
        // Unlike the ApiEndpoints paths, this one has no store segment. It puts paymentKey before
        // "/item/receive".
        val url = "/pay/$apiVersion/receipts/$paymentKey/item/receive"
        val inputJSON = JSONObject().apply {
            put("uid", userId)
            put("product_id", productId)
        }.toString()

        LogManager.getInstance().pushLog("json : $inputJSON")

        // The Gson reparse only feeds the log. The body is sent as a JSON string literal built
        // from inputJSON.
        val parser = JsonParser()
        val jsonObject: JsonObject = parser.parse(inputJSON).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : $jsonObject")

        val value = Gson().toJson(inputJSON)

        requestApi(url, NetworkManager.HttpMethod.POST, value, userId) {
            LogManager.getInstance().pushLog(gualrdi.V.a(1017) + "$it")
            try {
                val jsonStatus = JSONObject(it).optInt("status")

                if (jsonStatus == 1) {
                    // "result" 필드를 통해 더 많은 정보에 접근합니다.
                    val resultObject = JSONObject(it).getJSONObject("result")

                    // "result" 필드 내의 값에 접근합니다.
                    val paymentKey = resultObject.optString("payment_key")
                    val productId = resultObject.optString("product_id")
                    // Only the result code reaches the caller on success. No reply fields are
                    // passed on.
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                } else {
                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[setItem] errorCode : $errorCode")
                    // On failure the caller gets the server errorCode, or 0 when errorCode is
                    // missing. No debug log is sent here.
                    completion(errorCode)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code)
            }
        }
    }

    /**
     * The completion always receives a String: the "result" object's JSON on success, the "error"
     * object's JSON on failure, or "" on a parse error. Callers must tell these apart by their
     * content.
     */
    override fun getPurhcasedInfo(userId: String, paymentKey: String, completion: (String) -> Unit) {
        getHostUrl()
        val url = "/pay/$apiVersion/receipts/$paymentKey?uid=$userId"

        requestApi(url, NetworkManager.HttpMethod.GET, "", userId) {
            LogManager.getInstance().pushLog(gualrdi.V.a(425) + "$it")
            try {
                val jsonStatus = JSONObject(it).optInt("status")

                if (jsonStatus == 1) {
                    val resultObject = JSONObject(it).getJSONObject("result")

                    val productId = resultObject.optString("product_id")
                    val resultString = resultObject.toString()
                    completion(resultString)

                } else {
                    // If "error" is missing, getJSONObject throws, and the completion receives "".
                    val resultObject = JSONObject(it).getJSONObject("error")
                    var errorCode = resultObject.optInt("errorCode")
                    LogManager.getInstance().pushLog("[getPurhcasedInfo] errorCode : $errorCode")
                    val resultString = resultObject.toString()
                    completion(resultString)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                completion("")
            }
        }
    }

    /**
     * Posts only uid to the receipts path plus "/<paymentKey>/consumption". Its debug logs are
     * tagged "getConsumeFromServer", not with this method's name.
     */
    override fun consumeFromServer(userId : String, paymentKey : String, completion: (Int,String?) -> Unit) {
        val uriApi = "${ApiEndpoints.apiUriVerifyReceipt}/$paymentKey/consumption"
        LogManager.getInstance().pushLog("[consumeFromServer] userId: $userId, paymentKey: $paymentKey")
        val inputJSON = JSONObject().apply {
            put("uid", userId)
        }.toString()

        val value = Gson().toJson(inputJSON)
        requestApi(uriApi, NetworkManager.HttpMethod.POST, value, userId) {
            LogManager.getInstance().pushLog("[consumeFromServer] result : $it")
            try {
                val jsonStatus = JSONObject(it).optInt("status")

                if (jsonStatus == 1) {
                    // "result" 필드를 통해 더 많은 정보에 접근합니다.
                    val resultObject = JSONObject(it).getJSONObject("result")

                    val paymentKey = resultObject.optString("payment_key")
                    // The payment_key echoed by the server is returned, not the paymentKey
                    // argument.
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                } else {
                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")
                    completion(errorCode, null)
                    val paramsData = JsonObject().apply {
                        addProperty("userId", userId)
                    }

                    val logData = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "getConsumeFromServer")
                        add("params", paramsData)
                        addProperty(gualrdi.V.a(1689), it)
                    }
                    sendDebugLog("getConsumeFromServer", logData)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, null)

                val paramsData = JsonObject().apply {
                    addProperty("userId", userId)
                }

                val logData = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "getConsumeFromServer")
                    add("params", paramsData)
                    addProperty(gualrdi.V.a(1689), e.message)
                }
                sendDebugLog("getConsumeFromServer", logData)
            }
        }
    }


    /**
     * Posts uid to "/<paymentKey>/consumption/confirm" to report that the store consume succeeded.
     * It returns the result code and the echoed payment_key.
     */
    override fun notifyConsumeSuccessToServer(userId : String, paymentKey : String, completion: (Int,String?) -> Unit) {
        val uriApi = "${ApiEndpoints.apiUriVerifyReceipt}/$paymentKey/consumption/confirm"
        LogManager.getInstance().pushLog("[notifyConsumeSuccessToServer] userId: $userId, paymentKey: $paymentKey")
        val inputJSON = JSONObject().apply {
            put("uid", userId)
        }.toString()

        val value = Gson().toJson(inputJSON)
        requestApi(uriApi, NetworkManager.HttpMethod.POST, value, userId) {
            LogManager.getInstance().pushLog("[notifyConsumeSuccessToServer] result : $it")
            try {
                val jsonStatus = JSONObject(it).optInt("status")

                if (jsonStatus == 1) {
                    // "result" 필드를 통해 더 많은 정보에 접근합니다.
                    val resultObject = JSONObject(it).getJSONObject("result")

                    val paymentKey = resultObject.optString("payment_key")
                    completion(WMSDKCore.ResultCode.Success.ordinal, paymentKey)
                } else {
                    // Here the debug log is sent before errorCode is read. If "error" is then
                    // missing, getJSONObject throws and the catch sends a second log, with the
                    // completion receiving InvalidResponseData.
                    val paramsData = JsonObject().apply {
                        addProperty("userId", userId)
                        addProperty("paymentKey", paymentKey)
                    }

                    val logData = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "notifyConsumeSuccessToServer")
                        add("params", paramsData)
                        addProperty(gualrdi.V.a(232), it)
                    }
                    sendDebugLog("notifyConsumeSuccessToServer", logData)

                    var errorCode = JSONObject(it).getJSONObject("error").optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")
                    // The completion gets the server errorCode, or 0 when it is absent, with no
                    // payment key.
                    completion(errorCode, null)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // On any JSONException, including one thrown after the failure log above, the
                // caller gets InvalidResponseData.code and null.
                completion(WMSDKBilling.ErrorCodeBilling.InvalidResponseData.code, null)

                val paramsData = JsonObject().apply {
                    addProperty("userId", userId)
                    addProperty("paymentKey", paymentKey)
                }

                val logData = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "notifyConsumeSuccessToServer")
                    add("params", paramsData)
                    addProperty(gualrdi.V.a(232), e.message)
                }
                sendDebugLog("notifyConsumeSuccessToServer", logData)
            }
        }
    }
}
