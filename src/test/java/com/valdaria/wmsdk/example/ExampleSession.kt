package com.valdaria.wmsdk.example

import android.view.View
import android.widget.Button
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.auth.R
import com.valdaria.wmsdk.auth.plugin.AuthPluginWrapper
import com.valdaria.wmsdk.auth.runStarted
import com.valdaria.wmsdk.auth.view.LoginActivity
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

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

        // Auth: init, then login through the chooser; the player picks Guest and confirms the guest
        // dialog (no new -D inputs: the language is example.language)
        val auth = AuthPluginWrapper()
        auth.initSdk(activity)
        auth.setLanguage(input("language", "en"))
        auth.login(activity)
        runStarted(activity, LoginActivity::class.java) { login ->
            login.findViewById<View>(R.id.btn_login_guest).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.dialog_positive_button)?.performClick()
        }
        awaitUnity("AuthManager.OnLogin")

        println("---- messages that reached Unity ----")
        UnityPlayer.messages.forEach { println(it) }
    }
}
