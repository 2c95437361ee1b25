/*
 * Consumes a purchase through the store's consume flow, then settles the result with the platform
 * server and reports integer codes to the caller. Each code the store emits reaches collect. On
 * success the caller gets that code and the server is notified. Otherwise, Galaxy Store reports
 * FailedConsume with a debug log, and other stores let consumeFromServer's answer decide the code.
 * When the flow ends, onCompletion runs the same store-type branch again and hands the server path
 * to ConsumeItemResultCallback.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion

/**
 * consume 구매
 *
 * [BillingStoreBase] 의 소모 처리 후, 클라이언트 처리 + Platform 서버에 consume 요청을 처리
 * Galaxy Store: 클라이언트 처리
 * 갤럭시 제외: 클라이언트 + Platform 처리
 *
 * @param billingStore [BillingStoreBase]
 * @param receipt 영수증 정보
 * @param completion consume 처리 결과 처리 콜백
 * @param billingPlatform [BillingPlatformBase]
 * @param userId userId
 * @param paymentKey 결제키
 */
internal suspend fun consumeItemFlow(
    billingStore: BillingStoreBase,
    receipt: String,
    completion: (code: Int) -> Unit,
    billingPlatform: BillingPlatformBase,
    userId: String,
    paymentKey: String,
    params: JsonObject,
) {
    billingStore.consumeAsync(receipt)
        // flow 종료 시 항상 호출됨 (정상 종료 포함)
        .onCompletion {
            // `it` is the throwable that ended the flow, or null after a normal end, so the log
            // line shows which case occurred.
            LogManager.instance.pushLog(NativeBridge.getString(589) + it)
            if (CoreManager.instance.storeType == WMSDKCore.StoreType.GalaxyStore) {
                completion.invoke(ErrorCodeBilling.FailedConsume.code)
                val json = JsonObject()
                json.add("params", params)
                json.addProperty("response", ErrorCodeBilling.FailedConsume.code)
                sendDebugLog("consumeItem", json)
            } else {
                // On this path the code that completion receives is chosen by
                // ConsumeItemResultCallback from the server's answer, not by the store flow.
                billingPlatform.consumeFromServer(
                    userId,
                    paymentKey,
                    ConsumeItemResultCallback(completion, params)
                )
            }
        }
        .collect { code ->
            LogManager.instance.pushLog(NativeBridge.getString(592) + code)
            // ResultCode is compared by ordinal, so the store must emit codes as enum positions of
            // WMSDKCore.ResultCode. Any other value is treated as a failure.
            if (code == WMSDKCore.ResultCode.Success.ordinal) {
                completion.invoke(code)

                // The server's reply is ignored because completion has already received the
                // success code before this call.
                billingPlatform.notifyConsumeSuccessToServer(userId, paymentKey) { _, _ ->

                }
            } else {
                if (CoreManager.instance.storeType == WMSDKCore.StoreType.GalaxyStore) {
                    completion.invoke(ErrorCodeBilling.FailedConsume.code)
                    val json = JsonObject()
                    json.add("params", params)
                    json.addProperty("response", ErrorCodeBilling.FailedConsume.code)
                    sendDebugLog("consumeItem", json)
                } else {
                    // This inline callback applies the same mapping as ConsumeItemResultCallback.
                    // The only difference is that its log property key is taken from
                    // NativeBridge.getString(1466).
                    billingPlatform.consumeFromServer(
                        userId,
                        paymentKey
                    ) { consumeCode: Int, consumePaymentKey: String? ->
                        val propertyKey = NativeBridge.getString(1466)
                        // A non-success code is checked first, so a failed server call whose
                        // payment key is also empty reports FailedConsume, not InvalidPaymentKey.
                        if (consumeCode != WMSDKCore.ResultCode.Success.ordinal) {
                            completion.invoke(ErrorCodeBilling.FailedConsume.code)

                            val json = JsonObject()
                            json.add("params", params)
                            json.addProperty(propertyKey, ErrorCodeBilling.FailedConsume.code)
                            sendDebugLog("consumeItem", json)

                            return@consumeFromServer
                        }

                        // A successful server code still fails if no payment key comes back. Both
                        // null and "" map to InvalidPaymentKey.
                        if (consumePaymentKey.isNullOrEmpty()) {
                            completion.invoke(ErrorCodeBilling.InvalidPaymentKey.code)

                            val json = JsonObject()
                            json.add("params", params)
                            json.addProperty(propertyKey, ErrorCodeBilling.InvalidPaymentKey.code)
                            sendDebugLog("consumeItem", json)

                            return@consumeFromServer
                        }

                        // The caller sees Success.ordinal only when the server succeeded and
                        // returned a non-empty payment key.
                        completion.invoke(WMSDKCore.ResultCode.Success.ordinal)
                    }
                }
            }
        }
}
