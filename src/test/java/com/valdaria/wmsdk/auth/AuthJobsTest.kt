/*
 * Drives each auth job (init, login, TOTP, auto-login, link, logout, terms, profile and the
 * Kotlin-only calls) through the Unity wrapper AuthPluginWrapper and the Unreal wrapper
 * PluginWrapper, then checks the callback message each one sends. Every job records the size of
 * the message list before its call and waits for the first later message with a broad prefix, so a
 * Fail or Cancel is caught and reported instead of timing out. Sign-in pages the SDK starts for a
 * result are answered through handBack or runStarted. Kakao and Apple accounts are put on
 * UserApiClient and FirebaseAuth before their calls. All tests share the AuthManager singleton and
 * the kept guest id, so their order of steps matters.
 */
package com.valdaria.wmsdk.auth

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.kakao.sdk.user.Account
import com.kakao.sdk.user.User
import com.kakao.sdk.user.UserApiClient
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.auth.base.WMSDKAuth.PlatformType
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.auth.plugin.AuthPluginWrapper
import com.valdaria.wmsdk.auth.plugin.PluginWrapper
import com.valdaria.wmsdk.auth.view.LoginActivity
import com.valdaria.wmsdk.auth.view.TOTPLoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unreal.UnrealHost
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The auth jobs, each from its start through the Unity and Unreal wrappers. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : SdkTest() {
    /**
     * Unity calls go through this instance, while Unreal calls go straight to PluginWrapper.
     */
    private val unity = AuthPluginWrapper()
    /**
     * Its toIntent is the data handed back as the Google sign-in page's RESULT_OK answer.
     */
    private val google = GoogleSignInAccount("g-100", "ann@example.com", "Ann", "google-id-token-ann")

    /** Calls the Unity wrapper and returns the first message starting with prefix, checking it starts with expected. */
    private fun unity(prefix: String, expected: String, call: () -> Unit): String {
        // Taken before the call, so a message with the same prefix from an earlier step is
        // skipped; awaitUnity drops the first `from` entries.
        val from = UnityPlayer.messages.size
        call()
        // The wait uses the wide prefix, for example "OnLogin", which matches Success, Fail and
        // Cancel. The assertion then fails with the actual message text when the outcome is not
        // the expected one.
        return awaitUnity("AuthManager.$prefix", from).also { assertTrue(it, it.startsWith("AuthManager.$expected")) }
    }

    /**
     * Same as the Unity helper, but Unreal messages read "auth:method(data)". An empty prefix
     * takes the next message of any method.
     */
    private fun unreal(prefix: String, expected: String, call: () -> Unit): String {
        val from = UnrealHost.messages.size
        call()
        return awaitUnreal("auth:$prefix", from).also { assertTrue(it, it.startsWith("auth:$expected")) }
    }

    /**
     * The payload is the signed-in user's JSON, which later steps read for provider and
     * platformUid.
     */
    private fun guestLogin(activity: Activity) =
        payload(unity("OnLogin", "OnLoginSuccess(") { unity.login(activity, PlatformType.Guest) })

    /**
     * A new guest on this device. The SDK's clearGuestId clears the preferences file a hidden string
     * names (here NativeBridge#1808), so after a link the linked guest's id stays kept; it is
     * dropped here as on a fresh install.
     */
    private fun forgetGuest(activity: Activity) =
        activity.getSharedPreferences("com.valdaria.wmsdk", 0).edit().remove("guest_id").commit()

    /** The result code of a Kotlin-only AuthManager call. */
    private fun code(call: ((Int) -> Unit) -> Unit): Int {
        // A queue, because the callback may run on another thread than the test.
        val result = LinkedBlockingQueue<Int>()
        call { result.put(it) }
        // poll returns null after 20 seconds without a result, which becomes an AssertionError.
        return result.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no result")
    }

    @Test
    fun initSdk() {
        // The game activity alone, without authReady, so initSdk here is the first auth init.
        val activity = gameActivity()
        val ok = unity("OnSdkInit", "OnSdkInitSuccess(") { unity.initSdk(activity) }
        assertEquals(0, payload(ok).getInt("code"))
        // A null activity fails with code 1000, which Unity gets inside its JSON payload.
        assertEquals(1000, payload(unity("OnSdkInit", "OnSdkInitFail(") { unity.initSdk(null) }).getInt("code"))
        // Unreal gets the code bare inside the parentheses: 0 on success, 1000 for a null
        // activity.
        unreal("OnSdkInit", "OnSdkInitSuccess(0)") { PluginWrapper.initSdk(activity) }
        unreal("OnSdkInit", "OnSdkInitFail(1000)") { PluginWrapper.initSdk(null) }
    }

    @Test
    fun loginThroughTheChooser() {
        val activity = authReady()
        // No guest id kept: Guest asks first.
        val user = unity("OnLogin", "OnLoginSuccess(") {
            // Login without a type opens LoginActivity, the chooser, instead of a provider's page.
            unity.login(activity)
            runStarted(activity, LoginActivity::class.java) { login ->
                val shown = listOf(R.id.btn_login_google, R.id.btn_login_apple, R.id.btn_login_facebook, R.id.btn_login_kakao, R.id.btn_login_guest)
                assertTrue(shown.all { login.findViewById<View>(it).visibility == View.VISIBLE })
                login.findViewById<View>(R.id.btn_login_guest).performClick()
                // With no guest id kept, Guest first shows a confirmation dialog, and its positive
                // button lets the login go on.
                ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_positive_button).performClick()
            }
        }
        assertEquals("guest", payload(user).getString("provider"))
        // The guest id is kept: Guest goes straight on (Unreal).
        unity.logout()
        // Kept so that, after the second Guest tap, the identity check at the end shows that no
        // new dialog was opened.
        val dialog = ShadowDialog.getLatestDialog()
        unreal("OnLogin", "OnLoginSuccess(") {
            PluginWrapper.login(activity)
            runStarted(activity, LoginActivity::class.java) { it.findViewById<View>(R.id.btn_login_guest).performClick() }
        }
        assertTrue(dialog === ShadowDialog.getLatestDialog())
        unity.logout()
        unity("OnLogin", "OnLoginCancel(") {
            unity.login(activity)
            // The chooser's cancel button ends in OnLoginCancel, not a failure.
            runStarted(activity, LoginActivity::class.java) { it.findViewById<View>(R.id.btn_cancel_login).performClick() }
        }
    }

    @Test
    fun loginWithEachType() {
        val activity = authReady()
        assertEquals("guest", guestLogin(activity).getString("provider"))
        unity.logout()
        val googleUser = unity("OnLogin", "OnLoginSuccess(") {
            unity.login(activity, PlatformType.Google)
            // Google's page is answered with RESULT_OK and the account intent; the provider and
            // email in the payload come from that account.
            handBack(activity, Activity.RESULT_OK, google.toIntent())
        }
        assertEquals("google", payload(googleUser).getString("provider"))
        assertEquals("ann@example.com", payload(googleUser).getString("email"))
        unity.logout()
        unreal("OnLogin", "OnLoginSuccess(") {
            PluginWrapper.login(activity, PlatformType.Facebook)
            // Facebook's page is answered with an access token extra.
            handBack(activity, Activity.RESULT_OK, android.content.Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1"))
        }
        PluginWrapper.logout()
        // Kakao starts no activity for a result, so the account is set before the call and login
        // finishes without handBack.
        UserApiClient.instance.signInAccount = User(4242L, Account("Kim", "kim@example.com"))
        val kakaoUser = unity("OnLogin", "OnLoginSuccess(") { unity.login(activity, PlatformType.Kakao) }
        assertEquals("kakao", payload(kakaoUser).getString("provider"))
        unity.logout()
        // With no account from the host, Apple's page is cancelled.
        FirebaseAuth.getInstance().setSignInAccount(null)
        // With no Apple account set, the page cancels and Unreal gets code 1001.
        unreal("OnLogin", "OnLoginCancel(1001)") { PluginWrapper.login(activity, PlatformType.Apple) }
        FirebaseAuth.getInstance().setSignInAccount(FirebaseUser("apple-7", "Ann", "ann@apple.example"))
        assertEquals("apple", payload(unity("OnLogin", "OnLoginSuccess(") { unity.login(activity, PlatformType.Apple) }).getString("provider"))
        unity.logout()
        // Weplat fails with code 1007, the same code AuthRulesTest gets for a login type switched
        // off in the manifest.
        unity("OnLogin", "OnLoginFail({ \"code\": 1007") { unity.login(activity, PlatformType.Weplat) }
    }

    /**
     * A request not for the main frame, used as the failing image below.
     */
    private val subResource = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://tracker.example/pixel.png")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
    /**
     * A host-lookup error paired with a sub-resource request; it must not replace the shown page.
     */
    private val hostLookupFailed = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun totp() {
        val activity = authReady()
        guestLogin(activity)
        // Each pair is what the TOTP page reports through onResultForTotp and the callback it
        // should produce. Code 0 cancels. Code -1 fails with 1010 and the page's message as data.
        // Text that is not JSON also fails with 1010. Code 1 succeeds.
        val pages = listOf(
            """{"code":0,"message":"closed"}""" to "OnLoginCancel(",
            """{"code":-1,"message":"wrong code","error":{"errorCode":-7}}""" to "OnLoginFail({ \"code\": 1010, \"data\": \"wrong code\"",
            "not json" to "OnLoginFail({ \"code\": 1010",
            """{"code":1,"message":"verified"}""" to "OnLoginSuccess("
        )
        for ((page, expected) in pages) {
            // Only the success case runs through Unreal, so the success comes last and ends the
            // required verification that the final assertion checks.
            val viaUnreal = expected.startsWith("OnLoginSuccess")
            // Both helpers take the same arguments, so either can be called through one reference.
            val wrapper = if (viaUnreal) ::unreal else ::unity
            wrapper("OnLogin", expected) {
                if (viaUnreal) PluginWrapper.login(activity, PlatformType.Totp) else unity.login(activity, PlatformType.Totp)
                runStarted(activity, TOTPLoginActivity::class.java) { totp ->
                    val url = shadowOf(totp.findViewById<WebView>(R.id.totp_web_view)).lastLoadedUrl
                    // The page is loaded with the language given to core's initSdk ("en") and
                    // type=android.
                    assertEquals("https://auth.platform.example/totp/verify?lang=en&type=android", url)
                    // An image of the page that fails host lookup leaves the page shown.
                    val web = totp.findViewById<WebView>(R.id.totp_web_view)
                    shadowOf(web).webViewClient.onReceivedError(web, subResource, hostLookupFailed)
                    assertEquals(url, shadowOf(web).lastLoadedUrl)
                    totp.onResultForTotp(page)
                }
            }
        }
        // After a successful verification, the user no longer needs one.
        assertFalse(AuthManager.instance.user.isVerificationRequired)
    }

    @Test
    fun checkAutoLogin() {
        val activity = authReady()
        // Before any login, auto-login fails: Unity gets a Fail payload and Unreal gets code 1003.
        unity("OnCheckAutoLogin", "OnCheckAutoLoginFail(") { unity.checkAutoLogin() }
        unreal("OnCheckAutoLogin", "OnCheckAutoLoginFail(1003)") { PluginWrapper.checkAutoLogin() }
        guestLogin(activity)
        unity("OnCheckAutoLogin", "OnCheckAutoLoginSuccess(") { unity.checkAutoLogin() }
        // The empty prefix takes the next Unreal message whatever its method, and the expected
        // text is matched exactly as written.
        unreal("", "NativeBridge#1099(0)") { PluginWrapper.checkAutoLogin() }
    }

    @Test
    fun linkGuest() {
        val activity = authReady()
        val google = GoogleSignInAccount("g-15", "cy@example.com", "Cy", "google-id-token-cy")
        // Kept to show that the linked Google account later signs in as this same guest.
        val guestId = guestLogin(activity).getString("platformUid")
        unity("OnLink", "OnLinkSuccess({ \"code\": 0") {
            unity.link(activity, PlatformType.Google)
            handBack(activity, Activity.RESULT_OK, google.toIntent())
        }
        // After a successful link, the user is no longer logged in.
        assertFalse(unity.isLoggined)
        // The Google account now signs in as the linked guest.
        val linked = unity("OnLogin", "OnLoginSuccess(") {
            unity.login(activity, PlatformType.Google)
            handBack(activity, Activity.RESULT_OK, google.toIntent())
        }
        assertEquals(guestId, payload(linked).getString("platformUid"))
        // While the Google user is signed in, linking Apple fails with 1007 through both wrappers.
        unity("OnLink", "OnLinkFail({ \"code\": 1007") { unity.link(activity, PlatformType.Apple) }
        unreal("OnLink", "OnLinkFail({ \"code\": 1007") { PluginWrapper.link(activity, PlatformType.Apple) }
        unity.logout()
        // Dropping the kept guest id makes the next guest login a new guest.
        forgetGuest(activity)
        // A new guest cannot take the linked Google account.
        assertNotEquals(guestId, guestLogin(activity).getString("platformUid"))
        // The Google account is already linked to the first guest, so linking it to the new guest
        // fails with 1114.
        unity("OnLink", "OnLinkFail({ \"code\": 1114") {
            unity.link(activity, PlatformType.Google)
            handBack(activity, Activity.RESULT_OK, google.toIntent())
        }
        // With an Apple account set, the new guest can link Apple.
        FirebaseAuth.getInstance().setSignInAccount(FirebaseUser("apple-15", "Bo", "bo@apple.example"))
        unreal("OnLink", "OnLinkSuccess({ \"code\": 0") { PluginWrapper.link(activity, PlatformType.Apple) }
        // Each further link starts from a fresh guest, so no earlier link is in the way.
        forgetGuest(activity)
        guestLogin(activity)
        unity("OnLink", "OnLinkSuccess({ \"code\": 0") {
            unity.link(activity, PlatformType.Facebook)
            handBack(activity, Activity.RESULT_OK, android.content.Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-15"))
        }
        forgetGuest(activity)
        guestLogin(activity)
        // A Kakao account with no email still links.
        UserApiClient.instance.signInAccount = User(1515L, Account("Lee", null))
        unreal("OnLink", "OnLinkSuccess({ \"code\": 0") { PluginWrapper.link(activity, PlatformType.Kakao) }
    }

    @Test
    fun logout() {
        val activity = authReady()
        UserApiClient.instance.signInAccount = User(1616L, Account("Park", "park@example.com"))
        unreal("OnLogin", "OnLoginSuccess(") { PluginWrapper.login(activity, PlatformType.Kakao) }
        assertTrue(PluginWrapper.isLoggined())
        unreal("OnLogout", "OnLogoutSuccess(0)") { PluginWrapper.logout() }
        assertFalse(PluginWrapper.isLoggined())
        // Logout clears the stored access token to an empty string.
        assertEquals("", AuthManager.instance.user.accessToken)
        // With the token cleared, auto-login fails as it does before any login.
        unity("OnCheckAutoLogin", "OnCheckAutoLoginFail(") { unity.checkAutoLogin() }
        guestLogin(activity)
        unity("OnLogout", "OnLogoutSuccess(") { unity.logout() }
        assertFalse(unity.isLoggined)
    }

    @Test
    fun terms() {
        val activity = authReady()
        // Agreeing to terms before any login fails.
        unity("OnAgreeTerms", "OnAgreeTermsFail(") { unity.agreeTerms() }
        guestLogin(activity)
        assertFalse(unity.isAgreedTerms)
        unity("OnAgreeTerms", "OnAgreeTermsSuccess(") { unity.agreeTerms() }
        assertTrue(unity.isAgreedTerms)
        // Unreal's terms answer comes under the name shown in the expected text, with code 0.
        unreal("", "NativeBridge#1102(0)") { PluginWrapper.agreeTerms() }
        // The platform keeps the agreement for the same guest's next login.
        unity.logout()
        guestLogin(activity)
        // No forgetGuest ran, so the same guest signs in again, and the platform still reports the
        // earlier agreement.
        assertTrue(PluginWrapper.isAgreedTerms())
    }

    @Test
    fun profileAndUserInfo() {
        val activity = authReady()
        assertFalse(unity.isLoggined)
        // Unreal's profile failure carries nothing inside the parentheses.
        unreal("OnGetMyProfile", "OnGetMyProfileFail()") { PluginWrapper.getMyProfile() }
        unity("OnGetUserInfo", "OnGetUserInfoFail(") { unity.getUserInfo() }
        val user = guestLogin(activity)
        assertTrue(PluginWrapper.isLoggined())
        val profile = unity("OnGetMyProfile", "OnGetMyProfileSuccess(") { unity.getMyProfile() }
        assertEquals(user.getString("platformUid"), payload(profile).getString("platformUid"))
        // The user info nests user_info.user_id, which equals the login's platformUid.
        val info = unreal("", "NativeBridge#1105(") { PluginWrapper.getUserInfo() }
        assertEquals(user.getString("platformUid"), payload(info).getJSONObject("user_info").getString("user_id"))
    }

    @Test
    fun kotlinOnlyCalls() {
        val activity = authReady()
        guestLogin(activity)
        val auth = AuthManager.instance
        // The token before the refresh, compared with the new one below.
        val expired = auth.user.accessToken
        // Each method reference gets the callback that fills the queue in code; 0 means success.
        assertEquals(0, code(auth::extendAccessToken))
        // The new pair is kept: the stored token, which isValid reads back, is the new one.
        assertTrue(auth.user.isValid())
        assertNotEquals(expired, auth.user.accessToken)
        assertEquals(0, code(auth::otpLogin))
        assertEquals(0, code(auth::verityUserId))
        assertEquals(0, code(auth::deactivate))
        assertEquals(0, code(auth::deactivateRevoke))
        // Revoking again fails: the user is active again.
        assertEquals(-143, code(auth::deactivateRevoke))
    }
}
