/*
 * Base for store-specific billing backends. Each public hook here is an empty open method, so
 * unless a subclass overrides it, its completion callback is never invoked. Subclasses reach the
 * payment server through requestApi, which joins the host URL saved in preferences with a path and
 * attaches headers from getHeaders. Authorization uses the client id plus a saved access token.
 * When no token is saved, a SHA-256 signature of the user id, client id and client secret is
 * appended instead.
 */
package com.valdaria.wmsdk.billing.entity

import android.content.Context
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.RequestInfo
import gualrdi.V
import org.json.JSONException
import java.io.IOException
import java.security.MessageDigest

open class BillingPlatformBase {
    open fun getPurhcasedInfo(userId: String, paymentKey: String, completion: (String) -> Unit) {
    }

    /**
     * The gameInfo and refundInfo objects are passed through for a subclass to include in its
     * request.
     */
    open fun getTransactionId(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPayload: String,
        gameInfo: GameInfo,
        refundInfo: RefundInfo,
        completion: (String?) -> Unit
    ) {
    }

    open fun verifyReceipt(userId: String, completion: (Int, String?) -> Unit) {
    }

    open fun verifyReceiptForRestore(
        userId: String,
        billingInfo: BillingInfo,
        completion: (Int, String?) -> Unit
    ) {
    }

    /**
     * 결제키에 대한 소비 처리전 반드시 영수증 검증 및 소비해야 하는 상태인지 조회 후 consume 상태에 따라 처리한다.
     * @param userId: 사용자 아이디.
     * @param paymentKey : 결제키.
     * @param completion: complete 콜백(진행 상태 코드값, 영수증).
     */
    open fun getReceiptForConsume(userId: String, paymentKey: String, completion: (Int, String?) -> Unit) {
    }

    /**
     * 클라이언트의 소비처리가 완료된 후 그 상태를 서버에 업데이트 한다.
     * @param userId : 사용자 아이디.
     * @param paymentKey : 결제키.
     * @param completion: complete 콜백(진행 상태 코드값, 영수증).
     */
    open fun notifyConsumeSuccessToServer(userId: String, paymentKey: String, completion: (Int, String?) -> Unit) {
    }

    /**
     * 소비처리가 되지 않은 구매한 정보를 서버로부터 조회한다.
     * @param userId: 사용자 아이디.
     * @param paymentKey : 결제키.
     * @param completion: complete 콜백(진행 상태 코드값, 영수증).
     */
    open fun consumeFromServer(userId: String, paymentKey: String, completion: (Int, String?) -> Unit) {
    }

    /**
     * @param userId : 사용자 아이디.
     * @param productId : 상품 아이디.
     * @param paymentKey : 결제키.
     * @param completion: complete 콜백(결과 코드값).
     */
    @Throws(JSONException::class)
    open fun setItem(userId: String, productId: String, paymentKey: String, completion: (Int) -> Unit) {
    }

    /**
     * Reads the "payment" entry from the SDK preferences; a missing or empty entry yields an empty
     * host, so requestApi would request the bare uri.
     */
    protected fun getHostUrl(): String {
        val sp = BillingManager.getInstance().getActivity()
            .getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        val param = sp.getString("payment", "")
        if (param.isNullOrEmpty()) {
            return ""
        }
        return param
    }

    /**
     * A missing entry returns the empty default, which getHeaders treats as the cue to add a
     * signature.
     */
    private fun getAccessToken(): String {
        val accessToken = BillingManager.getInstance().getActivity()
            .getSharedPreferences(V.a(1087), Context.MODE_PRIVATE)
            .getString("accesstoken", "")
        return accessToken.toString()
    }

    /**
     * Values are read on every call, so a token saved after a previous request is picked up by the
     * next one.
     */
    protected fun getHeaders(userId: String): Map<String, String> {
        var client_id = CoreManager.getInstance().getSdkInfo().clientId
        var client_secret = CoreManager.getInstance().getSdkInfo().clientSecret
        var access_token = getAccessToken()
        // Device info may be null, in which case the Device-info header carries the text "null".
        var deviceInfo = CoreManager.getInstance().getDeviceInfo()?.toParameters()
        // Example: client id "abc" and token "t1" give "Bearer abc:t1". With an empty token the
        // value is "abc" + ":" + "" + ":::" = "abc::::", followed by the signature text.
        var accessTokenType = client_id + ":" + access_token
        if (access_token.length == 0) {
            accessTokenType = client_id + ":" + access_token + ":::" + getSHA256Signature(userId, client_id, client_secret)
        }

        val headers = mapOf(
            "Device-info" to deviceInfo.toString(),
            "Authorization" to "Bearer ${accessTokenType}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )
        return headers
    }

    /**
     * Concatenates userId, client id and client secret in that order and hashes their UTF-8 bytes.
     * Any exception is logged and yields an empty string, which is still appended after the
     * colons.
     */
    private fun getSHA256Signature(userId: String, client_id: String, client_secret: String): String {
        val data = userId + client_id + client_secret
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(data.toByteArray())
            val encoded = digest.digest()
            return toHex(encoded)
        } catch (e: java.lang.Exception) {
            LogManager.getInstance().pushLog("error: " + e.message)
            return ""
        }
    }

    @Throws(IOException::class)
    private fun toHex(bytes: ByteArray): String {
        // Formats each of the 32 digest bytes with the shared format string and joins the results
        // with no separator.
        return bytes.joinToString("") {
            String.format(V.a(1140), it)
        }
    }

    /**
     * Headers are built for the given userId, so the fallback signature depends on it.
     */
    protected fun requestApi(uri: String,
                             method: NetworkManager.HttpMethod,
                             body: String,
                             userId: String,
                             completion: (String) -> Unit) {

        val hostUrl = getHostUrl()
        var requestInfo = RequestInfo(
            method,
            hostUrl+uri,
            body,
            getHeaders(userId)
        )

        // Success bodies and error texts reach the same String completion, so callers must tell
        // them apart by content.
        var network = NetworkManager.Builder(requestInfo, object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                result?.let {
                    // The completion runs before the log line, so if the callback throws, the
                    // success is not logged.
                    completion(result)
                    LogManager.getInstance().pushLog("[onSuccess] result : $result")
                } ?: run {
                    LogManager.getInstance().pushLog("[onSuccess] result is null.")
                    completion("")
                }
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("[onFailed] errorCode : $error")
                // The error text is logged first and then handed to completion as if it were a
                // response body.
                completion(error)
            }
        }).build()

        network.request()
    }

    companion object
}
