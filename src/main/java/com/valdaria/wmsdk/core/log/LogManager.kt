/*
 * Collects SDK log lines through the LogRepository held in `repository`, building a new LogUsecase
 * for each push, clear or read. sendLog goes to a DebugLogRepository instead. Each send*Log method
 * first writes a local line through the shared instance and then forwards a DebugLogInfo to
 * CoreManager. The shared instance is created lazily on first access.
 */
package com.valdaria.wmsdk.core.log

import com.google.gson.JsonObject
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.network.RequestInfo
import gualrdi.NativeBridge

internal class LogManager {

    /**
     * Setting this to null turns pushLog and clearLogs into no-ops and makes getLogs return the
     * NativeBridge fallback string.
     */
    var repository: LogRepository? = LogRepository()

    companion object {
        @JvmStatic
        val instance:LogManager by lazy {
            LogManager()
        }

        // The @JvmStatic `instance` property already produces a static getInstance() for Java, so
        // this function is renamed to avoid a clashing signature.
        @JvmName("getInstanceKt")
        fun getInstance(): LogManager = instance
    }

    fun pushLog(log:String){
        this.repository?.let{
            LogUsecase(it).pushLog(log)
        }
    }

    fun sendLog(logInfo: DebugLogInfo) {
        // LogUsecase forwards only when its repository is a LogRepository, so this entry is
        // delivered only if DebugLogRepository is one; otherwise it is dropped.
        LogUsecase(DebugLogRepository()).pushLog(logInfo.toJson())
    }

    fun clearLogs(){
        this.repository?.let{
            LogUsecase(it).clearLogs()
        }
    }

    fun getLogs():String{
        this.repository?.let{
            return LogUsecase(it).getLogs()
        }
        return NativeBridge.getString(962)
    }

    /**
     * Each send*Log writes a local line and then sends a DEBUG entry tagged "CORE" to CoreManager.
     * Requests and successes go in detail, errors in error.
     */
    fun sendRequestLog(logType:String, requestInfo:RequestInfo){
        // Writes through the shared instance rather than this object, so lines reach the
        // singleton's repository even when called on another LogManager.
        instance.pushLog("$logType: request: $requestInfo")

        com.valdaria.wmsdk.core.base.CoreManager.instance.sendDebugLog(
            DebugLogInfo(
                logLevel = WMSDKCore.LogLevel.DEBUG,
                logType = logType,
                sdkType = "CORE",
                detail = JsonObject().apply {
                    // Uses RequestInfo.toString, so the method, URL, headers, body and request
                    // count all go into the detail field.
                    addProperty("request", requestInfo.toString())
                }.toString()
            )
        )
    }

    fun sendSuccessLog(logType: String, detail: JsonObject){
        instance.pushLog("$logType: success: $detail")

        com.valdaria.wmsdk.core.base.CoreManager.instance.sendDebugLog(
            DebugLogInfo(
                logLevel = WMSDKCore.LogLevel.DEBUG,
                logType = logType,
                sdkType = "CORE",
                detail = detail.toString()
            )
        )
    }

    fun sendErrorLog(logType: String, errorMessage: String){
        instance.pushLog("$logType: error: $errorMessage")

        com.valdaria.wmsdk.core.base.CoreManager.instance.sendDebugLog(
            DebugLogInfo(
                logLevel = WMSDKCore.LogLevel.DEBUG,
                logType = logType,
                sdkType = "CORE",
                error = errorMessage
            )
        )
    }
}
