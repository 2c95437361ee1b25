/*
 * Handles one purchase's platform result during a restore. Instances for several purchases share
 * the count IntRef and receiptList. Codes -450, -449 and -448 make the store consume the purchase
 * token and then either notify the server of success or, outside Galaxy Store, call
 * consumeFromServer with debug logging only. Other codes add a non-null payment key to
 * receiptList. Every call then advances the shared counter, and the call that brings it to size
 * reports null if receiptList is empty, or the list otherwise.
 */
package com.valdaria.wmsdk.billing.manager

import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling.ErrorCodeBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.PurchaseInfo
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlin.jvm.internal.Ref

/**
 * consume 구매
 *
 *
 * @param billingStore [BillingStoreBase]
 * @param purchase target purchase info
 * @param count 현재 구매정보 등록 카운트
 * @param size 등록한 구매정보 처리 갯수
 * @param receiptList 구매정보 등록 처리를 위한 영수증 정보 리스트
 * @param completion consume 처리 결과 처리 콜백
 * @param billingPlatform [BillingPlatformBase]
 * @param userId userId
 * @param params [JsonObject]
 */
internal class RestoreItemsResultHandler(
    private val billingStore: BillingStoreBase,
    private val purchase: PurchaseInfo,
    private val count: Ref.IntRef,
    private val size: Int?,
    private val receiptList: MutableList<String>,
    private val completion: (List<String>?) -> Unit,
    private val billingPlatform: BillingPlatformBase,
    private val userId: String,
    private val params: JsonObject,
): (Int, String?) -> Unit {
    override fun invoke(code: Int, paymentKey: String?) {
        LogManager.instance.pushLog("${NativeBridge.getString(1512)}$code, paymentKey : $paymentKey")

        // Only these three codes trigger a store consume. Their payment key is never added to
        // receiptList, so such purchases are left out of the restored list.
        when (code) {
            -450, -449, -448 -> {
                // 스토어 consume 후, 결과를 Platform 서버에 전달
                billingStore.consume(purchase.purchaseToken) { code_by_store ->
                    if (paymentKey != null) {
                        // After a successful store consume the server is only notified, and its
                        // reply is discarded.
                        if (code_by_store == WMSDKCore.ResultCode.Success.ordinal) {
                            // 소모처리 완료 알림
                            billingPlatform.notifyConsumeSuccessToServer(userId, paymentKey) { _, _ ->

                            }
                        } else {
                            // On Galaxy Store nothing more is done after a failed store consume.
                            if (CoreManager.instance.storeType != WMSDKCore.StoreType.GalaxyStore) {
                                billingPlatform.consumeFromServer(userId, paymentKey)
                                { codeByPlatform, paymentKeyByPlatform ->
                                    val propertyKey = NativeBridge.getString(1406)
                                    // Server failures here are only logged. Completion is not
                                    // invoked, because the restore result is settled by the
                                    // counter below.
                                    if (codeByPlatform != WMSDKCore.ResultCode.Success.ordinal) {
                                        val json = JsonObject()
                                        json.add("params", params)
                                        json.addProperty(
                                            propertyKey,
                                            ErrorCodeBilling.FailedConsume.code
                                        )
                                        sendDebugLog("getRestoreItems", json)
                                        return@consumeFromServer
                                    }

                                    // A success code with a null or empty key is logged as
                                    // InvalidPaymentKey.
                                    if (paymentKeyByPlatform.isNullOrEmpty()) {
                                        val json = JsonObject()
                                        json.add("params", params)
                                        json.addProperty(
                                            propertyKey,
                                            ErrorCodeBilling.InvalidPaymentKey.code
                                        )
                                        sendDebugLog("getRestoreItems", json)
                                        return@consumeFromServer
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else -> if (paymentKey != null) {
                // A null paymentKey adds nothing, but the call still counts toward size.
                receiptList.add(paymentKey)
                LogManager.instance.pushLog("[getRestoreItems] paymentKey : $paymentKey")
            }
        }

        LogManager.instance.pushLog("[getRestoreItems] count : ${count.element}, size : $size")

        // The counter advances on every call, whatever the code. If count starts at 0 and size is
        // 3, the third call lifts it to 3 and reports the result.
        ++count.element

        // size must be non-null here, since !! throws NullPointerException on null after this
        // purchase has already been handled. Using >= rather than == means any call made after
        // size is reached also reports again.
        if (count.element >= size!!) {
            LogManager.instance.pushLog("[getRestoreItems] receiptList : $receiptList")
            if (receiptList.isEmpty()) {
                // 미지급 미완료 구매정보가 없음
                completion.invoke(null)

                // The empty list is reported as null, and the debug log records an empty response.
                val json = JsonObject()
                json.add("params", params)
                json.addProperty("response", "")
                sendDebugLog("getRestoreItems", json)
            } else {
                // 미지급 미완료 구매정보 결과 콜백
                completion.invoke(receiptList)
            }
        }
    }
}
