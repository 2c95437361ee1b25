package com.valdaria.wmsdk.example

import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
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

        println("---- messages that reached Unity ----")
        UnityPlayer.messages.forEach { println(it) }
    }
}
