package com.valdaria.wmsdk.billing

import com.android.billingclient.api.BillingClient
import com.gaa.sdk.iap.PurchaseClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.valdaria.wmsdk.billing.entity.RefundInfo
import com.valdaria.wmsdk.billing.manager.BillingManager
import com.valdaria.wmsdk.billing.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PaymentPlatform

/** The billing jobs, each from its start through the Unity and Unreal wrappers. */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest : BillingSdkTest() {
    /**
     * The restore reply with no payment keys; it is compared verbatim, spaces included, so it has
     * to match the SDK's formatting exactly.
     */
    private val empty = "{ \"payment_key\" : [ ] }"

    @Test
    fun initNeedsPreparedCore() {
        // The server refuses an empty appId, so core init fails; initCore still returns because it
        // waits for any CoreManager message, success or failure.
        initCore(1, appId = "")
        assertEquals("OnSdkInitFail(2000)", unity("OnSdkInitFail(") { unity.initSdkForUnity(activity) })
        assertEquals("OnSdkInitFail(2000)", unreal("OnSdkInitFail(") { PluginWrapper.initSdk(activity) })
        // A failed init leaves every job unprepared.
        assertEquals("OnBillingFail(2000)", unity("OnBilling") { unity.purchaseItemForUnity("u", PRODUCT, "KR", "ko", "", "", "", "") })
        assertEquals("OnConsumeFail(2000)", unity("OnConsumeFail(") { unity.consumeItemForUnity("u", "PK") })
        assertEquals("OnConsumeFail(2000)", unreal("OnConsumeFail(") { PluginWrapper.consumeItem("u", "PK") })
        // Restore does not use a fail callback here: it answers on its normal message with an
        // empty key list.
        assertEquals("NativeBridge#214($empty)", unity("NativeBridge#214(") { unity.getRestoreItemsForUnity("u") })
        // The jobs with Kotlin completions also complete rather than hang, giving an empty
        // purchased-info string and an empty refund array.
        assertEquals("", result<String> { BillingManager.instance.getPurhcasedInfo("u", "PK", it) })
        assertEquals(0, result<Array<RefundInfo>> { BillingManager.instance.getRefundUserInfo("u", it) }.size)

        // With the default appId, core succeeds and billing init then posts its success message
        // with 0 on both wrappers.
        initCore(1)
        assertEquals("NativeBridge#233(0)", unity("NativeBridge#233(") { unity.initSdkForUnity(activity) })
        assertEquals("NativeBridge#1157(0)", unreal("NativeBridge#1157(") { PluginWrapper.initSdk(activity) })
    }

    @Test
    fun productInfoOnEachStore() = STORES.forEach { store ->
        ready(store)
        val info = unity("NativeBridge#211(") { unity.getItemInfoForUnity("u", PRODUCT) }
        assertTrue(info, info.contains("\"productId\": \"$PRODUCT\"") && info.contains("\"productPrice\": \"1200"))
        // An unknown product gives an empty JSON object on Unity but an empty body on Unreal.
        assertEquals("NativeBridge#211({})", unity("NativeBridge#211(") { unity.getItemInfoForUnity("u", "unknown") })
        assertTrue(unreal("NativeBridge#1179(") { PluginWrapper.getItemInfo("u", PRODUCT) }.contains("\"productName\": \"100 Gems\""))
        assertEquals("NativeBridge#1179()", unreal("NativeBridge#1179(") { PluginWrapper.getItemInfo("u", "unknown") })
    }

    @Test
    fun purchaseOnEachStore() = STORES.forEach { store ->
        ready(store)
        assertEquals("OnBillingCancel(2004)", unity("OnBilling") { unity.purchaseItemForUnity("u", PRODUCT, "KR", "ko", "dp", "g", "c", "n") })
        assertEquals("OnBillingCancel(2004)", unreal("OnBilling") { PluginWrapper.purchaseItem("u", PRODUCT, "KR", "ko", "dp", "g", "c", "n") })
        assertEquals("OnBillingFail(2005)", unity("OnBilling") { unity.purchaseItemForUnity("u", "unknown", "KR", "ko", "dp", "g", "c", "n") })

        // paidPurchase returns the key from the Unity success message; the platform holds it as
        // verified and records the store number it was made on.
        val key = paidPurchase("buyer-$store")
        assertEquals("verified", PaymentPlatform.payments.getValue(key).state)
        assertEquals(store, PaymentPlatform.payments.getValue(key).billingType)
        paid(true)
        // The Unreal purchase posts its own success message, and its key is cut from between the
        // parentheses in the same way.
        val unrealKey = unreal("NativeBridge#1158(") { PluginWrapper.purchaseItem("u", PRODUCT, "KR", "ko", "dp", "g", "c", "n") }
        paid(false)
        assertEquals("verified", PaymentPlatform.payments.getValue(unrealKey.substringAfter("(").removeSuffix(")")).state)
    }

    @Test
    fun refundRepurchaseOnEachStore() = STORES.forEach { store ->
        ready(store)
        val user = "refunded-$store"
        val test = { PluginWrapper.purchaseItemForRefundTest(user, PRODUCT, "KR", "ko", "dp") }
        // Before any refund there is nothing to re-purchase, and the entry says so in a text reply
        // rather than a fail callback.
        assertEquals("NativeBridge#1192(Refund purchase item is none.)", unreal("NativeBridge#1192(", test))

        val refunded = paidPurchase(user)
        // After this refund, the Unreal entry no longer gives the "none" reply and goes on to a
        // purchase.
        PaymentPlatform.refund(refunded)
        // With a refund block, the Unreal test entry re-purchases the refunded item: unpaid, it is cancelled.
        assertEquals("OnBillingCancel(2004)", unreal("OnBilling", test))
        // The Unity re-purchase passes the refunded key and the product explicitly, unlike the
        // Unreal test entry.
        val repurchase = { unity.purchaseItemForRefundForUnity(user, PRODUCT, "KR", "ko", "dp", "g", "c", "n", refunded, PRODUCT) }
        assertEquals("OnBillingCancel(2004)", unity("OnBilling", repurchase))

        paid(true)
        // When paid, the Unity re-purchase succeeds, and its key is read from its own success
        // message.
        val key = unity("NativeBridge#240(", repurchase).substringAfter("(").removeSuffix(")")
        paid(false)
        assertEquals("verified", PaymentPlatform.payments.getValue(key).state)
        // The verified re-purchase lifts the block.
        assertEquals("NativeBridge#1192(Refund purchase item is none.)", unreal("NativeBridge#1192(", test))
    }

    @Test
    fun restoreOnEachStore() = STORES.forEach { store ->
        ready(store)
        val user = "restorer-$store"
        // A user with no purchases restores an empty list on both wrappers.
        assertEquals("NativeBridge#214($empty)", unity("NativeBridge#214(") { unity.getRestoreItemsForUnity(user) })
        assertEquals("NativeBridge#1181($empty)", unreal("NativeBridge#1181(") { PluginWrapper.getRestoreItems(user) })

        // A verified purchase the store still holds is restored by its payment key ...
        val key = paidPurchase(user)
        assertEquals("NativeBridge#214({ \"payment_key\" : [ \"$key\" ] })", unity("NativeBridge#214(") { unity.getRestoreItemsForUnity(user) })
        // ... until the item is given (setItem); then restore consumes it in the store instead.
        assertEquals(0, result<Int> { BillingManager.instance.setItem(user, PRODUCT, key, it) })
        assertEquals("NativeBridge#1181($empty)", unreal("NativeBridge#1181(") { PluginWrapper.getRestoreItems(user) })
        // The owned lists of stores 1 and 3 are polled until they are empty, because the consume
        // can finish after the restore reply.
        when (store) {
            1 -> eventually { BillingClient.owned.isEmpty() }
            3 -> eventually { IapHelper.owned.isEmpty() }
            else -> assertEquals(1, PurchaseClient.owned.size) // ONE store's consume always fails
        }
    }

    @Test
    fun setItemAndRefundUserInfo() {
        ready(1)
        val user = "giver"
        val key = paidPurchase(user)
        // An unknown payment key is refused with 4001, the same code an unissued key gets in
        // BillingRulesTest.
        assertEquals(4001, result<Int> { BillingManager.instance.setItem(user, PRODUCT, "PK-unknown", it) })
        assertEquals(0, result<Int> { BillingManager.instance.setItem(user, PRODUCT, key, it) })

        // Refund info is empty until the platform refunds the key; after that it lists exactly one
        // block that pairs PRODUCT with that key.
        assertEquals(0, result<Array<RefundInfo>> { BillingManager.instance.getRefundUserInfo(user, it) }.size)
        PaymentPlatform.refund(key)
        val blocks = result<Array<RefundInfo>> { BillingManager.instance.getRefundUserInfo(user, it) }
        assertEquals(listOf(PRODUCT to key), blocks.map { it.productId to it.paymentKey })
    }
}
