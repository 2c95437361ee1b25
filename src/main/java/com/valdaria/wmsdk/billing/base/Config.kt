/*
 * Forwards a billing error to the core debug log only when the billing manager reports the SDK is
 * prepared; otherwise the call is dropped without notice.
 */
package com.valdaria.wmsdk.billing.base

import android.content.Context
import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.DebugLogInfo

fun sendDebugLog(callerFuncName: String, errorJsonObject: JsonObject) {
    if (BillingManager.getInstance().checkPrepareSdk()) {
        // The caller's name becomes the log type and the JSON object's text becomes the detail.
        CoreManager.getInstance().sendDebugLog(
            DebugLogInfo(logLevel = WMSDKCore.LogLevel.DEBUG, logType = callerFuncName, sdkType = WMSDKBilling.LOG_SDK_TYPE, detail = errorJsonObject.toString())
        )
    }
}

fun showToast(context: Context, message: String) {
}
