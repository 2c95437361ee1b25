/*
 * Turns a (result code, receipt) pair from a consume request into one code for the caller. It can
 * be passed wherever a (Int, String?) -> Unit callback is expected. A non-success code maps to
 * FailedConsume, and an empty or null receipt maps to InvalidPaymentKey. Only these two failures
 * send a debug log, under a response key read from NativeBridge.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.core.base.WMSDKCore
import gualrdi.NativeBridge

internal class ConsumeResultCallback (private val completion: (Int) -> Unit, private val params: JsonObject) : (Int, String?) -> Unit {
    override fun invoke(resultCode: Int, receipt: String?) {
        val successCode = WMSDKCore.ResultCode.Success.ordinal
        val responseKey = NativeBridge.getString(1645)
        val callbackParams = JsonObject().apply {
            add("params", params)
        }
        // Success is compared with the ordinal of ResultCode.Success. Any other value, even zero
        // receipts or a receipt that is present, ends as FailedConsume.
        if (resultCode != successCode) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
            callbackParams.addProperty(responseKey, WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
            sendDebugLog("consumeItem", callbackParams)
            return
        }

        // 영수증이 비어있다면
        if (receipt.isNullOrEmpty()) {
            // 유효하지 않은 payment key
            completion.invoke(WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code)
            callbackParams.addProperty(responseKey, WMSDKBilling.ErrorCodeBilling.InvalidPaymentKey.code)
            sendDebugLog("consumeItem", callbackParams)
            return
        }

        // 소비성공
        completion.invoke(WMSDKCore.ResultCode.Success.ordinal)
    }
}
