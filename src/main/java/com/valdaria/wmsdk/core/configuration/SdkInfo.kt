/*
 * Mutable holder of one SDK configuration, shared by reference between the repository and its
 * readers. toString renders every field, clientSecret included, as a quoted JSON-style string,
 * booleans too, so debugMode false appears as "false".
 */
package com.valdaria.wmsdk.core.configuration

import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType

class SdkInfo(
    var clientId: String,
    var clientSecret: String,
    var buildType: BuildType,
    var debugMode: Boolean,
    var hostUrls: String
) {
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("{")
        stringBuilder.append(" \"clientId\": \"").append(clientId).append("\"")
        stringBuilder.append(",\"clientSecret\": \"").append(clientSecret).append("\"")
        stringBuilder.append(",\"buildType\": \"").append(buildType).append("\"")
        stringBuilder.append(",\"debugMode\": \"").append(debugMode).append("\"")
        stringBuilder.append(",\"hostUrls\": \"").append(hostUrls).append("\"")
        stringBuilder.append("}")
        return stringBuilder.toString()
    }
}
