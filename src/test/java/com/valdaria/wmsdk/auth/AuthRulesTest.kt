/*
 * Checks the parsing and helper rules under the auth jobs one call at a time. requestResult is
 * private, so it is reached by reflection, and its returned CompletionResult is fed a response
 * directly. getAuthError, parseUserInfoJsonObject and AuthUser.toString are checked on literal
 * JSON. createLocale is checked on language tags. The login-type check edits the app's manifest
 * metadata before calling AuthManager.login.
 */
package com.valdaria.wmsdk.auth

import com.google.firebase.auth.FirebaseAuth
import com.kakao.sdk.user.UserApiClient
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.auth.base.WMSDKAuth.PlatformType
import com.valdaria.wmsdk.auth.base.createLocale
import com.valdaria.wmsdk.auth.entity.AuthPlatform
import com.valdaria.wmsdk.auth.entity.AuthUser
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.CompletionResult
import com.valdaria.wmsdk.core.network.NetworkManager
import com.valdaria.wmsdk.core.network.RequestInfo
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The rules the auth jobs rest on: login response handling, server errors, user info, locale, login types. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest : SdkTest() {
    private val platform = AuthPlatform()

    /** What requestResult (the login, guest login and auto-login handler) reports for a response. */
    private fun requestResult(response: String?): Pair<Int, String> {
        // Found by its parameter types: the (Int, String) completion, the RequestInfo and a String
        // name. invoke returns the CompletionResult whose onSuccess handles the response.
        val method = AuthPlatform::class.java.getDeclaredMethod(
            "requestResult", Function2::class.java, RequestInfo::class.java, String::class.java
        ).apply { isAccessible = true }
        val result = LinkedBlockingQueue<Pair<Int, String>>()
        val completion: (Int, String) -> Unit = { code, data -> result.put(code to data) }
        // Only passed through to requestResult. No request is made, because the response goes
        // straight to onSuccess.
        val request = RequestInfo(NetworkManager.HttpMethod.POST, "https://auth.platform.example/auth/login", "", null)
        @Suppress("UNCHECKED_CAST")
        (method.invoke(platform, completion, request, "login") as CompletionResult<String?>).onSuccess(response)
        // A queue, in case the completion runs on another thread.
        return result.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no result")
    }

    @Test
    fun requestResultTokenAndStatusBranches() {
        // authReady is needed because a successful response must be stored for the user.
        authReady()
        val failed = """{"status":0,"error":{"errorCode":-101,"errorType":"InvalidToken","errorDescription":"unknown pair"}}"""
        // With status 0, the error object's errorCode and errorDescription become the result.
        assertEquals(-101 to "unknown pair", requestResult(failed))
        val noRefresh = """{"status":1,"result":{"token_info":{"access_token":"a","expires_in":"60"}}}"""
        // With status 1 but no refresh_token, the result is 1003, and its data names both tokens
        // with the refresh token empty.
        assertEquals(1003 to "accessToken: a refreshToken: ", requestResult(noRefresh))
        // A null response gives 1005.
        assertEquals(1005, requestResult(null).first)
    }

    @Test
    fun getAuthErrorReadsTheErrorObject() {
        val error = """{"status":0,"error":{"errorCode":-142,"errorType":"AlreadyExistsUser","errorDescription":"taken"}}"""
        assertEquals(AuthPlatform.AuthError(-142, "AlreadyExistsUser", "taken"), platform.getAuthError(error))
        // A missing errorDescription becomes an empty string.
        assertEquals(AuthPlatform.AuthError(-7, "T", ""), platform.getAuthError("""{"error":{"errorCode":-7,"errorType":"T"}}"""))
        // With no error object, the result is 1005 with empty type and description.
        assertEquals(AuthPlatform.AuthError(1005, "", ""), platform.getAuthError("""{"status":0}"""))
    }

    @Test
    fun parseUserInfoJsonObjectMapsTheUser() {
        val user = AuthUser()
        // blocked 1 reads as true, quit 2 as false and join_type 7 as Kakao.
        platform.parseUserInfoJsonObject("""{"user_info":{"user_id":"7","blocked":1,"quit":2,"join_type":7}}""", user)
        assertEquals(listOf("7", true, false, "Kakao"), listOf(user.platformUid, user.isBlocked, user.isQuit, user.provider))
        platform.parseUserInfoJsonObject("""{"user_info":{"user_id":"8","blocked":0,"quit":1,"join_type":5}}""", user)
        // quit 1 reads as true, and join_type 5 maps to None.
        assertEquals(listOf(false, true, "None"), listOf(user.isBlocked, user.isQuit, user.provider))
        // Without a user it only checks the fields; join_type is then not needed.
        platform.parseUserInfoJsonObject("""{"user_info":{"user_id":"9","blocked":0,"quit":0}}""", null)
        assertThrows(JSONException::class.java) {
            // Even without a user, a missing blocked field throws JSONException.
            platform.parseUserInfoJsonObject("""{"user_info":{"user_id":"9","quit":0}}""", null)
        }
    }

    @Test
    fun createLocaleMatchesIgnoringCase() {
        // The tag is matched ignoring case: ZH-HANT gives zh_TW, and an unmatched tag such as fr
        // falls back to en.
        assertEquals(Locale("zh", "TW"), createLocale("ZH-HANT"))
        assertEquals(Locale("ko"), createLocale("ko"))
        assertEquals(Locale("en"), createLocale("fr"))
    }

    @Test
    fun isSupportedLoginTypeReadsTheManifestFlag() {
        val activity = authReady()
        val metaData = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo.metaData
        metaData.putBoolean("IsActiveFacebook", false)
        metaData.putBoolean("IsActiveApple", true)
        // A string "TRUE" counts as enabled, like the boolean true.
        metaData.putString("IsActiveKakao", "TRUE")
        FirebaseAuth.getInstance().setSignInAccount(null)
        // With no Apple or Kakao account set, the enabled types' pages cancel.
        UserApiClient.instance.signInAccount = null
        val codes = LinkedBlockingQueue<Int>()
        for (type in listOf(PlatformType.Facebook, PlatformType.Apple, PlatformType.Kakao)) {
            // The codes arrive in call order: Facebook, Apple, Kakao.
            AuthManager.instance.login(activity, type) { code, _ -> codes.put(code) }
        }
        // false disables Facebook; a boolean true or "TRUE" enables Apple and Kakao, whose pages are then cancelled.
        assertEquals(listOf(1007, 1001, 1001), List(3) { codes.poll(20, TimeUnit.SECONDS) })
    }

    @Test
    fun userToStringIsJson() {
        // Quotes and a backslash in the name must survive the JSON round trip.
        val user = AuthUser().apply { clear(); name = "Ann \"Ace\" \\ Lee" }
        val json = JSONObject(user.toString())
        assertEquals("Ann \"Ace\" \\ Lee", json.getString("name"))
        // After clear, userInfos is an empty JSON object.
        assertEquals(0, json.getJSONObject("userInfos").length())
    }
}
