/*
 * Gson-serializable debug log record whose annotated fields use snake_case JSON keys; the Gson
 * instance and JSON cache are marked transient, so Gson leaves them out of the output.
 */
package com.valdaria.wmsdk.core.log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.valdaria.wmsdk.core.base.WMSDKCore.LogLevel

data class DebugLogInfo(
    @SerializedName("level")
    var logLevel: LogLevel = LogLevel.NONE,
    @SerializedName("type")
    var logType: String = "",
    @SerializedName("sdk_type")
    var sdkType: String = "",
    @SerializedName("user_id")
    var userId: String = "",
    var input: String = "",
    var message: String = "",
    var detail: String = "",
    var error: String = "",
) {

    @Transient
    private val gson: Gson = Gson()

    @Transient
    private var cachedJson: String = ""

    fun clear() {
        logLevel = LogLevel.NONE
        logType = ""
        sdkType = ""
        userId = ""
        input = ""
        message = ""
        detail = ""
        error = ""
    }

    /**
     * Serializes on the first call and afterwards returns the cached text for as long as the cache
     * is non-empty; an empty cache means nothing has been built yet.
     */
    fun toJson(): String {
        return try {
            if (cachedJson.isEmpty()) {
                cachedJson = gson.toJson(this)
            }
            cachedJson
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Valid only with a level other than NONE plus a non-empty type and SDK type; all other fields
     * may be empty.
     */
    fun isValid(): Boolean {
        return logLevel != LogLevel.NONE && logType.isNotEmpty() && sdkType.isNotEmpty()
    }
}
