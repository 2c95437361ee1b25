package com.valdaria.wmsdk.core

import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreInitTest : SdkTest() {
    @Test
    fun initFetchesDomains() {
        val from = UnityPlayer.messages.size
        CorePluginWrapper().initSdk(gameActivity(), "app", "key", 1, false, "dev", "en", "N", 1, 0)
        val message = awaitUnity("CoreManager.NativeBridge#1774(", from)
        assertTrue(message, message.contains("auth.platform.example"))
    }
}
