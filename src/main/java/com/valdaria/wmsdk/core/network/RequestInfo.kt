/*
 * Carries the method, URL, body, optional headers and request count for one HTTP request; toString
 * joins every field for request logging.
 */
package com.valdaria.wmsdk.core.network

class RequestInfo(
    var httpMethod:NetworkManager.HttpMethod
    , var baseUrl:String
    , var body:String
    , var headers:Map<String, String>?
    , var maxRequestCount:Int = DEFAULT_REQUEST_COUNT
)
{
    /**
     * Gives callers a four-argument form that fills in DEFAULT_REQUEST_COUNT, the same value as
     * the primary constructor's default.
     */
    constructor(
        httpMethod:NetworkManager.HttpMethod
        , baseUrl:String
        , body:String
        , headers:Map<String, String>?
    ) : this(httpMethod, baseUrl, body, headers, DEFAULT_REQUEST_COUNT)

    companion object {
        const val DEFAULT_REQUEST_COUNT = 1
    }

    override fun toString() : String {
        return "httpMethod : $httpMethod, baseUrl : $baseUrl, headers : $headers, body : $body, maxRequestCount : $maxRequestCount"
    }
}
