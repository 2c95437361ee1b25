/*
 * Calls the auth and account endpoints of a backend over HTTP and keeps the local login state in
 * step with the replies. Each public method builds a JSON body and an Authorization header, sends
 * them through NetworkManager, and reports a code and a message to a completion lambda. Host URLs,
 * app id, game env, cached tokens and the guest id come from one SharedPreferences file reached
 * through AuthManager.instance.context; when that context is null, reads give empty strings and
 * writes are skipped. login, loginGuest and autoLogin share requestResult, which stores the
 * returned tokens on AuthManager.instance.user and in preferences, then chains getUserInfo before
 * it answers the caller.
 */
package com.valdaria.wmsdk.auth.entity

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth.ErrorCodeAuth
import com.valdaria.wmsdk.auth.base.WMSDKAuth.PlatformType
import com.valdaria.wmsdk.auth.base.sendDebugLog
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore.ResultCode
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.RequestInfo
import gualrdi.NativeBridge
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own: every value it reads or writes lives in AuthManager.instance,
 * CoreManager.instance or the shared preferences file, so separate instances see the same login
 * state.
 */
internal class AuthPlatform
{
    // Preference keys for the cached session. The three token keys are written together by
    // updateToken and clearToken, while guest id and provider are written by
    // updateGuestIdAndProviderName.
    enum class CachedKey(val key: String) {
        KeyAccessToken("accesstoken"),
        KeyRefreshToken("refreshtoken"),
        KeyExpireInToken("expire_in_token"),
        KeyProvider("provider"),
        KeyGuestId("guest_id")
    }

    // Result of getAuthError. The defaults describe a reply that had no "error" object, which is
    // reported as InvalidResponseData with empty type and description.
    data class AuthError(
        val errorCode: Int = ErrorCodeAuth.InvalidResponseData.code,
        val errorType: String = "",
        val errorDescription: String = ""
    )

    // Each value is a preference key whose stored string is the base URL of that service, looked
    // up by getHostUrl. Login, user info and token calls use Auth; linking, terms and deactivation
    // use Account.
    private enum class WeplatService(val weplatService: String) {
        Auth("auth"),
        Account("account")
    }

    // Paths appended to the host from getHostUrl. For example, Auth host plus ApiUriLogin gives
    // the host value followed by /auth/login.
    private enum class ApiEndpoints(val uri: String) {
        ApiUriLogin("/auth/login"),
        ApiUriAutoLogin("/auth/auto-login"),
        ApiUriLogout("/oauth/access-token/resource/delete"),
        ApiUriGetUserInfo("/user/infos"),
        ApiUriExtendAccessToken("/oauth/access-token/reissue"),
        ApiUriOTPLogin("/auth/prepare"),
        ApiUriTotpVerificationRequired("/users/verifications"),
        ApiUriDeactivate("/user/deactivate"),
        ApiUriDeactivateRevoke("/user/deactivate/revoke"),
        ApiUriVerifyUserId("/verify/user/id"),
        ApiUriAgreeTerms("/user/policy"),
        ApiUriLinkGuest("/auth/link/guest")
    }

    // Returns an empty string when there is no context or the key was never stored, in which case
    // callers send the bare path as the URL.
    private fun getHostUrl(weplatService: WeplatService): String {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        val host = sharedPref?.getString(weplatService.weplatService, "") ?: ""
        LogManager.instance.pushLog("getHostUrl: $host")
        return host
    }

    // Empty when unset, so requests then carry an empty app_id.
    private fun getAppId(): String {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        return sharedPref?.getString("appId", "") ?: ""
    }

    private fun getGameEnv(): String {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        return sharedPref?.getString("gameEnv", "") ?: ""
    }

    // Decodes URL-safe Base64 into text using the platform default charset. Both branches throw
    // IllegalArgumentException on input that is not valid Base64, and nothing here catches it.
    private fun decode(encodedString: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val decodedString = java.util.Base64.getUrlDecoder().decode(encodedString)
            String(decodedString)
        }
        else {
            val decodedString = android.util.Base64.decode(encodedString, android.util.Base64.URL_SAFE)
            String(decodedString)
        }
    }

    // Keeps secret values out of log output
    private fun mask(value: String?): String? = if (value.isNullOrEmpty()) value else "***"

    // Headers for calls made before a token exists: the Authorization value is the client id
    // followed by a single colon with nothing after it. Device-info is the toString of the device
    // parameters, or the text "null" when CoreManager has no device info.
    private fun getHeader(): Map<String, String> {
        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo?.toParameters()

        val headers = mapOf(
            "Authorization" to "Bearer ${sdkInfo.clientId}:",
            "Device-info" to deviceInfo.toString(),
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        return headers
    }

    // Marks the session as a guest one in both places it is read: the provider key in preferences
    // and the in-memory user. The two edits are applied separately, each with apply().
    private fun updateGuestIdAndProviderName(guestId: String) {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE) ?: return

        sharedPref.edit().putString(CachedKey.KeyGuestId.key, guestId).apply()
        sharedPref.edit().putString(CachedKey.KeyProvider.key, PlatformType.Guest.name).apply()
        AuthManager.instance.user.provider = PlatformType.Guest.name
    }

    // An empty result means no guest account has been created on this device; loginGuest then asks
    // the server for a new user.
    internal fun getStoredGuestId(): String {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        return sharedPref?.getString(CachedKey.KeyGuestId.key, "") ?: ""
    }

    private fun clearGuestId() {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences(NativeBridge.getString(1808), Context.MODE_PRIVATE)
        sharedPref?.edit()?.remove(CachedKey.KeyGuestId.key)?.apply()
    }

    // Stores empty strings instead of removing the keys. Reads with a default of "" elsewhere give
    // the same value either way.
    fun clearToken() {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE) ?: return

        sharedPref.edit().putString(CachedKey.KeyAccessToken.key, "").apply()
        sharedPref.edit().putString(CachedKey.KeyRefreshToken.key, "").apply()
        sharedPref.edit().putString(CachedKey.KeyExpireInToken.key, "").apply()
    }

    // apply() writes to disk in the background, but SharedPreferences updates its in-memory copy
    // at once. That is why the read-back just below already sees the new access token.
    fun updateToken(accessToken: String, refreshToken: String, expire: String) {
        val sharedPref = AuthManager.instance.context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE) ?: return

        sharedPref.edit().putString(CachedKey.KeyAccessToken.key, accessToken).apply()
        sharedPref.edit().putString(CachedKey.KeyRefreshToken.key, refreshToken).apply()
        sharedPref.edit().putString(CachedKey.KeyExpireInToken.key, expire).apply()

        val accessTokenCached = sharedPref.getString(CachedKey.KeyAccessToken.key, "")
        // mask leaves null or empty values as they are and prints "***" for anything else, so this
        // line only shows whether a token was stored.
        LogManager.instance.pushLog("accessTokenCached : ${mask(accessTokenCached)}")
    }

    // Reads the "user_info" object from the result string that getUserInfo returns. getString and
    // getInt throw JSONException when a field is missing, and that happens even when user is null,
    // since the fields are parsed before any null check.
    internal fun parseUserInfoJsonObject(result: String, user: AuthUser?) {
        val userInfoJsonObject = JSONObject(result)
        val userInfo = userInfoJsonObject.getJSONObject("user_info")

        val platformUid = userInfo.getString("user_id")
        // An empty user_id leaves the previous platformUid in place instead of clearing it.
        if(platformUid.isNotEmpty()) {
            user?.platformUid = platformUid
            LogManager.instance.pushLog("platformUid : $platformUid")
        }

        // Only the value 1 counts as blocked; 0 or any other number gives false. The same rule
        // applies to "quit" below.
        val isBlock = userInfo.getInt("blocked") == 1
        user?.isBlocked = isBlock

        val quit = userInfo.getInt("quit") == 1
        user?.isQuit = quit

        if (user != null) {
            val joinType = userInfo.getInt("join_type")

            // Maps the server's numeric join type back to a provider name. For example, a
            // join_type equal to PlatformType.Kakao.joinType sets provider to "Kakao"; a number
            // matching no listed platform sets "None".
            user.provider = when {
                joinType == PlatformType.Apple.joinType -> PlatformType.Apple.name
                joinType == PlatformType.Google.joinType -> PlatformType.Google.name
                joinType == PlatformType.Facebook.joinType -> PlatformType.Facebook.name
                joinType == PlatformType.Kakao.joinType -> PlatformType.Kakao.name
                joinType == PlatformType.Guest.joinType -> PlatformType.Guest.name
                else -> PlatformType.None.name
            }
        }
    }

    // A null string produces no callback at all. Otherwise the server's errorCode and
    // errorDescription are passed on, not its errorType.
    internal fun errorCompletion(jsonErrorString: String?, errorCompletion: (Int, String) -> Unit) {
        jsonErrorString?.let {
            val authError = getAuthError(jsonErrorString)
            LogManager.instance.pushLog("authError : $authError")
            errorCompletion(authError.errorCode, authError.errorDescription)
        }
    }

    // A reply without an "error" object gives InvalidResponseData with empty strings. When the
    // object is present, errorCode and errorType are required and throw JSONException if absent,
    // while errorDescription falls back to "". Text that is not JSON throws from the JSONObject
    // constructor.
    internal fun getAuthError(json: String): AuthError {
        var code = ErrorCodeAuth.InvalidResponseData.code
        var type = ""
        var description = ""
        val error = JSONObject(json).optJSONObject("error")
        if(null != error){
            code = error.getInt("errorCode")
            type = error.getString("errorType")
            description = error.optString("errorDescription")
        }

        return AuthError(code, type, description)
    }

    // Shared NetworkManager callback for the three login calls. debugTag labels the log lines and
    // debug events, and requestInfo is attached to the debug event sent on success.
    private fun requestResult(completion: (Int, String) -> Unit, requestInfo: RequestInfo, debugTag: String) =
        object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                LogManager.instance.pushLog("[$debugTag] [onSuccess] result : ${mask(result)}")
                result?.let {
                    // A body that is not JSON throws JSONException here. This callback does not
                    // catch it, so completion is not called in that case.
                    val jsonObject = JSONObject(it)
                    // optInt gives 0 when "status" is missing, so a reply without a status goes
                    // down the error path below.
                    val status = jsonObject.optInt("status")
                    if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                        // getJSONObject throws if "result" or "token_info" is missing, while the
                        // three token fields fall back to "" through optString.
                        val tokenInfoObject = jsonObject.getJSONObject("result").getJSONObject("token_info")
                        val accessToken = tokenInfoObject.optString("access_token")
                        val refreshToken = tokenInfoObject.optString("refresh_token")
                        val expiresIn = tokenInfoObject.optString("expires_in")
                        // A reply with an empty access or refresh token stores nothing and reports
                        // InvalidAccessToken, so cached tokens from an earlier session stay as
                        // they were.
                        if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                            var errorMessage = "accessToken: $accessToken refreshToken: $refreshToken"
                            completion(ErrorCodeAuth.InvalidAccessToken.code, errorMessage)
                        }
                        else {
                            val resultObject = jsonObject.getJSONObject("result")

                            val constantData = resultObject.getJSONObject("constant_data")
                            val userInfos = resultObject.getJSONObject("user_infos")
                            val userInfo = userInfos.getJSONObject("user_info")
                            val refundList = userInfos.getJSONArray("refund_blocks")
                            // Bundles two parts of the reply into one string for user.userInfos.
                            // For example, constant_data {"a":1} and refund_blocks [] give {
                            // "constantData": {"a":1}, "refundList": []}.
                            var resultJson = """{ "constantData": $constantData, "refundList": $refundList}""".trimMargin()
                            // policy_agree is required (getInt throws if it is missing); only the
                            // value 1 marks the terms as agreed.
                            val policyAgree = userInfo.getInt("policy_agree")
                            val verificationInfo = userInfos.optJSONObject("verification_info")
                            val loginCountry = resultObject.optString("login_country")
                            var verificationWebViewUrl = ""

                            val loginGuestId = resultObject.optString("login_guest_id", "")

                            // A login_guest_id from the server replaces the stored guest id and
                            // switches the provider to Guest, which is how a first guest login
                            // keeps its new id for later loginGuest calls.
                            if (loginGuestId.isNotEmpty()) {
                                updateGuestIdAndProviderName(loginGuestId)
                            }

                            // The same user object is read by getUserInfo for its Authorization
                            // header, so the tokens must be set on it before that call.
                            val user = AuthManager.instance.user
                            user.apply {
                                this@apply.accessToken = accessToken
                                this@apply.refreshToken = refreshToken
                                this@apply.isAgreedTerms = policyAgree == 1
                                this@apply.userInfos = resultJson
                                this@apply.twoFactorStatus = userInfos.optInt("two_factor_status")
                                // With no verification_info object, verification counts as
                                // required and the URL stays empty. When the object is present,
                                // "required" and "url" are mandatory and getBoolean or getString
                                // throws if either is absent.
                                this@apply.isVerificationRequired = verificationInfo?.getBoolean("required") ?: true
                                this@apply.verificationWebViewUrl = verificationInfo?.getString("url") ?: verificationWebViewUrl
                                this@apply.loginCountry = loginCountry
                            }

                            LogManager.instance.pushLog("[$debugTag] [onSuccess] accessToken : ${mask(accessToken)}")
                            LogManager.instance.pushLog("[$debugTag] [onSuccess] result : ${mask(refreshToken)}")
                            LogManager.instance.pushLog("[$debugTag] [onSuccess] refundList : $refundList")
                            LogManager.instance.pushLog("[$debugTag] [onSuccess] constantData : $constantData")
                            LogManager.instance.pushLog("[$debugTag] [onSuccess] resultJson : $resultJson")

                            val sendDebugLogLabel = "${debugTag}()"
                            val debugLogJson = JsonObject()
                            debugLogJson.addProperty("requestInfo", requestInfo.toString())
                            sendDebugLog(sendDebugLogLabel, debugLogJson)

                            // Tokens are saved to preferences before the user-info request, so
                            // autoLogin can reuse them even if that second request fails.
                            updateToken(accessToken, refreshToken, expiresIn)

                            // The caller is answered only from this nested callback, so a
                            // successful login takes two round trips. The user fields from
                            // "user_info" are filled in before completion runs.
                            getUserInfo { code, userInfoResult ->
                                if (code == ResultCode.Success.ordinal && null != userInfoResult) {
                                    parseUserInfoJsonObject(userInfoResult, user)
                                    // The success message text is supplied by
                                    // NativeBridge.getString and is passed through unchanged.
                                    completion(code, NativeBridge.getString(1879))
                                } else {
                                    // On failure userInfoResult may be null, and toString turns it into
                                    // the text "null".
                                    completion(code, userInfoResult.toString())
                                }
                            }
                        }
                    }
                    else {
                        // A non-success status is first sent as a debug event carrying the raw
                        // response, then turned into the server's own error code and description
                        // by errorCompletion.
                        val sendDebugLogLabel = "${debugTag}()"
                        val debugLogJson = JsonObject()
                        debugLogJson.addProperty("response", result)
                        sendDebugLog(sendDebugLogLabel, debugLogJson)

                        errorCompletion(it, completion)
                    }
                } ?: run {
                    LogManager.instance.pushLog("[$debugTag] [onSuccess] response : null")
                    completion(ErrorCodeAuth.InvalidResponseData.code, "The $debugTag request was successful, but the response is null.")
                }
            }

            // Transport failures are reported as InvalidResponseData with the network error text,
            // after a debug event and a log line.
            override fun onError(error: String) {
                val sendDebugLogLabel = "${debugTag}()"
                val debugLogJson = JsonObject()
                debugLogJson.addProperty("onError", error)
                sendDebugLog(sendDebugLogLabel, debugLogJson)

                LogManager.instance.pushLog("[$debugTag] [onError] error : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }

    // Exchanges an identity provider token for a session. AuthManager.instance.user.provider must
    // already name the provider, because it chooses both auth_type and the key the token is sent
    // under. For example, provider "Facebook" sends auth_type Facebook.joinType with oauth_token
    // {"access_token": token}.
    fun login(token: String, completion:((Int, String) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriLogin.uri
        val authManager = AuthManager.instance
        val provider = authManager.user.provider
        // Guest and any unknown provider fall through to PlatformType.None.joinType. Guest
        // sessions go through loginGuest instead.
        val authType: Int = when {
            provider == PlatformType.Google.name -> PlatformType.Google.joinType
            provider == PlatformType.Apple.name -> PlatformType.Apple.joinType
            provider == PlatformType.Facebook.name -> PlatformType.Facebook.joinType
            provider == PlatformType.Kakao.name -> PlatformType.Kakao.joinType
            else -> PlatformType.None.joinType
        }

        // Facebook sends an access token; Google, Apple and Kakao send an ID token. For any other
        // provider the key is an empty string.
        val tokenName = if(provider == PlatformType.Google.name || provider == PlatformType.Apple.name) {
            "id_token"
        }
        else if(provider == PlatformType.Facebook.name) {
            "access_token"
        }
        else if(provider == PlatformType.Kakao.name) {
            "id_token"
        }
        else {
            ""
        }

        val oAuthTokenInfo = JSONObject()
        oAuthTokenInfo.put(tokenName, token)

        val appId = getAppId()
        val gameEnv = getGameEnv()

        val json = JSONObject()
        json.put("auth_type", authType)
        json.put("extra_data", "")
        json.put("billing_type", Define.BILLING_TYPE)
        json.put("oauth_token", oAuthTokenInfo)
        json.put("app_id", appId)
        json.put("game_env", gameEnv)

        val jsonString = json.toString()
        // The org.json text is parsed again with Gson, and that Gson serialisation becomes the
        // request body.
        val jsonObject = JsonParser().parse(jsonString).asJsonObject

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            jsonObject.toString(),
            getHeader()
        )
        // requestResult handles the reply, so a successful login updates the tokens, the user
        // fields and the user info before completion is called.
        val networkManager = NetworkManager.Builder(requestInfo,
            requestResult(completion = completion, requestInfo = requestInfo, debugTag = "login")
        ).build()
        networkManager.request()
    }

    // Logs in as a guest using the guest id saved on this device. Its reply is handled by
    // requestResult, just like a provider login.
    fun loginGuest(completion:((Int, String) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriLogin.uri

        val storedGuestId = getStoredGuestId()

        val guestJson = JSONObject()
        guestJson.put("id", storedGuestId)
        // With no stored id the body is {"id":"","new_user":true}; with a stored id, new_user is
        // false and the server is asked to resume that guest.
        guestJson.put("new_user", storedGuestId.isEmpty())

        val appId = getAppId()
        val gameEnv = getGameEnv()

        val json = JSONObject()
        json.put("auth_type", PlatformType.Guest.joinType)
        json.put("extra_data", "")
        json.put("billing_type", Define.BILLING_TYPE)
        json.put("guest", guestJson)
        json.put("app_id", appId)
        json.put("game_env", gameEnv)

        val jsonString = json.toString()

        val jsonObject = JsonParser().parse(jsonString).asJsonObject

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            jsonObject.toString(),
            getHeader()
        )
        val networkManager = NetworkManager.Builder(
            requestInfo,
            requestResult(
                completion = completion,
                requestInfo = requestInfo,
                debugTag = "loginGuest"
            )
        ).build()
        networkManager.request()
    }

    // Links the stored guest account to an identity provider account, using the Account host and
    // the current in-memory access token. On success the guest id is removed and AuthManager logs
    // out, so the caller must log in again with the linked provider.
    fun linkGuest(targetLinkPlatformType: PlatformType, idpToken: String, completion:((Result) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Account)
        val uri = ApiEndpoints.ApiUriLinkGuest.uri

        // Same token key rule as login: Facebook sends access_token, and the other three providers
        // send id_token.
        val tokenName = when (targetLinkPlatformType) {
            PlatformType.Facebook -> "access_token"
            PlatformType.Google, PlatformType.Apple, PlatformType.Kakao -> "id_token"
            else -> {
                ""
            }
        }

        val oAuthTokenInfo = JSONObject()
        oAuthTokenInfo.put(tokenName, idpToken)

        val guestJson = JSONObject()
        guestJson.put("id", getStoredGuestId())

        val json = JSONObject()
        json.put("auth_type", targetLinkPlatformType.joinType)
        json.put("extra_data", "")
        json.put("oauth_token", oAuthTokenInfo)
        json.put("guest", guestJson)
        val jsonString = json.toString()

        val jsonObject = JsonParser().parse(jsonString).asJsonObject

        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo?.toParameters()

        val authManager = AuthManager.instance
        val accessToken = authManager.user.accessToken

        // Unlike getHeader, this Authorization value carries the access token after the client id.
        val headers = mapOf(
            "Device-info" to deviceInfo.toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            jsonObject.toString(),
            headers
        )
        val networkManager = NetworkManager.Builder(
            requestInfo,
            object: CompletionResult<String?> {
                override fun onSuccess(result: String?) {
                    // A null body is reported as LinkGuestError. A non-JSON body throws from the
                    // JSONObject constructor without reaching completion.
                    result?.let {response ->
                        val status = JSONObject(response).optInt("status")
                        if (status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                            LogManager.instance.pushLog("linkGuest: onSuccess: status: $status response: $response")
                            clearGuestId() // Guest ID 초기화
                            authManager.logout() // 로그아웃
                            // The message on success is the lowercase platform name; for example,
                            // PlatformType.Google gives "google".
                            completion(Result(ResultCode.Success.ordinal, targetLinkPlatformType.name.lowercase()))
                        }
                        else {
                            LogManager.instance.pushLog("linkGuest: onSuccess: status: $status response error: $response")
                            val authError = getAuthError(response)
                            // Unlike errorCompletion, this path passes errorType rather than
                            // errorDescription as the message.
                            completion(Result(authError.errorCode, authError.errorType))
                        }
                    } ?: run {
                        LogManager.instance.pushLog("linkGuest: onSuccess: response is null")
                        completion(Result(ErrorCodeAuth.LinkGuestError.code, "response is null"))
                    }
                }

                override fun onError(error: String) {
                    LogManager.instance.pushLog("linkGuest: onError: $error")
                    completion(Result(ErrorCodeAuth.LinkGuestError.code, error))
                }
            }
        ).build()
        networkManager.request()
    }

    // Resumes a session from the tokens cached in preferences, not from the in-memory user, so it
    // works after the app restarts. When AuthManager has no context, no request is sent and
    // completion is never called.
    fun autoLogin(completion:((Int, String?) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriAutoLogin.uri

        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo?.toParameters()

        LogManager.instance.pushLog("[autoLogin] deviceInfo : $deviceInfo")

        val context = AuthManager.instance.context
        context?.let {
            val appId = getAppId()
            val gameEnv = getGameEnv()

            val json = JSONObject()
            json.put("extra_data", "")
            json.put("billing_type", Define.BILLING_TYPE)
            json.put("app_id", appId)
            json.put("game_env", gameEnv)
            val jsonString = json.toString()

            LogManager.instance.pushLog("[autoLogin] json : $jsonString")

            val jsonObject = JsonParser().parse(jsonString).asJsonObject

            LogManager.instance.pushLog("[autoLogin] jsonObject : $jsonObject")

            val sharedPref = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
            // Missing keys give empty strings, so with nothing cached the header becomes "Bearer
            // <clientId>::".
            val accessToken = sharedPref.getString(CachedKey.KeyAccessToken.key, "")
            val refreshToken = sharedPref.getString(CachedKey.KeyRefreshToken.key, "")

            val headers = mapOf(
                "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}:${refreshToken}",
                "Device-info" to deviceInfo.toString(),
                "Content-Type" to "application/json",
                "Accept-Charset" to "utf-8"
            )

            // The reply goes through requestResult, so a successful auto-login refreshes the
            // stored tokens and user info, just as login does.
            val requestInfo = RequestInfo(
                NetworkManager.HttpMethod.POST,
                hostUrl + uri,
                jsonObject.toString(),
                headers
            )
            val networkManager = NetworkManager.Builder(
                requestInfo,
                requestResult(completion = completion, requestInfo = requestInfo, debugTag = "autoLogin")
            ).build()
            networkManager.request()
        }
    }

    // Ends the session on the server without a completion callback: the outcome is only logged.
    // The access token is read from preferences and sent as a query parameter, with no headers and
    // an empty body. Nothing is sent when there is no context.
    fun logout() {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriLogout.uri

        val context = AuthManager.instance.context
        context?.let {
            val sharedPref = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
            val accessToken = sharedPref.getString(CachedKey.KeyAccessToken.key, "")

            val requestInfo = RequestInfo(
                NetworkManager.HttpMethod.POST,
                hostUrl + uri + "?access_token=$accessToken",
                "",
                null
            )
            val networkManager = NetworkManager.Builder(
                requestInfo,
                object: CompletionResult<String?> {
                    @Throws(JSONException::class)
                    override fun onSuccess(result: String?) {
                        val jsonObject = JSONObject(result)
                        val status = jsonObject.optInt("status")
                        if (status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                            val resultObject = jsonObject.optJSONObject("result")
                            val userKey = resultObject.optString("userkey")
                            val isSuccess = resultObject.optString("isSuccess")
                            LogManager.instance.pushLog("[logout] [onSuccess] userkey = $userKey, isSuccess = $isSuccess")
                        } else {
                            LogManager.instance.pushLog("[logout] [onFailed] errorCode : $result")
                        }
                    }

                    override fun onError(error: String) {
                        LogManager.instance.pushLog("[logout] [onFailed] errorCode : $error")
                    }
                }
            ).build()
            networkManager.request()
        }
    }

    // Fetches the full user record with the tokens held on AuthManager.instance.user, so those
    // must be set first; requestResult does this before calling it. On success the whole "result"
    // object is passed back as a string, which parseUserInfoJsonObject then reads "user_info"
    // from.
    fun getUserInfo(completion: (Int, String) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriGetUserInfo.uri

        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo?.toParameters()

        val authManager = AuthManager.instance
        val user = authManager.user
        val accessToken = user.accessToken
        val refreshToken = user.refreshToken

        // This Authorization value has two extra trailing colons after the refresh token, for
        // example "Bearer id:acc:ref::".
        val headers = mapOf(
            "Device-info" to deviceInfo.toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}:${refreshToken}::",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val appId = getAppId()
        val gameEnv = getGameEnv()
        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.GET,
            hostUrl + uri + "?scope=user_info,services,device,refund_blocks,is_white_list,captcha&nochache=0&app_id=$appId&game_env=$gameEnv",
            "",
            headers
        )
        val networkManager = NetworkManager.Builder(
            requestInfo,
            object: CompletionResult<String?> {
                @Throws(JSONException::class)
                override fun onSuccess(result: String?) {
                    val jsonObject = JSONObject(result)
                    val status = jsonObject.optInt("status")
                    // "user_info", "device" and "services" are required here. A reply missing any
                    // of them throws from getJSONObject or getJSONArray instead of reporting an
                    // error.
                    if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                        val resultObject = jsonObject.optJSONObject("result")
                        val userInfoJsonObject = resultObject.getJSONObject("user_info")
                        val device = resultObject.getJSONObject("device")
                        val services = resultObject.getJSONArray("services")
                        LogManager.instance.pushLog("[getUserInfo] [onSuccess] userInfoJson = $userInfoJsonObject, deviceJson = $device, services = $services, size = ${services.length()}")
                        completion(ResultCode.Success.ordinal, resultObject.toString())
                    }
                    else {
                        // A non-success reply is mapped through getAuthError into the server's
                        // code and description. A null body never gets this far, because the
                        // JSONObject constructor above has already thrown.
                        result?.let {
                            val authError = getAuthError(it)
                            LogManager.instance.pushLog("[getUserInfo] [onFailed] errorCode : $authError")
                            completion(authError.errorCode, authError.errorDescription)
                        }
                    }
                }

                override fun onError(error: String) {
                    LogManager.instance.pushLog("[getUserInfo] [onFailed] errorCode : $error")
                    completion(ErrorCodeAuth.InvalidResponseData.code, error)
                }
            }
        ).build()
        networkManager.request()
    }

    // Records that the user accepted the terms. The server call uses the access token from
    // preferences, and on success the in-memory flag is set and code 0 is reported. Nothing is
    // sent when there is no context.
    fun agreeTerms(completion: (Int, String?) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Account)
        val uri = ApiEndpoints.ApiUriAgreeTerms.uri

        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo?.toParameters()

        LogManager.instance.pushLog("[agreeTerms] deviceInfo : $deviceInfo")

        val context = AuthManager.instance.context
        context?.let {
            val sharedPref = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
            val accessToken = sharedPref.getString(CachedKey.KeyAccessToken.key, "")

            val headers = mapOf(
                "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}",
                "Device-info" to deviceInfo.toString(),
                "Content-Type" to "application/json",
                "Accept-Charset" to "utf-8"
            )

            val requestInfo = RequestInfo(
                NetworkManager.HttpMethod.POST,
                hostUrl + uri,
                "",
                headers
            )
            val networkManagerBuilder = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
                @Throws(JSONException::class)
                override fun onSuccess(result: String?) {
                    LogManager.instance.pushLog("[agreeTerms] [onSuccess] result : $result")
                    val jsonObject = JSONObject(result)
                    val status = jsonObject.optInt("status")
                    if (status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                        AuthManager.instance.user.isAgreedTerms = true
                        completion(0, "success")
                    } else {
                        errorCompletion(result, completion)
                    }
                }

                override fun onError(error: String) {
                    LogManager.instance.pushLog("[agreeTerms] [onError] error : $error")
                    completion(ErrorCodeAuth.InvalidResponseData.code, error)
                }
            })
            // Gson encodes the body string as a JSON string literal, so the empty body is replaced
            // by a pair of quote marks. The HTTP method is then set again from requestInfo.
            networkManagerBuilder.setBody(Gson().toJson(requestInfo.body))
            networkManagerBuilder.setHttpMethod(requestInfo.httpMethod)
            networkManagerBuilder.build().request()
        }
    }

    // Trades the current in-memory access and refresh tokens for a new pair. All three token
    // fields are required in the reply, and getString throws if any is missing.
    fun extendAccessToken(completion: (Int, String?) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriExtendAccessToken.uri

        val sdkInfo = CoreManager.instance.sdkInfo

        val authManager = AuthManager.instance
        val accessToken = authManager.user.accessToken
        val refreshToken = authManager.user.refreshToken
        val deviceInfo = CoreManager.instance.deviceInfo

        val headers = mapOf(
            "Device-info" to deviceInfo?.toParameters().toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}:${refreshToken}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            "",
            headers
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                val jsonObject = JSONObject(result)
                val status = jsonObject.optInt("status")
                if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                    val resultObject = jsonObject.optJSONObject("result")
                    val tokenInfoObject = resultObject.getJSONObject("token_info")

                    val accessToken = tokenInfoObject.getString("access_token")
                    val refreshToken = tokenInfoObject.getString("refresh_token")
                    val expiresIn = tokenInfoObject.getString("expires_in")

                    LogManager.instance.pushLog("[extendAccessToken] [onSuccess] tokenInfoJson = ${mask(tokenInfoObject.toString())}, accessToken = ${mask(accessToken)}, refreshToken = ${mask(refreshToken)}, expiresIn = $expiresIn")
                    // The new pair replaces the old one for later calls, as after a login.
                    authManager.user.accessToken = accessToken
                    authManager.user.refreshToken = refreshToken
                    // Persisting the new pair lets autoLogin pick it up on a later launch.
                    updateToken(accessToken, refreshToken, expiresIn)
                    completion(ResultCode.Success.ordinal, "success")
                }
                else {
                    // A non-success status is reported with the server's error code and
                    // description.
                    errorCompletion(result, completion)
                }
            }

            override fun onError(error: String) {
                LogManager.instance.pushLog("[extendAccessToken] [onFailed] errorCode : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }

    // Asks the Account service to deactivate the user, identified by the in-memory access token.
    // Success only reports "success"; no local state is changed.
    fun deactivate(completion: (Int, String?) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Account)
        val uri = ApiEndpoints.ApiUriDeactivate.uri

        val sdkInfo = CoreManager.instance.sdkInfo

        val authManager = AuthManager.instance
        val accessToken = authManager.user.accessToken
        val deviceInfo = CoreManager.instance.deviceInfo

        val headers = mapOf(
            "Device-info" to deviceInfo?.toParameters().toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            "",
            headers
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                val jsonObject = JSONObject(result)
                val status = jsonObject.optInt("status")
                if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                    completion(ResultCode.Success.ordinal, "success")
                }
                else {
                    errorCompletion(result, completion)
                }
            }

            override fun onError(error: String) {
                LogManager.instance.pushLog("[deactivate] [onFailed] errorCode : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }

    // Same request shape as deactivate, sent to the revoke path to cancel a pending deactivation.
    // No local state changes on success.
    fun deactivateRevoke(completion: (Int, String?) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Account)
        val uri = ApiEndpoints.ApiUriDeactivateRevoke.uri

        val sdkInfo = CoreManager.instance.sdkInfo

        val authManager = AuthManager.instance
        val accessToken = authManager.user.accessToken
        val deviceInfo = CoreManager.instance.deviceInfo

        val headers = mapOf(
            "Device-info" to deviceInfo?.toParameters().toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}:${accessToken}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            "",
            headers
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                val jsonObject = JSONObject(result)
                val status = jsonObject.optInt("status")
                if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                    completion(ResultCode.Success.ordinal, "success")
                }
                else {
                    errorCompletion(result, completion)
                }
            }

            override fun onError(error: String) {
                LogManager.instance.pushLog("[deactivateRevoke] [onFailed] errorCode : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }

    // Asks the server to prepare an OTP login. The Authorization value is the client id with no
    // colons after it. The reply's otp and webview_url must be present (getString throws
    // otherwise), but they are only logged; the caller receives just "success".
    fun otpLogin(completion:((Int, String?) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriOTPLogin.uri

        val sdkInfo = CoreManager.instance.sdkInfo
        val deviceInfo = CoreManager.instance.deviceInfo

        val headers = mapOf(
            "Device-info" to deviceInfo?.toParameters().toString(),
            "Authorization" to "Bearer ${sdkInfo.clientId}",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val json = JSONObject()
        json.put("sdk_type", "android")
        json.put("lang", "")
        json.put("steamid", "")

        val jsonString = json.toString()

        val jsonObject = JsonParser().parse(jsonString).asJsonObject

        LogManager.instance.pushLog("[otpLogin] jsonObject : $jsonObject")

        // Gson().toJson on a String encodes it as a JSON string literal. For example {"a":""}
        // becomes "{\"a\":\"\"}"; NetworkManager.request() parses the body before sending, which
        // turns it back into the object, so the object is what the server gets.
        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.POST,
            hostUrl + uri,
            Gson().toJson(jsonObject.toString()),
            headers
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                val jsonObject = JSONObject(result)
                val status = jsonObject.optInt("status")
                if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                    val resultObject = jsonObject.optJSONObject("result")
                    val otp = resultObject.getString("otp")
                    val webviewUrl = resultObject.getString("webview_url")

                    LogManager.instance.pushLog("[otpLogin] [onSuccess] otp: ${mask(otp)}, webviewUrl: $webviewUrl")
                    completion(ResultCode.Success.ordinal, "success")
                }
                else {
                    errorCompletion(result, completion)
                }
            }

            override fun onError(error: String) {
                LogManager.instance.pushLog("[otpLogin] [onFailed] errorCode : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }

    // Refreshes user.isVerificationRequired for the current platformUid, which
    // parseUserInfoJsonObject sets after a login. An empty platformUid still sends the request,
    // with an empty user_id. The header has four trailing colons and no Device-info.
    fun updateTotpVerificationRequired(completion:(Int, String?) -> Unit) {
        val hostUrl = getHostUrl(WeplatService.Auth)
        val uri = ApiEndpoints.ApiUriTotpVerificationRequired.uri

        val sdkInfo = CoreManager.instance.sdkInfo

        val authManager = AuthManager.instance
        val platformUid = authManager.user.platformUid
        val appId = getAppId()

        val headers = mapOf(
            "Authorization" to "Bearer ${sdkInfo.clientId}::::",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )

        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.GET,
            hostUrl + uri + "?user_id=$platformUid&app_id=$appId",
            "",
            headers
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            override fun onSuccess(result: String?) {
                // A null or empty body counts as a failure. Every failure path below sets
                // isVerificationRequired to true, so an unknown state never clears the requirement.
                if(result.isNullOrEmpty()) {
                    AuthManager.instance.user.isVerificationRequired = true
                    completion(ErrorCodeAuth.InvalidResponseData.code, "result is null")
                }
                else {
                    try {
                        val jsonObject = JSONObject(result)
                        val status = jsonObject.optInt("status")
                        if(status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                            val resultObject = jsonObject.optJSONObject("result")
                            // A reply without a "result" object counts as verification required. A
                            // result that lacks "verification_required" makes getBoolean throw,
                            // and the catch below then sets the flag to true.
                            val verificationRequired = resultObject?.getBoolean("verification_required") ?: true

                            AuthManager.instance.user.isVerificationRequired = verificationRequired

                            completion(ResultCode.Success.ordinal, "success")
                        }
                        else {
                            AuthManager.instance.user.isVerificationRequired = true

                            errorCompletion(result, completion)
                        }
                    }
                    catch (exception: Exception) {
                        AuthManager.instance.user.isVerificationRequired = true
                        completion(ErrorCodeAuth.InvalidResponseData.code, exception.toString())
                    }
                }
            }

            override fun onError(error: String) {
                AuthManager.instance.user.isVerificationRequired = true
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }

    // Reads the user id out of the current access token and asks the Account service to verify it.
    // Any parse failure throws on the calling thread, before a request is sent.
    fun verityUserId(completion:((Int, String?) -> Unit)) {
        val hostUrl = getHostUrl(WeplatService.Account)
        val uri = ApiEndpoints.ApiUriVerifyUserId.uri

        val authManager = AuthManager.instance
        val user = authManager.user
        val accessToken = user.accessToken
        // The user id is read from the payload segment of the access token
        val components = accessToken.split(".")
        // On API 26+ the URL-safe alphabet is used, and missing padding is accepted. Older
        // releases go through android.util.Base64 with the URL_SAFE flag.
        val decodedString = decode(components[1])
        // Throws JSONException if the decoded payload is not JSON, and getString below throws if
        // it has no "weplat_user_id". A token with fewer than two dot-separated parts fails one
        // step earlier, with an index error on components[1].
        val jsonObject = JSONObject(decodedString)
        val userId = jsonObject.getString("weplat_user_id")

        // The user id goes in the query string, and no headers are sent.
        val requestInfo = RequestInfo(
            NetworkManager.HttpMethod.GET,
            hostUrl + uri + "?uid=$userId",
            "",
            null
        )
        val networkManager = NetworkManager.Builder(requestInfo, object: CompletionResult<String?> {
            @Throws(JSONException::class)
            override fun onSuccess(result: String?) {
                LogManager.instance.pushLog("[verityUserId] [onSuccess] result : $result")
                val jsonObject = JSONObject(result)
                val status = jsonObject.optInt("status")

                // On success "userkey" and "app_code" are required, but they are only logged; the
                // caller gets "success".
                if (status == Define.SERVER_RESPONSE_CODE_SUCCESS) {
                    val resultObject = jsonObject.optJSONObject("result")
                    val userKey = resultObject.getString("userkey")
                    val appCode = resultObject.getString("app_code")

                    LogManager.instance.pushLog("[verityUserId] [onSuccess] userKey: $userKey, appCode: $appCode")
                    completion(ResultCode.Success.ordinal, "success")
                }
                else {
                    errorCompletion(result, completion)
                }
            }

            override fun onError(error: String) {
                LogManager.instance.pushLog("[verityUserId] [onFailed] error : $error")
                completion(ErrorCodeAuth.InvalidResponseData.code, error)
            }
        }).build()
        networkManager.request()
    }
}
