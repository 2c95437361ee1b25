/*
 * Tests core initialisation and build-type switching through the Unity CorePluginWrapper and the
 * Unreal PluginWrapper against the local PlatformServer. Each call is matched to the first Unity
 * or Unreal message after the count taken before it. Outcomes are read from CoreManager's
 * singleton state and from the preferences init writes. Because those singletons persist from test
 * to test, checks compare against state captured beforehand or reset it explicitly.
 */
package com.valdaria.wmsdk.core

import android.content.Context
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.GameActivity
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType
import com.valdaria.wmsdk.core.configuration.SdkConfigManager
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import com.valdaria.wmsdk.core.plugin.PluginWrapper
import gualrdi.NativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformServer
import unreal.UnrealHost

/** Inits core through the Unity wrapper on a new game activity (build type Alpha) and waits for success. */
internal fun initCore(language: String = "en"): GameActivity {
    val game = SdkTest.gameActivity()
    val from = UnityPlayer.messages.size
    CorePluginWrapper().initSdk(game, "app", "key", BuildType.Alpha.code, false, "dev", language, "N", 1, 0)
    // Waits for the message whose name comes from the native string table, so the helper returns
    // only after init has answered.
    SdkTest.awaitUnity("CoreManager.${NativeBridge.getString(0x6ee)}(", from)
    return game
}

@RunWith(RobolectricTestRunner::class)
class CoreInitTest : SdkTest() {
    /**
     * The SDK's preferences file, where init stores the domain hosts and the appId.
     */
    private fun prefs(game: GameActivity) = game.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)

    @Test
    fun initFromUnityKeepsDomainsAndDeviceInfo() {
        val game = gameActivity()
        val from = UnityPlayer.messages.size
        val kept = CoreManager.getInstance().deviceInfo // an earlier init's, as singletons persist
        CorePluginWrapper().initSdk(game, "app", "key", 1, false, "dev", "en", "N", 1, 0)
        val message = awaitUnity("CoreManager.${NativeBridge.getString(0x6ee)}(", from)
        // The message ends with a closing parenthesis after the JSON, which dropLast removes
        // before parsing.
        val result = JSONObject(message.substringAfter("(").dropLast(1))
        assertEquals(0, result.getInt("code"))
        // The data field is itself a JSON string, so it is parsed a second time to reach the auth
        // host.
        assertEquals("https://auth.platform.example", JSONObject(result.getString("data")).getString("auth"))
        assertEquals("https://push.platform.example", prefs(game).getString("push", null))
        assertEquals("app", prefs(game).getString("appId", null))
        // A fresh init replaces deviceInfo rather than keeping the earlier instance.
        assertNotSame(kept, CoreManager.getInstance().deviceInfo)
    }

    @Test
    fun initFromUnrealReachesTheNatives() {
        val from = UnrealHost.messages.size
        // Build type 3 from Unreal gives Staging, and Unreal callbacks carry a core: prefix.
        PluginWrapper.initSdk(gameActivity(), "app", "key", 3, false, "dev", "en", "N", 1, 0)
        awaitUnreal("core:${NativeBridge.getString(0x92)}({\"code\":0", from)
        assertEquals(BuildType.Staging, CoreManager.getInstance().sdkInfo.buildType)
    }

    @Test
    fun initFailsOnUnknownBuildTypeOrServerError() {
        var from = UnityPlayer.messages.size
        // Build type 9 is not a known type, and init fails with code 3.
        CorePluginWrapper().initSdk(gameActivity(), "app", "key", 9, false, "dev", "en", "N", 1, 0)
        awaitUnity("CoreManager.OnSdkInitFail({\"code\":3", from)

        // The branch server refuses a request without a client id.
        from = UnityPlayer.messages.size
        CorePluginWrapper().initSdk(gameActivity(), "", "key", 1, false, "dev", "en", "N", 1, 0)
        val message = awaitUnity("CoreManager.OnSdkInitFail(", from)
        assertTrue(message, message.contains("httpStatus=401"))
    }

    @Test
    fun setBuildTypeFetchesDomainsAgain() {
        // Singletons outlive test classes: clear the repository to stand before any init.
        SdkConfigManager::class.java.getDeclaredField("repository").apply { isAccessible = true }
            .set(SdkConfigManager.instance, null)
        var from = UnityPlayer.messages.size
        // With the repository cleared, setBuildType fails with code 2 and the text shown.
        CorePluginWrapper().setBuildType(2)
        awaitUnity("CoreManager.OnSetBuildTypeFail({\"code\":2,\"data\":\"repository is null\"}", from)

        initCore()
        from = UnityPlayer.messages.size
        // Server requests are counted first, so that only the requests this switch caused are
        // searched.
        val sent = PlatformServer.received.size
        CorePluginWrapper().setBuildType(2)
        awaitUnity("CoreManager.OnSetBuildTypeSuccess(", from)
        assertEquals(BuildType.Dev, CoreManager.getInstance().sdkInfo.buildType)
        // Switching to 2 gives Dev and fetches the domains from the dev branch host.
        assertTrue(PlatformServer.received.drop(sent).any { it.startsWith("GET https://dev-branch.platform.example/sdk/branch/domains") })

        // A failed switch keeps the build type.
        from = UnityPlayer.messages.size
        CorePluginWrapper().setBuildType(9)
        awaitUnity("CoreManager.OnSetBuildTypeFail(", from)
        assertEquals(BuildType.Dev, CoreManager.getInstance().sdkInfo.buildType)

        val fromUnreal = UnrealHost.messages.size
        // The Unreal switch to 4 gives Production, starting from the Dev state left above.
        PluginWrapper.setBuildType(4)
        awaitUnreal("core:OnSetBuildTypeSuccess(", fromUnreal)
        assertEquals(BuildType.Production, CoreManager.getInstance().sdkInfo.buildType)
    }
}
