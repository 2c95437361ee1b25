/*
 * Drives the core SDK through its two Unity-facing entry points, CorePluginWrapper and
 * PluginWrapper (called both statically and on instances), and reads each effect back where it
 * lands: SharedPreferences, CoreManager, Firebase analytics and crashlytics lists, Robolectric
 * shadows, CorePlatform.logs and PlatformServer.received. Tests that need a configured core call
 * initCore() first. Where a list may already hold entries from earlier calls, its size is taken
 * before acting and only later entries are checked.
 */
package com.valdaria.wmsdk.core

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.DebugLogInfo
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import com.valdaria.wmsdk.core.plugin.PluginWrapper
import gualrdi.NativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import platform.CorePlatform
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest : SdkTest() {
    @Test
    fun settingsReadBackThroughBothWrappers() {
        // Each setting below is written through one wrapper and read back through the other, in
        // both directions, so a pass shows both wrappers see the same stored value.
        val game = initCore()
        val unity = CorePluginWrapper()
        unity.setLanguage("ko")
        assertEquals("ko", PluginWrapper.getLanguage())
        PluginWrapper.setLanguage("ja")
        assertEquals("ja", unity.language)
        assertEquals("ja", CoreManager.getInstance().deviceInfo!!.language)

        unity.setStoreType(WMSDKCore.StoreType.Onestore.code)
        assertEquals(WMSDKCore.StoreType.Onestore.code, PluginWrapper.getStoreType())
        PluginWrapper.setStoreType(9) // unknown codes keep Google
        assertEquals(WMSDKCore.StoreType.Google.code, unity.storeType)

        unity.setAdjustId("adj-1")
        assertEquals("adj-1", PluginWrapper.getAdjustId())
        PluginWrapper.setAdjustId("adj-2")
        assertEquals("adj-2", unity.adjustId)

        // setGameEnv and setGameEnvForUnity both persist to the private preference file
        // "com.valdaria.wmsdk" under "gameEnv"; the second write replaces the first.
        val prefs = game.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        unity.setGameEnv("qa")
        assertEquals("qa", prefs.getString("gameEnv", null))
        PluginWrapper().setGameEnvForUnity("live")
        assertEquals("live", prefs.getString("gameEnv", null))
    }

    @Test
    fun eventsAndExceptionsReachFirebase() {
        val events = Firebase.analytics.events
        val from = events.size
        // The level parameter's key is whatever NativeBridge.getString(545) returns; the same
        // value builds the JSON and reads the Bundle, so the check holds whatever its text is.
        val levelKey = NativeBridge.getString(545)
        CorePluginWrapper().sendEventLog(WMSDKCore.EventType.LevelUp.code, "{\"$levelKey\":12,\"character\":\"Ace\"}")
        PluginWrapper().sendEventLogForUnity(7, "{}")
        // With an explicit event name the JSON number types carry over: 1500 is read back as a
        // Long and 0.5 as a Double, while the level-up value 12 above is read as an Int.
        PluginWrapper.sendEventLog(3, "{\"stage\":\"2-1\",\"score\":1500,\"ratio\":0.5}", "stage_clear")
        val crash = IllegalStateException("crash")
        CorePluginWrapper().sendExceptionLog(crash)

        // Destructuring takes the first three new events; fewer than three makes component3 throw,
        // and any extra events are ignored.
        val (levelUp, unknown, custom) = events.drop(from)
        assertEquals("level_up", levelUp.first)
        assertEquals(12, levelUp.second!!.getInt(levelKey))
        assertEquals("Ace", levelUp.second!!.getString("character"))
        // An unknown type falls to the base EventInfo: the same event without parameters.
        assertEquals("level_up", unknown.first)
        assertTrue(unknown.second!!.isEmpty)
        assertEquals("stage_clear", custom.first)
        assertEquals("2-1", custom.second!!.getString("stage"))
        assertEquals(1500L, custom.second!!.getLong("score"))
        assertEquals(0.5, custom.second!!.getDouble("ratio"), 0.0)
        assertSame(crash, Firebase.crashlytics.exceptions.last())
    }

    @Test
    fun reviewOpensTheStorePage() {
        val game = initCore()
        CorePluginWrapper().requestReview()
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=${game.packageName}", intent.dataString)
    }

    @Test
    fun alertShowsAndOkCloses() {
        val game = gameActivity()
        val shows = listOf<() -> Unit>(
            { CorePluginWrapper().showAlert(game, "Notice", "Maintenance") },
            { PluginWrapper.showAlert(game, "Notice", "Maintenance") }
        )
        // Both entry points go through the same checks; getLatestAlertDialog returns the dialog
        // the current call just showed, and its positive button must dismiss it once the main
        // looper has run.
        for (show in shows) {
            show()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            assertEquals("Maintenance", shadowOf(dialog).message.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun validDebugLogReachesTheLogServer() {
        initCore()
        val sent = PlatformServer.received.size
        CoreManager.getInstance().sendDebugLog(DebugLogInfo(WMSDKCore.LogLevel.NONE, "invalid-log", "TEST"))
        CoreManager.getInstance().sendDebugLog(DebugLogInfo(WMSDKCore.LogLevel.ERROR, "valid-log", "TEST", message = "boom"))
        // Delivery is not immediate, so the log list is polled every 50 ms for up to 20 seconds,
        // locked during each search; a timeout leaves log null and the !! below fails the test.
        val deadline = System.currentTimeMillis() + 20000
        var log: String? = null
        while (log == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            log = synchronized(CorePlatform.logs) { CorePlatform.logs.firstOrNull { it.contains("valid-log") } }
        }
        val json = JSONObject(log!!)
        assertEquals("ERROR", json.getString("level"))
        assertEquals("TEST", json.getString("sdk_type"))
        assertEquals("boom", json.getString("message"))
        // A POST to the alpha log path must be among the requests recorded after the baseline
        // sent.
        assertTrue(PlatformServer.received.drop(sent).any { it.startsWith("POST https://alpha-log.sdk.example/log/sdk") })
        assertFalse(CorePlatform.logs.any { it.contains("invalid-log") })
    }
}
