/*
 * Remote log sink that posts each log string as the request body to a host chosen by the SDK build
 * type. pushLog reads device and SDK info from CoreManager, builds authorization and device
 * headers, and sends the request through NetworkManager, reporting the outcome to LogManager;
 * clearLogs does nothing and getLogs returns a fixed string.
 */
package com.valdaria.wmsdk.core.log

import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.RequestInfo

import gualrdi.NativeBridge

internal class DebugLogRepository : LogRepository() {
    private enum class LogHostUrl(val urlString: String) {
        HOST_URL_ALPHA("https://alpha-log.sdk.example"),
        HOST_URL_DEV("https://dev-log.sdk.example"),
        HOST_URL_STAGE("https://stg-log.sdk.example"),
        HOST_URL_PROD("https://log.sdk.example"),
    }

    override fun pushLog(log: String) {
        // Without device info or its parameters the log is dropped silently and no request is
        // made.
        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return
        val deviceInfoParameters = deviceInfo.toParameters() ?: return
        // Dev, Staging and Production each have their own host; any other build type goes to the
        // alpha host.
        val host = when (CoreManager.getInstance().sdkInfo.buildType) {
            WMSDKCore.BuildType.Dev -> LogHostUrl.HOST_URL_DEV.urlString
            WMSDKCore.BuildType.Staging -> LogHostUrl.HOST_URL_STAGE.urlString
            WMSDKCore.BuildType.Production -> LogHostUrl.HOST_URL_PROD.urlString
            else -> LogHostUrl.HOST_URL_ALPHA.urlString
        }

        val url = "$host/log/sdk"
        val header = mapOf(
            "Authorization" to "Bearer ${CoreManager.getInstance().sdkInfo.clientId}:",
            "Device-info" to deviceInfoParameters,
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8"
        )
        val requestInfo = RequestInfo(NetworkManager.HttpMethod.POST, url, log, header)

        NetworkManager.Builder(requestInfo, object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                // Outcomes go to LogManager rather than back to the caller, since pushLog returns
                // nothing.
                LogManager.getInstance().pushLog("Request Log: onSuccess: $result")
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("Request Log: onError: $error")
            }
        }).build().request()
    }

    override fun clearLogs() {
        //Do nothing
    }

    override fun getLogs(): String {
        return NativeBridge.getString(1528)
    }
}
