package com.valdaria.wmsdk.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.GameActivity
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.billing.plugin.BillingUnityPluginWrapper
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowLooper
import unreal.UnrealHost

/**
 * Billing tests start as a game does: core initialised (Alpha) on a store, then billing. The three
 * store stand-ins sell one product and answer unpaid unless a test sets them paid.
 */
abstract class BillingSdkTest : SdkTest() {
    companion object {
        const val UNITY = "NativeBridge#1695."
        const val PRODUCT = "gem_100"
        val STORES = listOf(1, 2, 3) // Google, Onestore, GalaxyStore
    }

    lateinit var activity: GameActivity
    val unity = BillingUnityPluginWrapper()

    @Before fun catalogue() {
        BillingClient.catalogue[PRODUCT] = ProductDetails(PRODUCT, "100 Gems", 1_200_000_000L, "KRW")
        PurchaseClient.catalogue[PRODUCT] = ProductDetail(PRODUCT, "100 Gems", "1200", "KRW")
        IapHelper.catalogue[PRODUCT] = ProductVo(PRODUCT, "100 Gems", 1200.0, "KRW")
    }

    @After fun unpaid() {
        paid(false)
        BillingClient.owned.clear()
        PurchaseClient.owned.clear()
        IapHelper.owned.clear()
    }

    fun paid(on: Boolean) {
        BillingClient.paid = on
        PurchaseClient.paid = on
        IapHelper.paid = on
    }

    fun initCore(store: Int, appId: String = "app") {
        activity = gameActivity()
        val from = UnityPlayer.messages.size
        CorePluginWrapper().initSdk(activity, appId, "key", 1, false, "dev", "en", "N", store, 0)
        awaitUnity("CoreManager.", from)
    }

    /** Core and billing initialised on the store: where every billing job starts. */
    fun ready(store: Int) {
        initCore(store)
        unity("NativeBridge#233(0)") { unity.initSdkForUnity(activity) }
    }

    /** Runs the call and returns the first Unity billing message after it starting with prefix. */
    fun unity(prefix: String, call: () -> Unit): String {
        val from = UnityPlayer.messages.size
        call()
        return awaitUnity(UNITY + prefix, from).removePrefix(UNITY)
    }

    /** Runs the call and returns the first Unreal billing callback after it starting with prefix. */
    fun unreal(prefix: String, call: () -> Unit): String {
        val from = UnrealHost.messages.size
        call()
        return awaitUnreal("billing:$prefix", from).removePrefix("billing:")
    }

    /** A paid purchase through Unity, store set paid for it only; returns the payment key. */
    fun paidPurchase(user: String): String {
        paid(true)
        val message = unity("NativeBridge#238(") { unity.purchaseItemForUnity(user, PRODUCT, "KR", "ko", "dp", "g1", "c1", "hero") }
        paid(false)
        return message.substringAfter("(").removeSuffix(")")
    }

    /** Starts a call with a Kotlin completion and waits for its (first) result. */
    fun <T> result(start: ((T) -> Unit) -> Unit): T {
        val results = java.util.Collections.synchronizedList(mutableListOf<List<T>>())
        start { results.add(listOf(it)) }
        eventually { results.isNotEmpty() }
        return results[0][0]
    }

    fun eventually(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }
}
