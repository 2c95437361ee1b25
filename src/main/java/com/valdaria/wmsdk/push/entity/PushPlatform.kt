/*
 * Sends the push token, reads and changes the on/off push flags, lists topics and updates topic
 * subscriptions against the push server over HTTP. Each public method reads the host from
 * preferences via getHostUrl, the client id and device info from CoreManager, and the push token
 * and language from PushManager. It then builds an Authorization header whose shape differs per
 * call and hands a RequestInfo with a CompletionResult to NetworkManager. onSuccess compares the
 * reply's JSON status with the server success code and passes either ResultCode.Success's ordinal
 * or the server's error.errorCode to the caller's completion. Every call except requestPushTopics
 * also mirrors its request and reply to sendDebugLog.
 */
package com.valdaria.wmsdk.push.entity

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.RequestInfo
import com.valdaria.wmsdk.push.base.WMSDKPush
import com.valdaria.wmsdk.push.base.sendDebugLog
import com.valdaria.wmsdk.push.manager.PushManager
import gualrdi.NativeBridge
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds no fields, only nested enums, so every call re-reads the host, tokens and device info, and
 * a change to preferences or PushManager takes effect on the next request.
 */
class PushPlatform {

    /**
     * Names the preferences key that getHostUrl reads the push host from.
     */
    private enum class WeplatService(val weplatService: String) {
        Push("push");
    }

    /**
     * Paths appended to the stored host. Setting and reading the status share one path and differ
     * only by HTTP method, POST versus GET.
     */
    enum class ApiEndpoints(val uri: String) {
        apiUriSendPushToken("/tokens"),
        apiUriSetPushStatus("/tokens/status"),
        apiUriGetPushStatus("/tokens/status"),
        apiUriRequestPushToics("/topic/code/list"),
        apiUriUpdatePushTopcis("/topics/subscription");
    }

    private fun getHostUrl(): String {
        val context = PushManager.getInstance().context
        // The host URL is read from "com.valdaria.wmsdk" preferences under the key "push". If there
        // is no context or no stored value it is "", so requests go to a bare path such as
        // "/tokens".
        val pref = context?.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        val url = pref?.getString(WeplatService.Push.weplatService, "") ?: ""
        LogManager.getInstance().pushLog("getHostUrl: $url")
        return url
    }

    /**
     * Reads the value stored under accesstoken in the preferences file named by
     * NativeBridge.getString(1035). A missing key gives the default "", which sendPushToken treats
     * as having no access token.
     */
    private fun getAccessToken(): String {
        val context = PushManager.getInstance().activity
        val pref = context.getSharedPreferences(NativeBridge.getString(1035), Context.MODE_PRIVATE)
        return pref.getString("accesstoken", "").toString()
    }


    /**
     * 푸시 토큰 등록
     */
    fun sendPushToken(completion: (errorCode: Int) -> Unit) {
        val hostUrl = getHostUrl()

        val uri = ApiEndpoints.apiUriSendPushToken.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId

        var accesstoken = getAccessToken()

        // Every public method here stops when CoreManager has no device info. The request is then
        // not sent and completion is never called, so a caller waiting on it gets no reply.
        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return

        val deviceInfoHeader = deviceInfo.toParameters()

        val pushToken = PushManager.getInstance().pushInfo.pushToken
        var language = PushManager.getInstance().language

        // An empty PushManager language falls back to the device's language. For example, "" with
        // device language "ko" sends "ko".
        if(language.isEmpty()) {
            language = deviceInfo.language
        }


        // "Bearer "+ CLIENT_ID
        var authorization = "Bearer ${clientId}"


        // Only a non-empty access token is appended. For example, client id "c1" with token "t9"
        // gives "Bearer c1:t9", and an empty token leaves "Bearer c1".
        if(accesstoken.isNotEmpty()){
            // Bearer accesstoken "Bearer "+CLIENT_ID+":"+ACCESS_TOKEN
            authorization = "Bearer ${clientId}:${accesstoken}"

        }

        // All five requests send these same four headers, and only Device-info and Authorization
        // change between calls.
        val headers = mapOf("Device-info" to deviceInfoHeader, "Authorization" to authorization, "Content-Type" to "application/json", "Accept-Charset" to "utf-8")

        val params = JSONObject().also {
            // All three values are put in as strings, so platform_os_type serialises as "1" and
            // not as the number 1.
            it.put("platform_os_type", "1")
            it.put("language", language)
            it.put("token", pushToken)
        }

        val parser = JsonParser()
        val gson = Gson()
        // The org.json text is parsed into a Gson JsonObject and then turned back into text for
        // the body below.
        val jsonObject: JsonObject = parser.parse(params.toString()).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : ${jsonObject}")


        // Gson's toJson on a String emits a JSON string literal. The body is therefore the
        // object's text wrapped in quotes with its inner quotes escaped, so {"a":"1"} is sent as
        // "{\"a\":\"1\"}".
        val requestInfo = RequestInfo(NetworkManager.HttpMethod.POST, "${hostUrl}${uri}", gson.toJson(jsonObject.toString()), headers)
        LogManager.getInstance().pushLog("[sendPushToken] requestInfo : $requestInfo")

        // Builds the debug copy of the request from the same params plus the token and the send
        // time in epoch milliseconds. It goes to sendDebugLog before the network call, so it is
        // logged even if no reply ever arrives.
        val request = JsonObject().apply {
            addProperty("type", "Platform")
            addProperty("method", "sendPushToken")
            addProperty("pushToken", pushToken)
            val params = JsonObject().apply {
                addProperty("platform_os_type", "1")
                addProperty("language", language)
                addProperty("token", pushToken)
            }
            add("params", params)
            addProperty("request", System.currentTimeMillis())
        }
        sendDebugLog("sendPushToken", request)

        // The callbacks use the language and token captured above, so the debug reply repeats
        // exactly what was sent.
        val completionResult = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[sendPushToken] [onSuccess] result : $result")
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "sendPushToken")
                    val params = JsonObject().apply {
                        addProperty("platform_os_type", "1")
                        addProperty("language", language)
                        addProperty("token", pushToken)
                    }
                    add("params", params)
                    addProperty("response", result)
                }
                sendDebugLog("sendPushToken", response)
                // JSONObject(result) needs the reply to be JSON text. optInt gives 0 when status
                // is missing, so such a reply takes the error branch unless the success code is
                // itself 0.
                val status = JSONObject(result).optInt("status")
                if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                    // Success reports the enum's ordinal, not a server code, so callers compare
                    // the value against ResultCode.Success.ordinal.
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                } else {
                    // Any other status expects an error object: getJSONObject throws JSONException
                    // if it is absent, and a missing errorCode inside it reads as 0.
                    val errorJson = JSONObject(result).getJSONObject("error")
                    val errorCode = errorJson.optInt("errorCode")
                    LogManager.getInstance().pushLog("[onFailed] errorCode : $errorCode")
                    completion(errorCode)
                }
            }

            override fun onError(error: String) {
                // A transport failure reaches the caller as ErrorCodePush.Unknowned's code.
                // Completion runs before the log line and the debug reply.
                completion(WMSDKPush.ErrorCodePush.Unknowned.code)
                LogManager.getInstance().pushLog("[sendPushToken] [onFailed] errorCode : $error")
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "sendPushToken")
                    val params = JsonObject().apply {
                        addProperty("platform_os_type", "1")
                        addProperty("language", language)
                        addProperty("token", pushToken)
                    }
                    add("params", params)
                    addProperty("response", error)
                }
                sendDebugLog("sendPushToken", response)
            }
        }
        NetworkManager.Builder(requestInfo, completionResult).build().request()
    }


    /**
     * 푸시 설정 변경
     */
    fun setPushStatus(isOn: Boolean, isOnNight: Boolean, completion: (errorCode: Int) -> Unit) {
        val hostUrl = getHostUrl()

        val uri = ApiEndpoints.apiUriSetPushStatus.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId

        var accesstoken = getAccessToken()

        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return

        val deviceInfoHeader = deviceInfo.toParameters()

        // The token is URL-encoded in the Authorization header below. URLEncoder turns ":" into
        // %3A and a space into +, so a token "a:b c" becomes "a%3Ab+c" and cannot be mistaken for
        // the ":" and "::" separators. With an empty access token the header reads "Bearer
        // c1:::a%3Ab+c".
        val pushToken = PushManager.getInstance().pushInfo.pushToken

        // "Bearer " + CLIENT_ID+":"+ ACCESS_TOKEN +"::" + PUSH_TOKEN_encode
        val authorization = "Bearer ${clientId}:${accesstoken}::${URLEncoder.encode(pushToken, "utf-8")}"



        val headers = mapOf("Device-info" to deviceInfoHeader, "Authorization" to authorization, "Content-Type" to "application/json", "Accept-Charset" to "utf-8")

        // Each Boolean is sent as 1 or 0, and getPushStatus reads the flags back with the same
        // values.
        val onStatus = if (isOn) 1 else 0
        val onNightStatus = if (isOnNight) 1 else 0

        // Unlike sendPushToken's string values, status and night_status go in as numbers.
        val params = JSONObject().also {
            it.put("status", onStatus)
            it.put("night_status", onNightStatus)
        }

        val parser = JsonParser()
        val gson = Gson()
        val jsonObject: JsonObject = parser.parse(params.toString()).asJsonObject
        LogManager.getInstance().pushLog("jsonObject : ${jsonObject}")


        // The body uses the same string-literal encoding as sendPushToken.
        val requestInfo = RequestInfo(NetworkManager.HttpMethod.POST, "${hostUrl}${uri}", gson.toJson(jsonObject.toString()), headers)
        LogManager.getInstance().pushLog("[setPushStatus] requestInfo : $requestInfo")

        val request = JsonObject().apply {
            addProperty("type", "Platform")
            addProperty("method", "setPushStatus")
            addProperty("pushToken", pushToken)
            val params = JsonObject().apply {
                addProperty("status", onStatus)
                addProperty("night_status", onNightStatus)
            }
            add("params", params)
            addProperty("request", System.currentTimeMillis())
        }
        sendDebugLog("setPushStatus", request)

        val completionResult = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[setPushStatus] [onSuccess] result : $result")
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "setPushStatus")
                    addProperty("pushToken", pushToken)
                    val params = JsonObject().apply {
                        addProperty("status", onStatus)
                        addProperty("night_status", onNightStatus)
                    }
                    add("params", params)
                    addProperty("response", result)
                }
                sendDebugLog("setPushStatus", response)
                val status = JSONObject(result).optInt("status")
                if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                } else {
                    val errorJson = JSONObject(result).getJSONObject("error")
                    val errorCode = errorJson.optInt("errorCode")
                    LogManager.getInstance().pushLog("[setPushStatus] [onFailed] errorCode : $errorCode")
                    completion(errorCode)
                }
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("[setPushStatus] [onFailed] errorCode : $error")
                // Unlike sendPushToken, the code passed on is the hashCode of the error text, so
                // its value depends on the message.
                completion(error.hashCode())
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "setPushStatus")
                    addProperty("pushToken", pushToken)
                    val params = JsonObject().apply {
                        addProperty("status", onStatus)
                        addProperty("night_status", onNightStatus)
                    }
                    add("params", params)
                    addProperty("response", error)
                }
                sendDebugLog("setPushStatus", response)
            }
        }
        NetworkManager.Builder(requestInfo, completionResult).build().request()
    }

    /**
     * 푸시 설정 조회
     */
    fun getPushStatus(completion: (errorCode: Int, pushInfo:String) -> Unit) {
        val hostUrl = getHostUrl()
        val uri = ApiEndpoints.apiUriGetPushStatus.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId

        var accesstoken = getAccessToken()

        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return

        val deviceInfoHeader = deviceInfo.toParameters()

        val pushToken = PushManager.getInstance().pushInfo.pushToken

        // Encoded the same way as in setPushStatus, and it goes only into the Authorization header
        // because this request has no body.
        val pushTokenEncode = URLEncoder.encode(pushToken, "utf-8")

        LogManager.getInstance().pushLog("[getPushStatus] pushToken : $pushToken")
        LogManager.getInstance().pushLog("[getPushStatus] pushTokenEncode : $pushTokenEncode")

        // "Bearer "+ CLIENT_ID +":"+ ACCESS_TOKEN + "::" + PUSH_TOKEN_encode
        var authorization = "Bearer ${clientId}:${accesstoken}::${pushTokenEncode}"

        val headers = mapOf("Device-info" to deviceInfoHeader, "Authorization" to authorization, "Content-Type" to "application/json", "Accept-Charset" to "utf-8")

        // A GET with an empty body. The client id, access token and encoded push token all travel
        // in Authorization.
        val requestInfo = RequestInfo(NetworkManager.HttpMethod.GET, "${hostUrl}${uri}", "", headers)
        LogManager.getInstance().pushLog("[getPushStatus] requestInfo : $requestInfo")

        val request = JsonObject().apply {
            addProperty("type", "Platform")
            addProperty("method", "getPushStatus")
            addProperty("pushToken", pushToken)
            addProperty("request", System.currentTimeMillis())
        }
        sendDebugLog("getPushStatus", request)

        val completionResult = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[getPushStatus] [onSuccess] result : $result")
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "getPushStatus")
                    addProperty("pushToken", pushToken)
                    addProperty("response", result)
                }
                sendDebugLog("getPushStatus", response)
                val json = JSONObject(result)
                val status = json.optInt("status")
                if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                    // Expects a result object holding status and night_status. A missing field
                    // inside it reads as 0 and so turns that flag off.
                    val resultJson = json.optJSONObject("result")
                    val onStatus = resultJson.optInt("status")
                    val onNightStatus = resultJson.optInt("night_status")
                    // Sets the flags on the pushInfo that PushManager holds, then hands the caller
                    // that object's toString().
                    val pushInfo = PushManager.getInstance().pushInfo
                    // Only exactly 1 counts as on, so 0, 2 or a missing value all give false. The
                    // same rule applies to the night flag.
                    if (onStatus == 1) {
                        pushInfo.isOn = true
                    } else {
                        pushInfo.isOn = false
                    }
                    if (onNightStatus == 1) {
                        pushInfo.isOnNight = true
                    } else {
                        pushInfo.isOnNight = false
                    }
                    completion(WMSDKCore.ResultCode.Success.ordinal, pushInfo.toString())
                } else {
                    val errorJson = JSONObject(result).getJSONObject("error")
                    val errorCode = errorJson.optInt("errorCode")
                    LogManager.getInstance().pushLog("[getPushStatus] [onFailed] errorCode : $errorCode")

                    // A server failure passes the errorCode together with an empty string in place
                    // of pushInfo.
                    completion(errorCode, "")
                }
            }

            override fun onError(error: String) {
                LogManager.getInstance().pushLog("[getPushStatus] [onFailed] errorCode : $error")
                // As in setPushStatus, the error text's hashCode is the code, paired with an empty
                // string.
                completion(error.hashCode(), "")

                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "getPushStatus")
                    addProperty("pushToken", pushToken)
                    addProperty("response", error)
                }
                sendDebugLog("getPushStatus", response)
            }
        }

        NetworkManager.Builder(requestInfo, completionResult).build().request()
    }



    /**
     * Push 토픽 목록 조회
     */
    fun requestPushTopics(completion: (topics:List<String>) -> Unit) {
        val hostUrl = getHostUrl()
        val uri = ApiEndpoints.apiUriRequestPushToics.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return
        val deviceInfoHeader = deviceInfo.toParameters()

        // "Bearer "+ CLIENT_ID
        var authorization = "Bearer ${clientId}"

        // The header carries no access token or push token, only the client id, for example
        // "Bearer c1".
        val headers = mapOf("Device-info" to deviceInfoHeader, "Authorization" to authorization, "Content-Type" to "application/json", "Accept-Charset" to "utf-8")

        val requestInfo = RequestInfo(NetworkManager.HttpMethod.GET, "${hostUrl}${uri}", "", headers)
        LogManager.getInstance().pushLog("[requestPushTopics] requestInfo : $requestInfo")

        // This call sends nothing to sendDebugLog and reports no error code. A failed status, a
        // transport error and an empty topic list all reach completion as an empty list.
        val completionResult = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[requestPushTopics] [onSuccess] result : $result")
                val status = JSONObject(result).optInt("status")
                val topics = mutableListOf<String>()
                if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                    // A success reply must contain a result object, or getJSONObject throws.
                    val resultJson = JSONObject(result).getJSONObject("result")
                    val jsonarray = resultJson.optJSONArray("list")
                    // A missing list gives a null array and zero passes through the loop. Each
                    // element must be an object, and one without topic_name adds "" to the list.
                    for(i in 0 until (jsonarray?.length() ?: 0)) {
                        val topic = jsonarray.getJSONObject(i).optString("topic_name")
                        topics.add(topic)
                        LogManager.getInstance().pushLog("[requestPushTopics] topic: $topic")
                    }
                    completion(topics)
                    // The raw reply is logged only after completion has already run.
                    LogManager.getInstance().pushLog("[requestPushTopics] result: $result")
                } else {
                    completion(topics)
                }
            }

            override fun onError(error: String) {
                completion(listOf())
                LogManager.getInstance().pushLog("[requestPushTopics] [onFailed] errorCode : ${error}")
            }
        }

        NetworkManager.Builder(requestInfo, completionResult).build().request()
    }


    /**
     *  Push 토픽 구독 변경
     */
    fun updatePushTopics(completion: (errorCode: Int) -> Unit) {
        val hostUrl = getHostUrl()
        val uri = ApiEndpoints.apiUriUpdatePushTopcis.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val accesstoken = getAccessToken()
        val deviceInfo = CoreManager.getInstance().deviceInfo ?: return
        // Assigns PushManager's language onto the device info object from CoreManager before the
        // header is built. There is no fallback here, so an empty language goes into Device-info
        // as is, unlike sendPushToken, which falls back to the device language.
        deviceInfo.language = PushManager.getInstance().language
        val deviceInfoHeader = deviceInfo.toParameters()

        val pushToken = PushManager.getInstance().pushInfo.pushToken
        val pushTokenEncode = URLEncoder.encode(pushToken, "utf-8")
        LogManager.getInstance().pushLog("[setPushStatus] pushToken : $pushToken")
        LogManager.getInstance().pushLog("[setPushStatus] pushTokenEncode : $pushTokenEncode")


        // "Bearer "+ CLIENT_ID +":::"+ PUSH_TOKEN_encode
        var authorization = "Bearer ${clientId}:::${pushTokenEncode}"

        // The access-token slot is left empty, so the header is "Bearer " plus the client id,
        // ":::", and the encoded token, for example "Bearer c1:::a%3Ab".
        val headers = mapOf("Device-info" to deviceInfoHeader, "Authorization" to authorization, "Content-Type" to "application/json", "Accept-Charset" to "utf-8")

        // A POST with an empty body, so no topic names are carried in this request.
        val requestInfo = RequestInfo(NetworkManager.HttpMethod.POST, "${hostUrl}${uri}", "", headers)
        LogManager.getInstance().pushLog("[updatePushTopics] requestInfo : $requestInfo")

        val request = JsonObject().apply {
            addProperty("type", "Platform")
            addProperty("method", "updatePushTopics")
            addProperty("pushToken", pushToken)
            addProperty("request", System.currentTimeMillis())
        }
        sendDebugLog("updatePushTopics", request)

        val completionResult = object : CompletionResult<String> {
            override fun onSuccess(result: String) {
                LogManager.getInstance().pushLog("[updatePushTopics] [onSuccess] result : $result")
                // The debug reply carries the raw reply under result. Its response field is set to
                // 0 on success or to the server errorCode on failure.
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "updatePushTopics")
                    addProperty("pushToken", pushToken)
                    addProperty("result", result)
                }
                val status = JSONObject(result).optInt("status")
                if (status == WMSDKCore.ServerStatusCode.StatusSuccess.code) {
                    // In both branches completion runs before the debug reply is sent.
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                    response.addProperty("response", 0)
                    sendDebugLog("updatePushTopics", response)

                } else {
                    val errorJson = JSONObject(result).getJSONObject("error")
                    val errorCode = errorJson.optInt("errorCode")
                    LogManager.getInstance().pushLog("[updatePushTopics] [onFailed] errorCode : $errorCode")
                    completion(errorCode)

                    // A fresh object is built here that shadows the outer one, with the same
                    // fields plus the errorCode under response.
                    val response = JsonObject().apply {
                        addProperty("type", "Platform")
                        addProperty("method", "updatePushTopics")
                        addProperty("pushToken", pushToken)
                        addProperty("result", result)
                        addProperty("response", errorCode)
                    }
                    sendDebugLog("updatePushTopics", response)
                }
            }

            override fun onError(error: String) {
                // A transport error reaches completion as Unknowned, as in sendPushToken.
                completion(WMSDKPush.ErrorCodePush.Unknowned.code)
                LogManager.getInstance().pushLog("[updatePushTopics] [onFailed] errorCode : $error")
                val response = JsonObject().apply {
                    addProperty("type", "Platform")
                    addProperty("method", "updatePushTopics")
                    addProperty("pushToken", pushToken)
                    addProperty("response", error)
                }
                sendDebugLog("updatePushTopics", response)
            }
        }

        NetworkManager.Builder(requestInfo, completionResult).build().request()
    }


}
