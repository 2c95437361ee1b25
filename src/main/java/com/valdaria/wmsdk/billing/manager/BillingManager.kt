/*
 * Routes in-app billing calls from the game to a store client and a billing server client. The
 * BillingManager singleton keeps the activity, an init flag and a shared BillingInfo. initSdk must
 * succeed first, because every public call checks that flag and then re-checks the core client id
 * and build type before it does any work. Each call then builds a new store object (chosen by the
 * core store type) and a new platform object (chosen by apiVersion), and hands the completion to a
 * callback class that reports the result and writes a debug log.
 */
package com.valdaria.wmsdk.billing.manager

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject
import com.valdaria.wmsdk.billing.base.WMSDKBilling
import com.valdaria.wmsdk.billing.base.sendDebugLog
import com.valdaria.wmsdk.billing.entity.BillingInfo
import com.valdaria.wmsdk.billing.entity.BillingPlatform
import com.valdaria.wmsdk.billing.entity.BillingPlatformBase
import com.valdaria.wmsdk.billing.entity.BillingPlatformV1
import com.valdaria.wmsdk.billing.entity.BillingStoreBase
import com.valdaria.wmsdk.billing.entity.BillingStoreGalaxyStore
import com.valdaria.wmsdk.billing.entity.BillingStoreGoogle
import com.valdaria.wmsdk.billing.entity.BillingStoreOnestore
import com.valdaria.wmsdk.billing.entity.GameInfo
import com.valdaria.wmsdk.billing.entity.ProductInfo
import com.valdaria.wmsdk.billing.entity.RefundInfo
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Only the instance in the companion is used as shared state, so isSdkInit, activity and
 * billingInfo are kept across calls for the whole process.
 */
class BillingManager {
    /**
     * This is set only by initSdk and is the first gate in every public call. It is also what
     * keeps the lateinit activity from being read before it is assigned.
     */
    private var isSdkInit = false
    lateinit var activity: Activity
    val billingInfo = BillingInfo()
    @JvmName("getActivityKt") fun getActivity(): Activity = activity
    @JvmName("getBillingInfoKt") fun getBillingInfo(): BillingInfo = billingInfo

    companion object {

        @JvmStatic
        val instance: BillingManager by lazy {
            BillingManager()
        }
        @JvmName("getInstanceKt") fun getInstance(): BillingManager = instance

        /**
         * This is read once from NativeBridge when the companion is first loaded. Only the exact
         * text "v1" switches to BillingPlatformV1 and to the store-specific endpoint reset; any
         * other value uses BillingPlatform.
         */
        val apiVersion: String = NativeBridge.getString(805)

    }

    /**
     * SDK 버전을 반환한다.
     */
    fun getVersion(): String {
        return "0.9.0(102)"
    }

    /**
     * SDK 사용 준비 여부를 확인한다.
     */
    fun checkPrepareSdk(): Boolean {
        // This reads the core SDK info fresh on each call, so a change there after initSdk also
        // makes later billing calls fail with NotPrepared.
        val sdkInfo = CoreManager.getInstance().sdkInfo
        val buildType = sdkInfo.buildType
        val clientId = sdkInfo.clientId

        // A null or empty client id fails first, and then a build type of None fails. Both must be
        // set for the check to return true.
        if (clientId.isNullOrEmpty()) {
            return false
        } else if (buildType == WMSDKCore.BuildType.None) {
            return false
        }

        return true
    }

    ///////////////////////////////////////////////////////////////////
    // region private methods

    private fun getBillingStore(activity: Activity): BillingStoreBase {
        // A new store object is made on every call, so no store state is carried over between
        // purchases, restores or consumes.
        var billingStore: BillingStoreBase
        val storeType = CoreManager.getInstance().storeType
        when (storeType) {
            WMSDKCore.StoreType.Onestore -> {
                billingStore = BillingStoreOnestore(activity)
            }
            WMSDKCore.StoreType.GalaxyStore -> {
                billingStore = BillingStoreGalaxyStore(activity)
                // Of the three store types, only GalaxyStore gets initBilling called here, right
                // after it is built.
                billingStore.initBilling()
            }
            else -> {
                // Any store type other than Onestore or GalaxyStore falls back to
                // BillingStoreGoogle.
                billingStore = BillingStoreGoogle(activity)
            }
        }

        // For v1, building a store also resets the shared BillingPlatformV1.ApiEndpoints using the
        // lowercased store type value. This is a side effect that the v1 platform URLs pick up.
        if (apiVersion == "v1") {
            val url = BillingPlatformV1.ApiEndpoints
            val store = CoreManager.getInstance().storeType.value.lowercase()
            url.resetUrlsWithStore(store)
        }

        return billingStore
    }

    private fun getBillingPlatform(): BillingPlatformBase {
        return if (apiVersion == "v1") {
            BillingPlatformV1()
        } else {
            BillingPlatform()
        }
    }

    // endregion
    ///////////////////////////////////////////////////////////////////

    /**
     * SDK를 초기화 한다.
     *
     * @param activity 메인 액티비티
     * @param completion 초기화 결과
     */
    fun initSdk(activity: Activity, completion: (Int) -> Unit) {
        // On failure, the init flag is cleared even if an earlier initSdk had succeeded, so a
        // failed re-init blocks all later calls.
        if (!checkPrepareSdk()) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code)
            isSdkInit = false
            return
        }
        isSdkInit = true
        this.activity = activity
        // Leftover purchase data from an earlier session is cleared before any new purchase can
        // fill billingInfo.
        billingInfo.clear()
        // Success is reported as the ordinal of ResultCode.Success, while failures use
        // ErrorCodeBilling codes. The completion runs before the debug log is sent.
        completion.invoke(WMSDKCore.ResultCode.Success.ordinal)
        val params = JsonObject().apply {
            addProperty("activity", activity::class.java.name)
        }
        sendDebugLog(
            "initSdk", JsonObject().apply {
                add("params", params)
                addProperty("response", 0)
            }
        )
    }

    /**
     * 아이템을 구매한다.
     *
     * @param userId 유저 아이디
     * @param productId 제품 아이디
     * @param country 국가 코드
     * @param language 언어 코드
     * @param developerPaylaod string 형식의 dp 값
     * @param gameInfo 게임 정보
     * @param completion 구매 결과
     */
    fun purchaseItem(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPaylaod: String,
        gameInfo: GameInfo,
        completion: (Int, String) -> Unit
    ) {
        if (!isSdkInit) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code, "")
            return
        }

        // These params travel with the handler so its result log can record the original request.
        val params = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("productId", productId)
            addProperty("country", country)
            addProperty("language", language)
            addProperty("developerPaylaod", developerPaylaod)
            addProperty("gameInfo", gameInfo.toString())
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code, "")
            return
        }

        val billingPlatform = getBillingPlatform()
        val billingStore = getBillingStore(activity)

        // The store code is saved in the shared billingInfo so that later steps of the purchase
        // can read which store was used.
        billingInfo.setBillingType( CoreManager.getInstance().storeType.code)

        // 제품정보를 얻는다.
        billingStore.getItemInfo(productId, PurchaseItemInfoHandler(completion,
            this,
            billingPlatform,
            userId,
            productId,
            country,
            language,
            developerPaylaod,
            gameInfo,
            params,
            billingStore
        )
        )
    }

    /**
     * 아이템을 구매한다. refund 관련
     *
     * @param userId 유저 아이디
     * @param productId 제품 아이디
     * @param country 국가 코드
     * @param language 언어 코드
     * @param developerPaylaod string 형식의 dp 값
     * @param gameInfo 게임 정보
     * @param refundInfo refund 정보
     * @param completion 구매 결과
     */
    fun purchaseItemForRefund(
        userId: String,
        productId: String,
        country: String,
        language: String,
        developerPaylaod: String,
        gameInfo: GameInfo,
        refundInfo: RefundInfo,
        completion: (Int, String) -> Unit
    ) {
        // This uses the same two-stage gate as purchaseItem: first the init flag, then the live
        // prepare check.
        if (!isSdkInit) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code, "")
            return
        }

        val params = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("productId", productId)
            addProperty("country", country)
            addProperty("language", language)
            addProperty("developerPaylaod", developerPaylaod)
            addProperty("gameInfo", gameInfo.toString())
            addProperty("refundInfo", refundInfo.toString())
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code, "")
            return
        }

        val billingPlatform = getBillingPlatform()
        val billingStore = getBillingStore(activity)

        billingInfo.setBillingType( CoreManager.getInstance().storeType.code)

        // 제품정보를 얻는다.
            billingStore.getItemInfo(productId){ curProductInfo ->
                billingInfo.productInfo.productId = curProductInfo?.productId.toString()
                billingInfo.productInfo.productCurrency = curProductInfo?.productCurrency.toString()
                billingInfo.productInfo.productPrice = curProductInfo?.productPrice.toString()
                billingInfo.productInfo.productCountry = country

                // The second lookup for the same productId drives the refund purchase through
                // RefundItemInfoHandler, which gets the refundInfo as well.
                billingStore.getItemInfo(productId, RefundItemInfoHandler(completion,
                    this,
                    billingPlatform,
                    userId,
                    productId,
                    country,
                    language,
                    developerPaylaod,
                    gameInfo,
                    refundInfo,
                    params,
                    billingStore
                )
                )
            }


    }

    /**
     * 제품 정보를 얻는다.
     *
     * @param userId 유저 아이디
     * @param productId 제품 아이디
     * @param completion 제품 정보 얻기 결과
     */
    fun getItemInfo(userId: String, productId: String, completion: (ProductInfo?) -> Unit) {
        if (!isSdkInit) {
            return
        }

        val params = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("productId", productId)
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            // Only the prepare-check failure reports null and logs; an empty response is recorded
            // as an empty string.
            completion.invoke(null)
            val callbackParams = JsonObject().apply {
                add("params", params)
                addProperty("response", "")
            }
            sendDebugLog("getItemInfo", callbackParams)
            return
        }

        val billingStore = getBillingStore(activity)

        // 제품 아이디로 제품 정보 얻기
        billingStore.getItemInfo(productId, completion)
    }

    /**
     * 복원할 아이템을 확인한다.
     *
     * @param userId 유저 아이디
     * @param completion string 형식의 dp 값 복원 결과
     */
    fun getRestoreItems(userId: String, completion: (List<String>?) -> Unit) {
        if (!isSdkInit) {
            // When not ready, the caller gets an empty list rather than null, even though the type
            // allows null.
            completion.invoke(arrayListOf())
            return
        }

        val params = JsonObject().apply {
            addProperty("userId", userId)
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke(arrayListOf())
            val callbackParams = JsonObject().apply {
                add("params", params)
                addProperty("response", "")
            }
            sendDebugLog("getRestoreItems", callbackParams)
            return
        }

        val billingPlatform = getBillingPlatform()
        val billingStore = getBillingStore(activity)

        // This list starts empty and is handed to RestoreItemsCallback as the place where receipts
        // are gathered while restoring.
        val reciptList = arrayListOf<String>()
        billingStore.restoreItem(
            userId,
            RestoreItemsCallback(completion, billingPlatform, userId, params, billingStore, reciptList)
        )
    }

    /**
     * 복원할 아이템을 확인한다. for Engine
     *
     * @param userId 유저 아이디
     * @param completion table array <div>{
     * “payment_key” : [
     * GPA.1234-5678-9012-34567,
     * GPA.1234-5678-9012-34567
     * ]
     * }</div>
     */
    fun getRestoreItemsForEngine(userId: String, completion: (String) -> Unit) {
        if (!isSdkInit) {
            // The engine form always answers with a JSON string. Failure gives an object with an
            // empty payment_key array, in the same shape a success uses.
            completion.invoke("{ \"payment_key\" : [ ] }")
            return
        }

        val params = JsonObject().apply {
            addProperty("userId", userId)
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke("{ \"payment_key\" : [ ] }")
            val callbackParams = JsonObject().apply {
                add("params", params)
                addProperty("response", "{ \"payment_key\" : [ ] }")
            }
            sendDebugLog("getRestoreItemsForEngine", callbackParams)
            return
        }

        val billingPlatform = getBillingPlatform()
        val billingStore = getBillingStore(activity)
        val purchaseList = arrayListOf<String>()

        billingStore.restoreItem(
            userId,
            RestoreItemsForEngineCallback(
                completion,
                billingPlatform,
                userId,
                params,
                billingStore,
                purchaseList
            )
        )
    }

    /**
     * 지정된 아이템을 복원한다.
     *
     * @param userId 유저 아이디
     * @param productId 제품 아이디
     * @param paymentKey string 형식의 dp 값
     * @param completion 아이템 복원 결과
     */
    @Throws(JSONException::class)
    fun setItem(userId: String, productId: String, paymentKey: String, completion: (Int) -> Unit) {
        if (!isSdkInit) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code)
            return
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code)
            return
        }

        val billingPlatform = getBillingPlatform()
        // No store object is built here. Only the platform client handles setItem.
        billingPlatform.setItem(userId, productId, paymentKey, completion)
    }

    /**
     * payment key를 기반으로 구매한 제품 정보를 받는다.
     *
     * @param paymentKey Server dp 값
     * @param completion purchase data
     */
    fun getPurhcasedInfo(userId: String, paymentKey: String, completion: (String) -> Unit) {
        if (!isSdkInit) {
            completion.invoke("")
            return
        }
        if (!checkPrepareSdk()) {
            completion.invoke("")
            return
        }

        val billingPlatform = getBillingPlatform()
        // The purchase data string from the platform goes straight to the caller; both gate
        // failures give an empty string.
        billingPlatform.getPurhcasedInfo(userId, paymentKey, completion)
    }

    /**
     * 구매 환불된 제품 정보를 기반으로 payment key를 받는다.
     *
     * @param userId user id
     * @param completion refund list
     */
    fun getRefundUserInfo(userId: String, completion: (Array<RefundInfo>) -> Unit) {
        if (!isSdkInit) {
            completion.invoke(arrayOf())
            return
        }
        if (!checkPrepareSdk()) {
            completion.invoke(arrayOf())
            return
        }

        // This always uses BillingPlatform, whatever apiVersion holds, unlike the other calls that
        // go through getBillingPlatform.
        val billingPlatform = BillingPlatform()
        billingPlatform.getRefundUserInfo(
            userId,
            RefundUserInfoCallback(completion)
        )
    }

    /**
     * 아이템을 소비 처리한다.
     *
     * @param userId 유저 아이디
     * @param paymentKey 결제 키
     * 스토어 소비 처리 요청 전에 먼저 Server에 receipt 요청을 먼저 해야 한다.
     * @param completion 소비 결과
     */
    fun consumeItem(userId: String, paymentKey: String, completion: (Int) -> Unit) {
        if (!isSdkInit) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code)
            return
        }

        val params = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("paymentKey", paymentKey)
        }

        // sdk 준비 상태를 확인한다.
        if (!checkPrepareSdk()) {
            completion.invoke(WMSDKBilling.ErrorCodeBilling.NotPrepared.code)
            return
        }

        val billingPlatform =  getBillingPlatform()
        // The server receipt is fetched first, and the result decides the path. With no receipt,
        // the consume goes to the server or fails. With a receipt, the store-side consume flow
        // runs.
        billingPlatform.getReceiptForConsume(userId, paymentKey) { resultCode, receipt ->
            LogManager.getInstance()
                .pushLog(NativeBridge.getString(1762) + resultCode + ", receipt : " + receipt)
            if (receipt.isNullOrEmpty()) {

                // On GalaxyStore, a missing receipt ends in FailedConsume with no server fallback.
                // On every other store, the consume is sent to the server instead.
                if (CoreManager.getInstance().storeType == WMSDKCore.StoreType.GalaxyStore){
                    completion.invoke(WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
                    sendDebugLog("consumeItem",  JsonObject().apply {
                        add("params", params)
                        addProperty("response", WMSDKBilling.ErrorCodeBilling.FailedConsume.code)
                    })
                }else{
                    billingPlatform.consumeFromServer(
                        userId, paymentKey,
                        ConsumeItemResultCallback(
                            completion,
                            params
                        )
                    )
                }
                // Without this return, the code would go on to the store consume with a null or
                // empty receipt.
                return@getReceiptForConsume
            }

            val billingStore = getBillingStore(activity)

            // The store consume flow runs on the IO dispatcher in GlobalScope. It is not tied to
            // the activity's lifecycle, so it can keep going after the activity ends.
            GlobalScope.launch(Dispatchers.IO) {
                // 스토어 소비 처리를 요청한다.
                consumeItemFlow(billingStore, receipt, completion, billingPlatform, userId, paymentKey, params)
            }
        }
    }

    /**
     * SDK 정보를 반환한다.
     */
    fun getSdkInfo(): String {
        return ""
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
