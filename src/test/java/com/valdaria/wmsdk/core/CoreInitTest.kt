package com.valdaria.wmsdk.core

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class CoreInitTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = PlatformServer.start()
        @AfterClass @JvmStatic fun stopServer() = PlatformServer.stop()
    }

    private fun awaitUnity(prefix: String): String {
        val deadline = System.currentTimeMillis() + 15000
        synchronized(UnityPlayer.messages) {
            while (System.currentTimeMillis() < deadline) {
                UnityPlayer.messages.firstOrNull { it.startsWith(prefix) }?.let { return it }
                (UnityPlayer.messages as Object).wait(200)
            }
        }
        throw AssertionError("no $prefix in ${UnityPlayer.messages}")
    }

    @Test
    fun initFetchesDomains() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperatorName("")
        CorePluginWrapper().initSdk(activity, "app", "key", 1, false, "dev", "en", "N", 1, 0)
        val message = awaitUnity("CoreManager.NativeBridge#1774(")
        assertTrue(message, message.contains("auth.platform.example"))
    }
}
