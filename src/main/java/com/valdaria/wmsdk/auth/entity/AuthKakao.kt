/*
 * Signs a user in with Kakao, or links a guest account to Kakao, and then passes the Kakao ID
 * token to the SDK's own server. Login uses KakaoTalk app login when it is available and Kakao
 * account login otherwise. On success it stores the token and provider on the shared AuthManager
 * user, fetches the Kakao profile, and lets requestServerLogin finish against the server. Linking
 * uses the same two Kakao login helpers but sends the token to the server link request, and it
 * signs out of Kakao if the server rejects the link. Each path reports its outcome through a
 * single Result completion.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import android.content.Context
import com.kakao.sdk.user.UserApiClient
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.base.WMSDKAuth.ErrorCodeAuth
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.V

class AuthKakao : AuthBase {
    override var provider: WMSDKAuth.PlatformType = WMSDKAuth.PlatformType.Kakao
    override var platformName: String = WMSDKAuth.PlatformType.Kakao.name

    /**
     * The token has to be stored on the shared user before getMyProfile runs, because
     * requestServerLogin reads user.idToken rather than taking the token as an argument.
     */
    override fun login(activity: Activity, completion: (Result) -> Unit) {
        try {
            val isAvailableKakaoTalk = UserApiClient.instance.isKakaoTalkLoginAvailable(activity)
            LogManager.getInstance().pushLog("login: isAvailableKakaoTalk: $isAvailableKakaoTalk")


            if (isAvailableKakaoTalk) {
                loginWithKakaoTalk(activity, onSuccess = {
                    val user = AuthManager.getInstance().user
                    user.idToken = it
                    user.provider = provider.name
                    getMyProfile(completion)

                    LogManager.getInstance().pushLog("login: loginWithKakaoTalk: idpToken received")
                }, onFailure = {
                    completion(it)
                })
            } else {
                loginWithKakaoAccount(activity, onSuccess = {
                    val user = AuthManager.getInstance().user
                    user.idToken = it
                    user.provider = provider.name
                    getMyProfile(completion)

                    LogManager.getInstance().pushLog("login: loginWithKakaoAccount: idpToken received")
                }, onFailure = {
                    completion(it)
                })
            }
        } catch (e: Exception) {
            // Only exceptions thrown right away are caught here, such as from the availability
            // check or from starting the login, and they are reported as NotPrepared. Errors
            // delivered later in Kakao callbacks arrive through onFailure instead. When the
            // exception has no message, its string form is used.
            completion(Result(ErrorCodeAuth.NotPrepared.code, "${e.message?: e}"))
        }
    }

    /**
     * Turns the Kakao callback, which passes a token and an error that can each be null, into one
     * success or failure call.
     */
    private fun loginWithKakaoTalk(
        activity: Activity,
        onSuccess: (idToken: String) -> Unit,
        onFailure: (result: Result) -> Unit
    ) {
        LogManager.getInstance().pushLog("loginWithKakaoTalk:")

        UserApiClient.instance.loginWithKakaoTalk(activity) { token, error ->
            if (error != null) {
                LogManager.getInstance().pushLog(V.a(1146)+"$error")
                // An error whose message contains "cancelled" becomes CancelLogin with an empty
                // message. Any other error becomes InvalidIdToken, with a placeholder text when
                // the error has no message.
                if (error.message?.contains(KAKAO_LOGIN_CANCELLED_MESSAGE) == true) {
                    onFailure(Result(ErrorCodeAuth.CancelLogin.code, ""))
                } else {
                    onFailure(Result(ErrorCodeAuth.InvalidIdToken.code, error.message ?: "error message is null"))
                }

            } else if (token != null) {
                // Callers receive the ID token, not the Kakao access token.
                onSuccess(token.idToken.toString())

            } else {
                // A callback with neither an error nor a token is also treated as an invalid
                // token.
                onFailure(Result(ErrorCodeAuth.InvalidIdToken.code, "token is null"))
            }
        }
    }


    /**
     * Maps errors exactly as loginWithKakaoTalk does, but runs Kakao account login, which the
     * callers use when KakaoTalk login is not available.
     */
    private fun loginWithKakaoAccount(
        activity: Activity,
        onSuccess: (idToken: String) -> Unit,
        onFailure: (result: Result) -> Unit
    ) {
        LogManager.getInstance().pushLog(V.a(63))

        UserApiClient.instance.loginWithKakaoAccount(activity) { token, error ->
            if (error != null) {
                LogManager.getInstance().pushLog(V.a(1453)+"$error")
                if (error.message?.contains(KAKAO_LOGIN_CANCELLED_MESSAGE) == true) {
                    onFailure(Result(ErrorCodeAuth.CancelLogin.code, ""))
                } else {
                    onFailure(Result(ErrorCodeAuth.InvalidIdToken.code, error.message ?: "error message is null"))
                }

            } else if (token != null) {
                onSuccess(token.idToken.toString())
            } else {
                onFailure(Result(ErrorCodeAuth.InvalidIdToken.code, "token is null"))
            }
        }
    }

    /**
     * Kakao sign-out is asynchronous and its result is only logged, so AuthPlatform logout starts
     * without waiting for it.
     */
    override fun logout() {
        kakaoSignOut()
        AuthPlatform().logout()
    }

    /**
     * Unlike login, this does not store the token on the shared user or fetch the profile. The
     * Kakao token goes straight to the server link request.
     */
    override fun link(activity: Activity, completion: (Result) -> Unit) {
        try {
            val isAvailableKakaoTalk = UserApiClient.instance.isKakaoTalkLoginAvailable(activity)
            LogManager.getInstance().pushLog("linkGuest: isAvailableKakaoTalk: $isAvailableKakaoTalk")

            if (isAvailableKakaoTalk) {
                loginWithKakaoTalk(activity, onSuccess = {
                    LogManager.getInstance().pushLog("linkGuest: loginWithKakaoTalk: idpToken received")
                    requestServerLinkGuest(it, completion)
                }, onFailure = {
                    completion(it)
                })
            } else {
                loginWithKakaoAccount(activity, onSuccess = {
                    LogManager.getInstance().pushLog("linkGuest: loginWithKakaoAccount: idpToken received")
                    requestServerLinkGuest(it, completion)
                }, onFailure = {
                    LogManager.getInstance().pushLog("linkGuest:onFailure: $it")
                    completion(it)
                })
            }
        } catch (e: Exception) {
            completion(Result(ErrorCodeAuth.NotPrepared.code, "${e.message?: e}"))
        }
    }

    private fun requestServerLinkGuest(idpToken: String, completion: (Result) -> Unit) {
        val authPlatform = AuthPlatform()
        authPlatform.linkGuest(provider, idpToken) { result ->
            if (result.code == WMSDKCore.ResultCode.Success.ordinal) {
                completion(result)
            } else {
                // Any server failure signs out of the Kakao session before the error is reported.
                kakaoSignOut()
                // Both server codes, for a user that already exists and for a guest that is
                // already linked, map to AlreadyLinkedAccount. Every other failure maps to
                // LinkGuestError. Both forward the server's result data.
                if (result.code == Define.SERVER_ERROR_CODE_ALREADY_EXISTS_USER || result.code == Define.SERVER_ERROR_CODE_ALREADY_LINKED_GUEST) { // 이미 링크된 외부 계정
                    completion(Result(ErrorCodeAuth.AlreadyLinkedAccount.code, result.data))
                } else { // 게스트에서 계정 링크에 실패하였습니다.
                    completion(Result(ErrorCodeAuth.LinkGuestError.code, result.data))
                }
            }
        }
    }

    /**
     * Works from the token that login stored on the shared user. If isValidAccessToken accepts the
     * Kakao provider, it completes with code 0 and skips the server call.
     */
    private fun requestServerLogin(completion: (Result) -> Unit) {
        val user = AuthManager.getInstance().user

        if (user.idToken.isNotEmpty()){
            if(isValidAccessToken(WMSDKAuth.PlatformType.Kakao.name)) {
                completion(Result(0, ""))
            } else {
                val authPlatform = AuthPlatform()
                // 1. 서버로 login 시도
                authPlatform.login(user.idToken) { code, message ->
                    if (code == 0 ) {
                        // When AuthManager has no context, the callback returns at this point and
                        // completion is not called.
                        val context = AuthManager.getInstance().context ?: return@login
                        val preferences = context.getSharedPreferences(
                            "com.valdaria.wmsdk", Context.MODE_PRIVATE
                        )
                        with(preferences) {
                            // Records Kakao as the provider in the private "com.valdaria.wmsdk"
                            // preferences. Because apply writes in the background, completion can
                            // run before the write finishes.
                            edit().putString(AuthPlatform.CachedKey.KeyProvider.key, WMSDKAuth.PlatformType.Kakao.name).apply()
                        }
                        completion(Result(code, ""))
                    } else {
                        completion(Result(code, message))
                    }
                }
            }

        } else {
            if (user.idToken.isEmpty()) { // 로그인 후 idToken이 생성되지 않았으면 오류처리
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidIdToken.code, ""))
            } else if (user.accessToken.isEmpty()) { // 로그인 후 accessToken이 없으면 오류 처리
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.code, ""))
            } else {
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, ""))
            }
        }
    }

    private fun getMyProfile(
        completion: (result: Result) -> Unit
    ) {
        // Loads the Kakao profile. If it fails, the error is only logged and the flow goes no
        // further.
        UserApiClient.instance.me { user, error ->

            if (error != null) {
                LogManager.getInstance().pushLog(V.a(695)+"$error")
            } else if (user != null) {
                LogManager.getInstance().pushLog("[getMyProfile] getMyProfile is success.")
                //user string 변환
                val authUser = AuthManager.getInstance().user
                val uid = user.id.toString()
                val name = user.kakaoAccount?.name
                val email = user.kakaoAccount?.email

                // Each field replaces the stored value only when Kakao returns something
                // non-empty, so a missing name, email or kakaoAccount leaves the earlier values in
                // place.
                if (uid.isNotEmpty()) {
                    authUser.uid = uid
                    LogManager.getInstance().pushLog("[getMyProfile] uid : $uid")
                }
                if (!name.isNullOrEmpty()) {
                    authUser.name = name
                    LogManager.getInstance().pushLog("[getMyProfile] name : $name")
                }
                if (!email.isNullOrEmpty()) {
                    authUser.email = email
                    LogManager.getInstance().pushLog("[getMyProfile] email : $email")
                }

                // 1. 서버로 login 시도
                requestServerLogin(completion)
            }
        }
    }

    /**
     * Public, so callers outside login and link can also end the Kakao session. The SDK call
     * reports its result asynchronously and only logs it. A synchronous exception is logged as a
     * NotPrepared result in JSON form and is not rethrown.
     */
    fun kakaoSignOut() {
        try {
            UserApiClient.instance.logout { error ->
                if (error != null) {
                    LogManager.getInstance().pushLog(V.a(1574)+"$error")
                }
                else {
                    LogManager.getInstance().pushLog("kakaoSignOut: Logout is success")
                }
            }
        } catch (e: Exception) {
            LogManager.getInstance().pushLog(Result(ErrorCodeAuth.NotPrepared.code, "${e.message?: e}").toJson())
        }
    }

    companion object {
        /**
         * Matched as a case-sensitive substring of the Kakao error message, not as an exact error
         * type.
         */
        const val KAKAO_LOGIN_CANCELLED_MESSAGE = "cancelled"
    }
}
