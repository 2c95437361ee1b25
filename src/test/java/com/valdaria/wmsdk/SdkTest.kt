package com.valdaria.wmsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.push.manager.PushManager
import com.valdaria.wmsdk.auth.manager.AuthManager
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import platform.PlatformServer
import unreal.UnrealHost

/**
 * Base of the Robolectric tests: starts the platform stand-in around each test class, opens a game
 * activity as the engine does, and waits for what reaches Unity or Unreal.
 */
abstract class SdkTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() {
            PlatformServer.start()
            UnrealHost.load()
        }

        @AfterClass @JvmStatic fun stopServer() = PlatformServer.stop()

        /** Runs the call while the platform stand-in gives the override's answers first (replies a working server never gives). */
        fun answering(override: (PlatformServer.Request) -> PlatformServer.Response?, call: () -> Unit) {
            PlatformServer.overrides.add(override)
            try {
                call()
            } finally {
                PlatformServer.overrides.clear()
            }
        }

        /** A started game activity on a device without a SIM operator name, as on Wi-Fi. */
        fun gameActivity(): GameActivity {
            val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
            shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperatorName("")
            return activity
        }

        /** Waits until a message starting with prefix reaches Unity after the call index `from`. */
        fun awaitUnity(prefix: String, from: Int = 0): String = await(UnityPlayer.messages, prefix, from)

        /** Waits until a callbackMessageUnreal call "part:method(data)" starting with prefix arrives. */
        fun awaitUnreal(prefix: String, from: Int = 0): String = await(UnrealHost.messages, prefix, from)

        private fun await(messages: MutableList<String>, prefix: String, from: Int): String {
            val deadline = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < deadline) {
                synchronized(messages) {
                    messages.drop(from).firstOrNull { it.startsWith(prefix) }?.let { return it }
                }
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            throw AssertionError("no $prefix in ${messages.drop(from)}")
        }
    }
}

/** The game's activity: hands activity and permission results on to the SDK, as a game does. */
open class GameActivity : Activity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PushManager.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AuthManager.instance.onActivityResult(requestCode, resultCode, data)
    }
}
