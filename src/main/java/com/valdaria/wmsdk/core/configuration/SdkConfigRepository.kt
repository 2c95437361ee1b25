/*
 * Keeps one mutable SdkInfo and updates it in place, so any holder of the same SdkInfo sees the
 * changes. getPlatformUrls fetches host URLs for a build type through NetworkUsecase and passes
 * the response body to setHostUrls. setHostUrls checks the JSON, stores four endpoint URLs in the
 * app's private SharedPreferences and records the raw JSON on sdkInfo. The build type itself
 * changes only through setBuildType, not during the fetch. setHostUrls needs CoreManager's context
 * to be set before a response arrives.
 */
package com.valdaria.wmsdk.core.configuration

import android.content.Context
import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.Result
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.NetworkRepository
import com.valdaria.wmsdk.core.network.NetworkUsecase
import org.json.JSONObject

class SdkConfigRepository(val sdkInfo: SdkInfo) : BaseRepository() {
    private val networkRepository: NetworkRepository = NetworkRepository()
    /**
     * A Production build forces debugMode to false once, here; later setDebugMode calls on this
     * class write whatever value they are given.
     */
    init {
        if (sdkInfo.buildType == BuildType.Production) {
            sdkInfo.debugMode = false
        }
    }

    fun initSdk(completion: ((Int) -> Unit)) {
        completion(isValid())
    }

    fun setBuildType(buildType: BuildType) {
        sdkInfo.buildType = buildType
    }

    fun setDebugMode(debugMode: Boolean) {
        sdkInfo.debugMode = debugMode
    }

    /**
     * A network error becomes a NetworkError result carrying the error's text. A success body is
     * passed through setHostUrls and that result is forwarded, so a successful request with a bad
     * body still reaches the caller as a failure.
     */
    fun getPlatformUrls(buildType: BuildType, completion: ((Result) -> Unit)) {
        NetworkUsecase(networkRepository).getPlatformUrls(buildType) {
            when (it) {
                is NetworkManager.NetworkRequestResult.Success -> {
                    LogManager.instance.pushLog("getPlatformUrls: buildType: ${buildType} hostUrls : ${it.body}")
                    completion(setHostUrls(it.body))
                }
                is NetworkManager.NetworkRequestResult.Error -> {
                    completion(Result(WMSDKCore.ErrorCode.NetworkError.code, it.toString()))
                }
            }
        }
    }

    /**
     * Checks run in order, so an empty clientId with empty hostUrls yields InvalidClientId, not
     * ClientError.
     */
    private fun isValid(): Int {
        return if (sdkInfo.clientId.isEmpty()) {
            WMSDKCore.ErrorCode.InvalidClientId.code
        } else if (sdkInfo.hostUrls.isEmpty()) {
            WMSDKCore.ErrorCode.ClientError.code
        } else {
            WMSDKCore.ResultCode.Success.ordinal
        }
    }

    internal fun setHostUrls(hostUrls: String): Result {
        if (CoreManager.instance.context == null) {
            return Result(WMSDKCore.ErrorCode.ClientError.code, "context is null")
        }

        val context = CoreManager.instance.context!!
        val sharedPreferences = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)

        // An empty response removes all four stored URLs and clears sdkInfo.hostUrls, so no
        // endpoints from an earlier fetch remain.
        if (hostUrls.isEmpty()) {
            sharedPreferences.edit().remove("auth").apply()
            sharedPreferences.edit().remove("account").apply()
            sharedPreferences.edit().remove("payment").apply()
            sharedPreferences.edit().remove("push").apply()
            sdkInfo.hostUrls = ""

            return Result(WMSDKCore.ErrorCode.NetworkError.code, "server response(hostUrls) is empty")
        } else {
            // JSONObject throws on malformed text, which the catch below reports as ClientError.
            // optString returns an empty string for a missing key, so an absent key fails the
            // matching check.
            try {
                val hostUrlsJson = JSONObject(hostUrls)

                val authUrl = hostUrlsJson.optString("auth")
                if (authUrl.isEmpty()) {
                    return Result(WMSDKCore.ErrorCode.NetworkError.code, "server response(authUrl) is empty")
                }

                val accountUrl = hostUrlsJson.optString("account")
                if (accountUrl.isEmpty()) {
                    return Result(WMSDKCore.ErrorCode.NetworkError.code, "server response(accountUrl) is empty")
                }

                val paymentUrl = hostUrlsJson.optString("payment")
                if (paymentUrl.isEmpty()) {
                    return Result(WMSDKCore.ErrorCode.NetworkError.code, "server response(paymentUrl) is empty")
                }

                val pushUrl = hostUrlsJson.optString("push")
                if (pushUrl.isEmpty()) {
                    return Result(WMSDKCore.ErrorCode.NetworkError.code, "server response(pushUrl) is empty")
                }

                // Nothing is written until all four URLs are non-empty, so a partial response
                // leaves the earlier stored values and sdkInfo.hostUrls unchanged. Each write uses
                // its own editor and apply(), which commits asynchronously.
                sharedPreferences.edit().putString("auth", authUrl).apply()
                sharedPreferences.edit().putString("account", accountUrl).apply()
                sharedPreferences.edit().putString("payment", paymentUrl).apply()
                sharedPreferences.edit().putString("push", pushUrl).apply()
                sdkInfo.hostUrls = hostUrls

                return Result(WMSDKCore.ResultCode.Success.code, sdkInfo.hostUrls)

            } catch (e: Exception) {
                return Result(WMSDKCore.ErrorCode.ClientError.code, "exception: $e")
            }
        }
    }
}
