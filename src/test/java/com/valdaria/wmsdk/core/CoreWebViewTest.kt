/*
 * Shows notice pages in WMWebView through the Unity and Unreal wrappers and checks which views
 * appear, how each way of closing works and which engine receives the close message. Each scenario
 * asks the game activity to open the notice, then opened() takes the started intent, checks its
 * URL extra and builds the WMWebView from it with Robolectric. Message counts are taken before
 * each step so awaitUnity and awaitUnreal only match messages sent after it.
 */
package com.valdaria.wmsdk.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import com.valdaria.wmsdk.core.plugin.PluginWrapper
import com.valdaria.wmsdk.core.util.webview.WMWebView
import gualrdi.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unreal.UnrealHost

@RunWith(RobolectricTestRunner::class)
class CoreWebViewTest : SdkTest() {
    private val url = "https://notice.example/today"

    /** Starts the WMWebView that the game activity was asked to open, as the system would. */
    private fun opened(game: Activity, url: String = this.url): WMWebView {
        // nextStartedActivity pops the intent, so each call consumes one start; the URL travels
        // under the extra key that NativeBridge.getString(360) returns.
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(url, intent.getStringExtra(NativeBridge.getString(360)))
        return Robolectric.buildActivity(WMWebView::class.java, intent).setup().get()
    }

    /**
     * Any visibility other than VISIBLE, GONE included, counts as not shown.
     */
    private fun WMWebView.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun unityNoticeClosesByButtonNotTodayAndBack() {
        val game = initCore()
        // Only the Unreal wrapper sets an engine type; an Unreal test before this one may have set it.
        CoreManager.getInstance().engineType = WMSDKCore.EngineType.Unity
        val unity = CorePluginWrapper()

        var from = UnityPlayer.messages.size
        // With the flags true, true, false the main web view shows and the partial layout stays
        // hidden.
        unity.showWebView(game, url, true, true, false)
        var notice = opened(game)
        assertTrue(notice.shown(R.id.webview_main) && !notice.shown(R.id.layout_not_full_webview))
        assertEquals(url, shadowOf(notice.findViewById<WebView>(R.id.webview_main)).lastLoadedUrl)
        notice.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(notice.isFinishing)
        awaitUnity("CoreManager.OnWebViewMessage(close)", from)

        from = UnityPlayer.messages.size
        // The flags false, true, true select webview_main2 with the close button and the not-today
        // text.
        PluginWrapper().showWebViewForUnity(game, url, false, true, true)
        notice = opened(game)
        assertTrue(notice.shown(R.id.webview_main2) && !notice.shown(R.id.webview_main3))
        assertEquals(url, shadowOf(notice.findViewById<WebView>(R.id.webview_main2)).lastLoadedUrl)
        notice.findViewById<View>(R.id.textview_show_today).performClick()
        assertTrue(notice.isFinishing)
        awaitUnity("CoreManager.OnWebViewMessage(close)", from)
        val prefs = game.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        // The stored close time is keyed by "webview_close_milliseconds-" plus the URL, so the
        // block applies to this URL only.
        assertTrue(prefs.getLong("webview_close_milliseconds-$url", 0) > 0)
        // Closed for today: the same notice is not opened again, another one is.
        unity.showWebView(game, url, false, false, false)
        // No activity start was queued, so the shadow returns null.
        assertNull(shadowOf(game).nextStartedActivity)

        from = UnityPlayer.messages.size
        val other = "https://notice.example/event"
        unity.showWebView(game, other, false, false, false)
        notice = opened(game, other)
        // With all three flags false, webview_main3 shows and neither close control does.
        assertTrue(notice.shown(R.id.webview_main3) && !notice.shown(R.id.webview_main2))
        assertTrue(!notice.shown(R.id.textview_show_today) && !notice.shown(R.id.btn_close))
        notice.onBackPressed() // no page history: back closes
        assertTrue(notice.isFinishing)
        awaitUnity("CoreManager.OnWebViewMessage(close)", from)

        // Started without a URL nothing is bound; back still closes.
        from = UnityPlayer.messages.size
        // An intent without the URL extra cannot pass through opened(), so the activity is built
        // from it directly.
        notice = Robolectric.buildActivity(WMWebView::class.java, Intent(game, WMWebView::class.java)).setup().get()
        notice.onBackPressed()
        assertTrue(notice.isFinishing)
        awaitUnity("CoreManager.OnWebViewMessage(close)", from)
    }

    @Test
    fun unrealNoticeClosesToTheNatives() {
        val game = gameActivity()
        var from = UnrealHost.messages.size
        // After init through the static PluginWrapper, close messages are expected on UnrealHost
        // with the "core:" prefix and none on UnityPlayer.
        PluginWrapper.initSdk(game, "app", "key", 1, false, "dev", "en", "N", 1, 0)
        awaitUnreal("core:${NativeBridge.getString(0x92)}(", from)

        from = UnrealHost.messages.size
        val unityFrom = UnityPlayer.messages.size
        PluginWrapper.showWebView(game, url, false, true, true)
        opened(game).findViewById<View>(R.id.btn_close).performClick()
        awaitUnreal("core:OnWebViewMessage(close)", from)
        assertTrue(UnityPlayer.messages.drop(unityFrom).none { it.contains("OnWebViewMessage") })
    }
}
