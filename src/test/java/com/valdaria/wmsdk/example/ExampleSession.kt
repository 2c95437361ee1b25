package com.valdaria.wmsdk.example

import com.unity3d.player.UnityPlayer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.billing.plugin.BillingUnityPluginWrapper
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the engine's part for one session. A game activity is opened, the platform
 * stand-in runs, the Unity wrappers are called, and every message that reaches Unity is printed.
 * Run it with the README's example command; inputs come from -Dexample.* properties.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession : SdkTest() {
    private fun input(name: String, default: String) = System.getProperty("example.$name", default)

    @Test
    fun session() {
        val activity = gameActivity()
        val core = CorePluginWrapper()

        // Core: init, settings
        core.initSdk(
            activity, input("appId", "baseball"), input("appKey", "example-key"), input("buildType", "1").toInt(),
            false, input("gameEnv", "dev"), input("language", "en"), "N", input("storeType", "1").toInt(), 0
        )
        awaitUnity("CoreManager.")

        // Billing: init, product lookup, purchase (the store stand-ins answer unpaid: it ends cancelled).
        // Inputs: -Dexample.userNo, -Dexample.productId, -Dexample.productPrice (the stores' catalogue).
        val billing = BillingUnityPluginWrapper()
        val userNo = input("userNo", "10001")
        val productId = input("productId", "gem_100")
        val price = input("productPrice", "1200")
        BillingClient.catalogue[productId] = ProductDetails(productId, productId, price.toLong() * 1_000_000, "KRW")
        PurchaseClient.catalogue[productId] = ProductDetail(productId, productId, price, "KRW")
        IapHelper.catalogue[productId] = ProductVo(productId, productId, price.toDouble(), "KRW")
        var from = UnityPlayer.messages.size
        billing.initSdkForUnity(activity)
        awaitUnity("NativeBridge#1695.", from)
        from = UnityPlayer.messages.size
        billing.getItemInfoForUnity(userNo, productId)
        awaitUnity("NativeBridge#1695.", from)
        from = UnityPlayer.messages.size
        billing.purchaseItemForUnity(userNo, productId, "KR", input("language", "en"), "example", "1", "1", "hero")
        awaitUnity("NativeBridge#1695.", from)

        println("---- messages that reached Unity ----")
        UnityPlayer.messages.forEach { println(it) }
    }
}
