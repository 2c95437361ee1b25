package com.kakao.sdk.user

import android.content.Context
import android.util.Base64
import com.kakao.sdk.common.KakaoSdk
import org.json.JSONObject

/**
 * Stand-in for the Kakao SDK's user API (UserApiClient, with its OAuthToken, User and Account):
 * the account that signs in is the one the host gives in signInAccount before the login (its Kakao
 * login page); with none, the login ends as cancelled by the user. There is no KakaoTalk app on
 * this device, so logins go through the Kakao account page.
 */
class UserApiClient private constructor() {
    companion object {
        private val client = UserApiClient()

        val instance: UserApiClient
            get() {
                checkNotNull(KakaoSdk.appKey) { "KakaoSdk is not initialized" }
                return client
            }
    }

    /** The account the host signs in with at the next login; null: the user cancels. */
    var signInAccount: User? = null
    private var signedIn: User? = null
    private var issued = 0

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) =
        login(callback)

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) =
        login(callback)

    private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
        val account = signInAccount ?: return callback(null, IllegalStateException("user cancelled"))
        signedIn = account
        callback(OAuthToken(idToken(account)), null)
    }

    /** An OpenID token whose payload names the account (sub) and the app it was issued to (aud). */
    private fun idToken(account: User): String {
        val payload = JSONObject().put("sub", account.id.toString()).put("aud", KakaoSdk.appKey).put("n", ++issued)
        fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return encode("""{"alg":"none"}""") + "." + encode(payload.toString()) + ".kakao"
    }

    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        val user = signedIn ?: return callback(null, IllegalStateException("not logged in"))
        callback(user, null)
    }

    fun logout(callback: (error: Throwable?) -> Unit) {
        signedIn = null
        callback(null)
    }
}

/** The tokens of a Kakao login. */
class OAuthToken(val idToken: String?)

/** A Kakao user. */
class User(val id: Long?, val kakaoAccount: Account?)

/** The profile of a Kakao account. */
class Account(val name: String?, val email: String?)
