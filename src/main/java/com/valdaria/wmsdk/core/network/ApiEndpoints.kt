/*
 * Holds one host base URL per build environment and the path of the domains API, which
 * NetworkRepository joins into the request URL.
 */
package com.valdaria.wmsdk.core.network

internal class ApiEndpoints {

    enum class HostUrls(val uri: String) {
        urlHostAlpha("https://alpha-branch.platform.example"),
        urlHostDev("https://dev-branch.platform.example"),
        urlHostStaging("https://stg-branch.platform.example"),
        urlHostProduction("https://branch.platform.example")
    }

    enum class ApiUris(val uri: String) {
        apiUriDomains("/sdk/branch/domains")
    }
}
