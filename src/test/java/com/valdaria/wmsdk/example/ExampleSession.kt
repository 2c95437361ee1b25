package com.valdaria.wmsdk.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.Button
import com.unity3d.player.UnityPlayer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.R
import com.valdaria.wmsdk.billing.plugin.BillingUnityPluginWrapper
import com.valdaria.wmsdk.auth.R as AuthR
import com.valdaria.wmsdk.auth.plugin.AuthPluginWrapper
import com.valdaria.wmsdk.auth.runStarted
import com.valdaria.wmsdk.auth.view.LoginActivity
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import com.valdaria.wmsdk.push.manager.PushManager
import com.valdaria.wmsdk.core.util.webview.WMWebView
import gualrdi.NativeBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.shadows.ShadowDialog

/**
 * The start: does the engine's part for one session. A game activity is opened, the platform
 * stand-in runs, the Unity wrappers are called, and every message that reaches Unity is printed.
 * Run it with the README's example command; inputs come from -Dexample.* properties.
 * Push inputs: -Dexample.pushLanguage (en), -Dexample.pushPermission (granted or denied).
 * Core inputs: appId, appKey, buildType, gameEnv, language, storeType, adjustId, level, character, noticeUrl.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession : SdkTest() {
    private fun input(name: String, default: String) = System.getProperty("example.$name", default)

    @Test
    fun session() {
        val activity = gameActivity()
        val core = CorePluginWrapper()

        // Core: init, settings, a level-up event, a web notice shown and closed
        core.initSdk(
            activity, input("appId", "baseball"), input("appKey", "example-key"), input("buildType", "1").toInt(),
            false, input("gameEnv", "dev"), input("language", "en"), "N", input("storeType", "1").toInt(), 0
        )
        awaitUnity("CoreManager.")
        core.setAdjustId(input("adjustId", "adjust-0001"))
        println("core settings: language=${core.language} storeType=${core.storeType} adjustId=${core.adjustId}")
        core.sendEventLog(1, "{\"${NativeBridge.getString(545)}\":${input("level", "10")},\"character\":\"${input("character", "Ace")}\"}")
        var from = UnityPlayer.messages.size
        core.showWebView(activity, input("noticeUrl", "https://notice.example/today"), false, true, true)
        val notice = Robolectric.buildActivity(WMWebView::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        notice.findViewById<View>(R.id.btn_close).performClick()
        awaitUnity("CoreManager.OnWebViewMessage", from)

        // Push: init; the player answers the notification permission dialog (-Dexample.pushPermission=granted|denied)
        val push = PushManager.instance
        val pushCodes = LinkedBlockingQueue<Int>()
        push.initSdk(activity, input("pushLanguage", "en")) { pushCodes.put(it) }
        shadowOf(activity).nextStartedActivityForResult?.let { dialog ->
            val answer = if (input("pushPermission", "granted") == "granted") PERMISSION_GRANTED else PERMISSION_DENIED
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).lastRequestedPermission.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer)))
        }
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        println("---- push ----\ninitSdk codes: $pushCodes, token: ${push.pushToken}, allowed: ${push.isAllowPush()}")

        // Billing: init, product lookup, purchase (the store stand-ins answer unpaid: it ends cancelled).
        // Inputs: -Dexample.userNo, -Dexample.productId, -Dexample.productPrice (the stores' catalogue).
        val billing = BillingUnityPluginWrapper()
        val userNo = input("userNo", "10001")
        val productId = input("productId", "gem_100")
        val price = input("productPrice", "1200")
        BillingClient.catalogue[productId] = ProductDetails(productId, productId, price.toLong() * 1_000_000, "KRW")
        PurchaseClient.catalogue[productId] = ProductDetail(productId, productId, price, "KRW")
        IapHelper.catalogue[productId] = ProductVo(productId, productId, price.toDouble(), "KRW")
        from = UnityPlayer.messages.size
        billing.initSdkForUnity(activity)
        awaitUnity("NativeBridge#1695.", from)
        from = UnityPlayer.messages.size
        billing.getItemInfoForUnity(userNo, productId)
        awaitUnity("NativeBridge#1695.", from)
        from = UnityPlayer.messages.size
        billing.purchaseItemForUnity(userNo, productId, "KR", input("language", "en"), "example", "1", "1", "hero")
        awaitUnity("NativeBridge#1695.", from)

        // Auth: init, then login through the chooser; the player picks Guest and confirms the guest
        // dialog (no new -D inputs: the language is example.language)
        val auth = AuthPluginWrapper()
        auth.initSdk(activity)
        auth.setLanguage(input("language", "en"))
        auth.login(activity)
        runStarted(activity, LoginActivity::class.java) { login ->
            login.findViewById<View>(AuthR.id.btn_login_guest).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<Button>(AuthR.id.dialog_positive_button)?.performClick()
        }
        awaitUnity("AuthManager.OnLogin")

        println("---- messages that reached Unity ----")
        UnityPlayer.messages.forEach { println(it) }
    }
}
