/*
 * Fetches the platform domain list. getPlatformUrls picks a host by build type, builds a GET
 * RequestInfo with headers from CoreManager, logs it and sends it through NetworkManager. The
 * callback checks the JSON response for a status key, the success code and a result key, then
 * completes with the result object serialized as text. Errors are reported through handleError,
 * which logs the problem locally and as a debug error entry before completing with either a
 * generic NetworkError or NetworkManager's own error result.
 */
package com.valdaria.wmsdk.core.network

import com.google.gson.JsonObject
import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import org.json.JSONObject

internal class NetworkRepository : BaseRepository() {

    companion object {
        private const val JSON_KEY_RESULT = "result"
        private const val JSON_KEY_STATUS = "status"
    }

    fun getPlatformUrls(buildType: WMSDKCore.BuildType, completion: (NetworkManager.NetworkRequestResult) -> Unit) {

        // BuildType.None maps to an empty host, which the check below turns into an error before
        // any request is sent.
        val hostUrl = with(buildType) {
            when(this) {
                WMSDKCore.BuildType.Alpha -> ApiEndpoints.HostUrls.urlHostAlpha.uri
                WMSDKCore.BuildType.Dev -> ApiEndpoints.HostUrls.urlHostDev.uri
                WMSDKCore.BuildType.Staging -> ApiEndpoints.HostUrls.urlHostStaging.uri
                WMSDKCore.BuildType.Production -> ApiEndpoints.HostUrls.urlHostProduction.uri
                WMSDKCore.BuildType.None -> ""
            }
        }

        if(hostUrl.isEmpty()) {
            handleError("getPlatformUrls", "error: hostUrl is empty", completion)
            return
        }

        // Asks for maxRequestCount 2 instead of RequestInfo's default of 1; headers are rebuilt on
        // every call.
        val requestInfo = RequestInfo(
            httpMethod = NetworkManager.HttpMethod.GET,
            baseUrl = hostUrl + ApiEndpoints.ApiUris.apiUriDomains.uri,
            body = "",
            headers = getHeaders(),
            maxRequestCount = 2
        )

        val logType = "getPlatformUrls"
        LogManager.instance.sendRequestLog(logType, requestInfo)

        NetworkManager().request(requestInfo = requestInfo) { result ->
            val jsonStatus = NativeBridge.getString(735)
            when (result) {
                is NetworkManager.NetworkRequestResult.Success -> {
                    try {
                        val responseData = result.body
                        // An empty body is rejected before parsing, because JSONObject would throw
                        // on it.
                        if (responseData.isEmpty()) {
                            handleError(logType, "error: server response data is empty", completion)
                            return@request
                        }

                        LogManager.instance.sendSuccessLog(logType, JsonObject().apply { addProperty("response", responseData) })

                        // Invalid JSON makes this throw JSONException, which the catch below
                        // reports through handleError.
                        val jsonObject = JSONObject(responseData)

                        // Status Code Check
                        if (jsonObject.has(jsonStatus)) {
                            // getInt throws when the status value is not numeric; that case also
                            // ends in the catch block.
                            val status = jsonObject.getInt(jsonStatus)
                            if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                                // Result Key Check
                                if (!jsonObject.has(JSON_KEY_RESULT)) {
                                    handleError(logType, "error: The 'result' key does not exist in the response data.", completion)
                                    return@request
                                }

                                // References to hostUrl from the payload
                                val payload = JSONObject(responseData).getJSONObject(JSON_KEY_RESULT).toString()
                                if (payload.isEmpty()) {
                                    handleError(logType, "error: The 'result' data is empty", completion)
                                    return@request
                                }
                                LogManager.instance.pushLog("NetworkRepository: $logType: success: hostUrl: $payload")
                                // The caller gets only the result object as JSON text, not the
                                // whole response.
                                completion(NetworkManager.NetworkRequestResult.Success(payload))
                            } else {
                                // Failed Result, Not used
                            }
                        } else {
                            // Does not exist key
                            handleError(logType, "error: The 'status' key does not exist in the response data.", completion)
                            return@request
                        }

                    } catch (e: Exception) {
                        // JSON parsing error handling
                        handleError(logType, "catch: exception: $e)", completion)
                    }
                }
                is NetworkManager.NetworkRequestResult.Error -> {
                    // Passes the original Error result, so the caller sees NetworkManager's
                    // errorCode and httpStatus instead of the generic NetworkError.
                    handleError(logType, "NetworkRequestResult.error: errorCode: ${result.errorCode} " +
                            "httpStatus: ${result.httpStatus}) " +
                            "message: ${result.message}) " +
                            "body: ${result.body}", completion, result)
                }
            }
        }
    }

    /**
     * The Authorization value is the client id followed by a colon. If getDeviceInfo returns null,
     * the safe call yields null and toString turns that into the text "null".
     */
    private fun getHeaders(): Map<String, String>? {
        val headers = mapOf<String, String>(
            NativeBridge.getString(724) to (CoreManager.instance.getDeviceInfo()?.toParameters().toString()),
            "Authorization" to "Bearer ${CoreManager.instance.getSdkInfo().clientId}:",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )
        LogManager.instance.pushLog("getHeaders: headers: $headers")
        return headers
    }

    /**
     * Logs the message locally and as an error entry, then calls completion once: with a new
     * NetworkError when result is null, otherwise with result unchanged.
     */
    private fun handleError(logType:String, message:String, completion:(NetworkManager.NetworkRequestResult) -> Unit, result: NetworkManager.NetworkRequestResult? = null) {
        LogManager.instance.pushLog("NetworkRepository: $logType: $message")
        LogManager.instance.sendErrorLog(logType, message)
        if (result == null) {
            completion(NetworkManager.NetworkRequestResult.Error(WMSDKCore.ErrorCode.NetworkError))
        } else {
            completion(result)
        }
    }
}
