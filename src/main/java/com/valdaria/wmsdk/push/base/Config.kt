/*
 * Forwards a push-module error, as JSON text, to the core debug log at DEBUG level, tagged with
 * the push SDK type. Nothing is sent unless checkPrepareSdk passes.
 */
package com.valdaria.wmsdk.push.base

import com.google.gson.JsonObject
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.DebugLogInfo
import com.valdaria.wmsdk.push.manager.PushManager

fun sendDebugLog(callerFuncName: String, errorJsonObject: JsonObject) {
    if (PushManager.getInstance().checkPrepareSdk()) {
        CoreManager.getInstance().sendDebugLog(DebugLogInfo(WMSDKCore.LogLevel.DEBUG, callerFuncName, WMSDKPush.LOG_SDK_TYPE, error = errorJsonObject.toString()))
    }
}
