/*
 * Tests core rules one unit at a time: host URL storage in SdkConfigRepository, the check of the
 * domain reply during init, NetworkManager's retries and error reports, device parameter
 * formatting and the level-up event's parameters. Several tests first run a real init, so the
 * preferences and CoreManager hold what a game would see. NetworkManager results arrive on its own
 * callbacks and are read through blocking queues with a 20 second limit.
 */
package com.valdaria.wmsdk.core

import android.content.Context
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType
import com.valdaria.wmsdk.core.base.WMSDKCore.ErrorCode
import com.valdaria.wmsdk.core.configuration.SdkConfigRepository
import com.valdaria.wmsdk.core.configuration.SdkInfo
import com.valdaria.wmsdk.core.firebase.EventLevelUp
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.NetworkManager.NetworkRequestResult
import com.valdaria.wmsdk.core.network.RequestInfo
import com.valdaria.wmsdk.core.platform.DeviceInfo
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import gualrdi.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest : SdkTest() {
    @Test
    fun setHostUrlsNeedsAllFourHostsAndJson() {
        val prefs = initCore().getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        // Built directly rather than by init, yet it writes to the same preferences init filled,
        // as the checks below show.
        val repository = SdkConfigRepository(SdkInfo("app", "key", BuildType.Alpha, false, "previous hosts"))

        // A reply that lacks a host fails with NetworkError, names the missing key in its data and
        // leaves the stored hosts untouched.
        val missing = repository.setHostUrls("{\"auth\":\"https://a.example\",\"account\":\"x\",\"payment\":\"x\"}")
        assertEquals(ErrorCode.NetworkError.code, missing.code)
        assertTrue(missing.data.contains("pushUrl"))
        assertEquals("https://auth.platform.example", prefs.getString("auth", null)) // nothing written

        // Malformed JSON is a ClientError rather than a NetworkError.
        assertEquals(ErrorCode.ClientError.code, repository.setHostUrls("{not json").code)

        // An empty string is also a NetworkError, but unlike a missing host it clears the stored
        // auth host and empties hostUrls.
        assertEquals(ErrorCode.NetworkError.code, repository.setHostUrls("").code)
        assertFalse(prefs.contains("auth"))
        assertEquals("", repository.sdkInfo.hostUrls)
    }

    @Test
    fun domainsWithoutStatusOrResultFailInit() {
        // The status field name is read from the native string table and used as a JSON key.
        val status = NativeBridge.getString(735)
        val hosts = "{\"auth\":\"https://auth.platform.example\"}"
        // One body lacks the status field and the other lacks result, and each makes init fail
        // with code 3.
        for (body in listOf("{\"result\":$hosts}", "{\"$status\":1}")) {
            answering({ PlatformServer.Response(200, body) }) {
                val from = UnityPlayer.messages.size
                CorePluginWrapper().initSdk(gameActivity(), "app", "key", 1, false, "dev", "en", "N", 1, 0)
                awaitUnity("CoreManager.OnSdkInitFail({\"code\":3", from)
            }
        }
    }

    @Test
    fun networkManagerRetriesThenReportsTheError() {
        val results = LinkedBlockingQueue<NetworkRequestResult>()
        fun request(url: String, tries: Int): NetworkRequestResult {
            NetworkManager().request(RequestInfo(NetworkManager.HttpMethod.GET, url, "", mapOf("Authorization" to "Bearer app:"), tries)) { results.add(it) }
            // poll gives null after the timeout, and !! turns that into a test failure instead of
            // a hang.
            return results.poll(20, TimeUnit.SECONDS)!!
        }
        val sent = PlatformServer.received.size

        val missing = request("https://dev-branch.platform.example/sdk/missing/", 2) as NetworkRequestResult.Error
        assertEquals(ErrorCode.NetworkError, missing.errorCode)
        assertEquals(404, missing.httpStatus)
        assertTrue(missing.body.contains("NotFound"))
        // With 2 tries, the 404 is requested twice before the error is reported, while the 200
        // below is requested only once.
        assertEquals(2, PlatformServer.received.drop(sent).count { it.contains("/sdk/missing") })

        val found = request("https://dev-branch.platform.example/sdk/branch/domains", 2) as NetworkRequestResult.Success
        assertEquals(200, found.httpStatus)
        assertEquals(1, PlatformServer.received.drop(sent).count { it.contains("/sdk/branch/domains") })

        // A malformed URL never reaches the server: the status is 0 and the message names the
        // exception.
        val invalid = request("not a url", 1) as NetworkRequestResult.Error
        assertEquals(0, invalid.httpStatus)
        assertTrue(invalid.message.contains("MalformedURLException"))

        val errors = LinkedBlockingQueue<String>()
        // The Builder refuses a plain http URL through onError with "Invalid Url.".
        NetworkManager.Builder(RequestInfo(NetworkManager.HttpMethod.GET, "http://dev-branch.platform.example/sdk/branch/domains", "", null), object : CompletionResult<String> {
            override fun onSuccess(result: String) { errors.add(result) }
            override fun onError(error: String) { errors.add(error) }
        }).build().request()
        assertEquals("Invalid Url.", errors.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun deviceInfoParametersSkipEmptyFields() {
        val game = initCore(language = "ko")
        val info = CoreManager.getInstance().deviceInfo!!
        val parameters = info.toParameters()
        // Parameters are "key=value" pairs joined by "; ", starting with uuid and os and ending
        // with rooting.
        assertTrue(parameters, parameters.startsWith("uuid=${info.uuid}; os=Android; "))
        assertTrue(parameters, parameters.contains("; language=ko; ") && parameters.contains("; carrier=wifi; "))
        assertTrue(parameters, parameters.endsWith("; rooting=0"))
        // Emptied fields are left out entirely rather than written with an empty value.
        info.ip = ""
        info.locale = ""
        assertFalse(info.toParameters().contains("client-ip=") || info.toParameters().contains("locale="))
        // A new DeviceInfo on the same activity reads back the same uuid.
        assertEquals(info.uuid, DeviceInfo(game).uuid) // kept in the preferences
    }

    @Test
    fun levelUpNeedsACharacter() {
        val level = NativeBridge.getString(545)
        // A JSON object without a character and text that is not JSON both give null.
        assertNull(EventLevelUp().toParameters("{\"$level\":3}"))
        assertNull(EventLevelUp().toParameters("level 3"))
        // With a character but no level, the level field is written as 0.
        assertEquals(0, EventLevelUp().toParameters("{\"character\":\"Ace\"}")!!.getInt(level))
    }
}
