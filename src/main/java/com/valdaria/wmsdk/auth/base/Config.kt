package com.valdaria.wmsdk.auth.base

import com.google.gson.JsonObject
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.DebugLogInfo

/**
 * Always logs at DEBUG level. The JSON object is turned into its string form for the message.
 */
internal fun sendDebugLog(callerFuncName: String, errorJsonObject: JsonObject) {
	CoreManager.getInstance()
		.sendDebugLog(
			DebugLogInfo(
				WMSDKCore.LogLevel.DEBUG,
				callerFuncName,
				WMSDKAuth.LOG_SDK_TYPE,
				error = errorJsonObject.toString()
			)
		)
}

/**
 * Logs at ERROR level under the Totp platform name. The URL goes in error and the error text in
 * input.
 */
internal fun sendDebugLogForTotp(url: String, errorObject: String) {

	CoreManager.getInstance().sendDebugLog(
		DebugLogInfo(
			WMSDKCore.LogLevel.ERROR,
			WMSDKAuth.PlatformType.Totp.name,
			WMSDKAuth.LOG_SDK_TYPE,
			error = url,
			input = errorObject
		)
	)
}
