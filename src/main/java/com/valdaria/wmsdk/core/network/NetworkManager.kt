/*
 * Sends one HTTPS request with JSON Accept and Content-Type headers and reports the outcome in one
 * of two ways. An instance made by Builder holds a new RequestInfo built from the builder's fields
 * plus a CompletionResult, and its no-argument request() reports a body string or an error message
 * through that callback. The request(RequestInfo, completion) overload needs no builder state: it
 * runs performRequest once, or through retryRequest when maxRequestCount exceeds one, and delivers
 * a NetworkRequestResult. Both paths trim one trailing slash, check the URL against the web URL
 * pattern, re-serialize a non-empty body through JSONTokener and write a body only for POST.
 */
package com.valdaria.wmsdk.core.network

import android.util.Patterns
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.V
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONTokener

class NetworkManager() {

    companion object {
        /**
         * Used for both the connect and read timeouts, in milliseconds as HttpURLConnection
         * expects.
         */
        private const val TIME_OUT = 10000
    }

    enum class HttpMethod {
        POST, GET, PUT, PATCH
    }

    /**
     * Error keeps httpStatus 0 and an empty body when an exception ended the request before a
     * response was read.
     */
    sealed class NetworkRequestResult {
        data class Success(
            val body: String = "",
            val httpStatus: Int = 0
        ) : NetworkRequestResult()

        data class Error(
            val errorCode: WMSDKCore.ErrorCode = WMSDKCore.ErrorCode.Unknown,
            val httpStatus: Int = 0,
            val message: String = "",
            val body: String = "",
        ) : NetworkRequestResult()
    }

    /**
     * Set only by the Builder constructor; an instance from the no-argument constructor also has
     * no requestInfo, so its request() fails on first access.
     */
    private var completion: CompletionResult<String>? = null

    private lateinit var requestInfo: RequestInfo

    /**
     * A new RequestInfo is built, so later reassignment of the builder's requestInfo fields does
     * not change this manager.
     */
    private constructor(builder: Builder) : this() {
        this.requestInfo = RequestInfo(
            httpMethod = builder.requestInfo.httpMethod,
            baseUrl = builder.requestInfo.baseUrl,
            body = builder.requestInfo.body,
            headers = builder.requestInfo.headers,
            maxRequestCount = builder.requestInfo.maxRequestCount
        )

        completion = builder.completion
    }

    fun request() {
        // The callback runs on this new thread, not on the caller's thread.
        thread {
            val logPrefix: String = V.a(74)
            if (requestInfo.baseUrl.endsWith("/")) {
                requestInfo.baseUrl = requestInfo.baseUrl.substring(0, requestInfo.baseUrl.length - 1)
            }
            if (!isValidUrl(requestInfo.baseUrl)) {
                completion?.onError("Invalid Url.")
                return@thread
            }
            // A URL without a scheme, or with one other than https, passes the pattern but cannot
            // be opened here.
            val httpUrlConnection = runCatching { URL(requestInfo.baseUrl).openConnection() as HttpsURLConnection }.getOrElse {
                completion?.onError("Invalid Url.")
                return@thread
            }
            LogManager.getInstance().pushLog("[request] $requestInfo")
            try {
                httpUrlConnection.doInput = true
                httpUrlConnection.useCaches = false
                httpUrlConnection.defaultUseCaches = false
                httpUrlConnection.requestMethod = requestInfo.httpMethod.name
                // Only POST opens the output stream; PUT and PATCH set the method name but never
                // send the body.
                httpUrlConnection.doOutput = requestInfo.httpMethod == HttpMethod.POST
                httpUrlConnection.connectTimeout = TIME_OUT
                httpUrlConnection.readTimeout = TIME_OUT
                // Caller headers are added first, and the two setRequestProperty calls below
                // replace any Accept or Content-Type they carried.
                requestInfo.headers?.takeIf{it.isNotEmpty()}?.forEach { (key, value) ->
                    try {
                        httpUrlConnection.addRequestProperty(key, value)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                httpUrlConnection.setRequestProperty("Accept", "application/json")
                httpUrlConnection.setRequestProperty("Content-Type", "application/json;  charset=utf-8")
                // Re-serializes the body through the JSON parser
                if (requestInfo.body.isNotEmpty()) {
                    try {
                        // Whitespace is dropped, e.g. "{ \"a\" : 1 }" becomes "{\"a\":1}"; if
                        // parsing fails the original body is sent unchanged.
                        requestInfo.body = JSONTokener(requestInfo.body).nextValue().toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                if (requestInfo.httpMethod == HttpMethod.POST) {
                    try {
                        httpUrlConnection.outputStream.use { outputStream ->
                            outputStream.write(requestInfo.body.toByteArray(Charsets.UTF_8))
                            outputStream.close()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        // No response is read for a body that was not sent.
                        completion?.onError("[request] SocketTimeOut")
                        return@thread
                    }
                    LogManager.getInstance().pushLog("[request] requestInfo.body : ${requestInfo.body}")
                }

                // Reading responseCode here is what sends a non-POST request and waits for the
                // status line.
                if (isSuccessHttpResponseCode(httpUrlConnection)) {
                    val reader = BufferedReader(InputStreamReader(httpUrlConnection.inputStream))
                    val sb = StringBuilder()
                    // forEachLine drops line breaks, so a response "a\nb" reaches onSuccess as
                    // "ab".
                    reader.forEachLine { sb.append(it) }
                    httpUrlConnection.disconnect()
                    // Without a completion the response is still read but neither logged nor
                    // delivered.
                    completion?.let {
                        LogManager.getInstance().pushLog("[request] response : ${sb}")
                        it.onSuccess(sb.toString())
                    }
                    return@thread
                }
                // Only the exact reason phrase "Unauthorized" is mapped; a 404, or a 401 with
                // another phrase, becomes ServerError.
                val message =
                    if (httpUrlConnection.responseMessage == "Unauthorized") {
                        "[request] Unauthorized"
                    } else {
                        "[request] ServerError"
                    }
                LogManager.getInstance().pushLog("$logPrefix$message")
                completion?.onError(message)
                httpUrlConnection.disconnect()
            } catch (e: IOException) {
                LogManager.getInstance().pushLog("$logPrefix$e")
                completion?.onError("[request] SocketTimeOut")
            } finally {
                // Runs on every exit from the try block, including the return@thread paths above.
                httpUrlConnection.disconnect()
            }
        }
    }

    fun request(
        requestInfo: RequestInfo,
        completion: (NetworkRequestResult) -> Unit,
    ) {
        // A new scope is made per call, so nothing here cancels the request once launched;
        // completion runs on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            completion.invoke(
                if (requestInfo.maxRequestCount <= 1) {
                    performRequest(requestInfo)
                } else {
                    retryRequest(requestInfo)
                }
            )
        }
    }

    // Repeats the request until it succeeds or maxRequestCount is exceeded, then returns the last error
    private suspend fun retryRequest(
        requestInfo: RequestInfo,
        requestCount: Int = 1,
        resultError: NetworkRequestResult.Error? = null
    ): NetworkRequestResult = if (requestCount > requestInfo.maxRequestCount) {
        // With maxRequestCount 3, attempts run at counts 1, 2 and 3, and the call with count 4
        // returns the third attempt's error; the fallback applies only if no attempt ran.
        resultError ?: NetworkRequestResult.Error(
            errorCode = WMSDKCore.ErrorCode.Unknown,
            message = "Request failed after retrying."
        )
    } else {
        printLog("request count: $requestCount")
        // Attempts follow each other with no delay, and each retry adds one level of recursion.
        when (val result = performRequest(requestInfo)) {
            is NetworkRequestResult.Success -> result
            is NetworkRequestResult.Error -> retryRequest(requestInfo, requestCount + 1, result)
        }
    }


    private suspend fun performRequest(requestInfo: RequestInfo): NetworkRequestResult = withContext(Dispatchers.IO) {
        printLog("--HTTP REQUEST START--")
        var httpUrlConnection: HttpsURLConnection? = null
        try {
            // removeSuffix strips a single slash, as in the thread-based request().
            requestInfo.baseUrl = requestInfo.baseUrl.removeSuffix("/")
            if (!isValidUrl(requestInfo.baseUrl)) {
                // Caught below and turned into a NetworkError result, so no exception reaches the
                // caller.
                throw MalformedURLException("Invalid URL: ${requestInfo.baseUrl}")
            }
            // A URL with the http scheme yields a connection that is not HttpsURLConnection, so
            // the cast throws and the generic catch returns an Error.
            httpUrlConnection = (URL(requestInfo.baseUrl).openConnection() as HttpsURLConnection).apply {
                doInput = true
                useCaches = false
                defaultUseCaches = false
                requestMethod = requestInfo.httpMethod.name
                doOutput = requestInfo.httpMethod == HttpMethod.POST
                connectTimeout = TIME_OUT
                readTimeout = TIME_OUT
                requestInfo.headers?.takeIf { it.isNotEmpty() }?.forEach { (key, value) ->
                    addRequestProperty(key, value)
                }
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json;  charset=utf-8")
            }
            if (requestInfo.body.isNotEmpty()) {
                // Unlike the thread-based path, a body that fails to parse ends the request here
                // with an Error result before anything is sent.
                requestInfo.body = JSONTokener(requestInfo.body).nextValue().toString()
            }
            if (requestInfo.httpMethod == HttpMethod.POST) {
                httpUrlConnection.outputStream.use { outputStream ->
                    outputStream.write(requestInfo.body.toByteArray(Charsets.UTF_8))
                    outputStream.close()
                }
            }
            // The status is read first; the later isSuccessHttpResponseCode calls reuse the code
            // the connection has already received.
            val httpStatusCode = httpUrlConnection.responseCode
            printLog("httpStatusCode: $httpStatusCode")
            // The body is read for failures too, so Error.body carries the server's error payload.
            val responseBody = readResponse(httpUrlConnection)

            if (isSuccessHttpResponseCode(httpUrlConnection)) {
                NetworkRequestResult.Success(
                    body = responseBody,
                    httpStatus = httpStatusCode
                )
            } else {
                NetworkRequestResult.Error(
                    errorCode = WMSDKCore.ErrorCode.NetworkError,
                    httpStatus = httpStatusCode,
                    body = responseBody,
                    message = httpUrlConnection.responseMessage ?: "Undefined Message"
                )
            }
        } catch (e: SocketTimeoutException) {
            // Each catch builds the same NetworkError result and differs only in the exception
            // text.
            NetworkRequestResult.Error(
                errorCode = WMSDKCore.ErrorCode.NetworkError,
                message = e.toString()
            )
        } catch (e: MalformedURLException) {
            NetworkRequestResult.Error(
                errorCode = WMSDKCore.ErrorCode.NetworkError,
                message = e.toString()
            )
        } catch (e: JSONException) {
            NetworkRequestResult.Error(
                errorCode = WMSDKCore.ErrorCode.NetworkError,
                message = e.toString()
            )
        } catch (e: Exception) {
            NetworkRequestResult.Error(
                errorCode = WMSDKCore.ErrorCode.NetworkError,
                message = e.toString()
            )
        } finally {
            printLog(message = V.a(1480))
            // Null when the failure happened before a connection was opened.
            httpUrlConnection?.disconnect()
        }
    }

    /**
     * Success statuses read inputStream; others read errorStream, which can be null, and then the
     * function returns "" at once.
     */
    private fun readResponse(httpUrlConn: HttpsURLConnection): String = if (isSuccessHttpResponseCode(httpUrlConn)) {
        BufferedReader(
            InputStreamReader(
                httpUrlConn.inputStream
            )
        )
    } else {
        httpUrlConn.errorStream?.run {
            BufferedReader(InputStreamReader(this))
        } ?: return ""
    }.let { reader ->
        StringBuilder().apply {
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                append(line)
            }
            reader.close()
        }.toString()
    }

    private fun isValidUrl(url: String): Boolean = Patterns.WEB_URL.matcher(url).matches()

    /**
     * Only 200 and 201 count as success, so 204 or any other 2xx status is handled as an error.
     */
    private fun isSuccessHttpResponseCode(httpUrlConnection: HttpsURLConnection) = httpUrlConnection.responseCode.let {
        it == HttpURLConnection.HTTP_OK || it == HttpURLConnection.HTTP_CREATED
    }

    private fun printLog(message: String) {
        LogManager.getInstance().pushLog(V.a(1717) + message)
    }

    /**
     * The setters reassign fields of the passed RequestInfo itself, so the caller's object changes
     * too.
     */
    class Builder(val requestInfo: RequestInfo, val completion: CompletionResult<String>) {
        fun setHeaders(headers: Map<String, String>): Builder {
            requestInfo.headers = headers
            return this
        }

        fun setHttpMethod(httpMethod: HttpMethod): Builder {
            requestInfo.httpMethod = httpMethod
            return this
        }

        fun setBody(body: String): Builder {
            requestInfo.body = body
            return this
        }

        fun setMaxRequestCount(maxRequestCount: Int): Builder {
            requestInfo.maxRequestCount = maxRequestCount
            return this
        }

        /**
         * Each call makes a new manager that gets its own RequestInfo built from the current field
         * values.
         */
        fun build(): NetworkManager {
            return NetworkManager(this)
        }
    }
}
