/*
 * Turns the platform's (code, paymentKey) consume answer into the caller's single-code completion
 * and sends a debug log for each failure case. A non-success code gives FailedConsume, a null or
 * empty key gives InvalidPaymentKey, and anything else gives Success.ordinal.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.core.base.WMSDKCore
import gualrdi.NativeBridge

internal class ConsumeItemResultCallback(
    private val completion: (code: Int) -> Unit,
    private val params: JsonObject,
): (Int, String?) -> Unit {
    override fun invoke(code: Int, paymentKey: String?) {
        val propertyKey = NativeBridge.getString(1749)
        // The code is checked before the key, so a failed call always reports FailedConsume,
        // whatever key it carries.
        if (code != WMSDKCore.ResultCode.Success.ordinal) {
            completion.invoke(ErrorCodeBilling.FailedConsume.code)
            val json = JsonObject()
            json.add("params", params)
            json.addProperty(propertyKey, ErrorCodeBilling.FailedConsume.code)
            sendDebugLog("consumeItem", json)
            return
        }

        // An empty string counts as missing, the same as null.
        if (paymentKey.isNullOrEmpty()) {
            completion.invoke(ErrorCodeBilling.InvalidPaymentKey.code)
            val json = JsonObject()
            json.add("params", params)
            json.addProperty(propertyKey, ErrorCodeBilling.InvalidPaymentKey.code)
            sendDebugLog("consumeItem", json)
            return
        }

        completion.invoke(WMSDKCore.ResultCode.Success.ordinal)
    }
}
