/*
 * Signs a user in with Apple through Firebase OAuth and reports each outcome through a Result
 * callback. It either resumes a Firebase sign-in that is already pending or launches the
 * provider's sign-in activity. login passes the Firebase user to loginCompletion, which copies
 * name, email and ID token into the shared AuthManager user and then signs in to the platform
 * server. link instead sends the Firebase ID token to AuthPlatform.linkGuest, and on failure signs
 * out of Firebase and maps the server code.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import android.content.Context
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

internal class AuthApple: AuthBase {
    /**
     * Both fields name the Apple entry of PlatformType; provider is also stored on the user record
     * and passed to linkGuest.
     */
    override var platformName: String = WMSDKAuth.PlatformType.Apple.name
    override var provider: WMSDKAuth.PlatformType = WMSDKAuth.PlatformType.Apple

    /**
     * 애플 로그인
     * @param activity Activity
     * @param completion
     */
    override fun login(activity: Activity, completion: (Result) -> Unit) {
        loginApple(
            activity = activity,
            onSuccess = { authResult: AuthResult ->
                LogManager.instance.pushLog("login:onSuccess: $authResult")
                loginCompletion(firebaseUser = authResult.user, completion = completion)
            },
            onFailure = { result: Result ->
                LogManager.instance.pushLog("login:onFailure: $result")
                completion(result)
            }
        )
    }

    /**
     * Firebase is signed out before the platform logout runs, and neither call is awaited.
     */
    override fun logout() {
        Firebase.auth.signOut()
        AuthPlatform().logout()
    }

    /**
     * 게스트 계정에 애플 로그인
     * @param activity Activity
     * @param completion
     */
    override fun link(activity: Activity, completion: (Result) -> Unit) {
        loginApple(
            activity = activity,
            onSuccess = { authResult: AuthResult ->
                LogManager.instance.pushLog("linkGuest:onSuccess: $authResult")
                val accessToken: String = authResult.user?.getIdToken(false)?.result?.token ?: ""
                AuthPlatform().linkGuest(provider, accessToken) { result: Result ->
                    if (result.code == WMSDKCore.ResultCode.Success.ordinal) {
                        completion(result)
                    } else {
                        // On any failed link the Firebase session is dropped, so Firebase no
                        // longer holds the Apple sign-in.
                        Firebase.auth.signOut()
                        // Both "already exists" server codes become AlreadyLinkedAccount, and
                        // every other failure becomes LinkGuestError; both keep the server's data.
                        if (result.code == Define.SERVER_ERROR_CODE_ALREADY_EXISTS_USER || result.code == Define.SERVER_ERROR_CODE_ALREADY_LINKED_GUEST) {
                            completion(Result(WMSDKAuth.ErrorCodeAuth.AlreadyLinkedAccount.code, result.data))
                        } else {
                            completion(Result(WMSDKAuth.ErrorCodeAuth.LinkGuestError.code, result.data))
                        }
                    }
                }
            },
            onFailure = { result: Result ->
                LogManager.instance.pushLog("linkGuest:onFailure: $result")
                completion(result)
            }
        )
    }

    /**
     * Task listeners report success with the Firebase AuthResult and failure as an SDK Result, and
     * each call reaches exactly one of the two callbacks.
     */
    private fun loginApple(
        activity: Activity,
        onSuccess: ((AuthResult) -> Unit),
        onFailure: ((Result) -> Unit)) {

        val auth = Firebase.auth
        // A pending result means an earlier provider sign-in is still in progress, so it is
        // consumed here instead of starting a second flow.
        val pendingAuthResult = auth.pendingAuthResult
        if (pendingAuthResult != null) {
            pendingAuthResult
                .addOnSuccessListener { authResult: AuthResult ->
                    LogManager.instance.pushLog("checkPending:onSuccess:$authResult")
                    onSuccess(authResult)
                }
                .addOnFailureListener { e: Exception ->
                    LogManager.instance.pushLog("checkPending:onFailure : $e")
                    onFailure(Result(WMSDKAuth.ErrorCodeAuth.LoginError.code, e.toString()))
                }
        } else {
            // The provider ID comes from NativeBridge.a(867).
            val provider = OAuthProvider.newBuilder(NativeBridge.a(867))

            auth
                .startActivityForSignInWithProvider(activity, provider.build())
                .addOnSuccessListener { result: AuthResult ->
                    LogManager.instance.pushLog("activitySignIn:onSuccess:${result.user}")
                    onSuccess(result)
                }
                .addOnFailureListener { e: Exception ->
                    LogManager.instance.pushLog("activitySignIn:onFailure $e")
                    LogManager.instance.pushLog("activitySignIn:onFailure code :  ${WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code}")

                    val errorMessage = e.message
                    // Cancellation is recognised only by this text in the message, so a null
                    // message or any other text ends as InvalidResponseData with "Unknown Error".
                    if (errorMessage != null && errorMessage.contains("canceled by the user")) {
                        onFailure(Result(WMSDKAuth.ErrorCodeAuth.CancelLogin.code, "CancelLogin"))
                    } else {
                        onFailure(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, "Unknown Error"))
                    }
                }
        }
    }

    /**
     * Each field is overwritten only when Firebase supplies a value, so a missing name or email
     * keeps the value already on the shared user.
     */
    private fun loginCompletion(firebaseUser: FirebaseUser?, completion: (Result) -> Unit) {
        val user = AuthManager.instance.user

        val displayName: String? = firebaseUser?.displayName
        val email: String? = firebaseUser?.email
        val idToken: String? = firebaseUser?.getIdToken(false)?.result?.token

        if (displayName != null) {
            user.name = displayName
        }
        if (email != null) {
            user.email = email
        }
        if (idToken != null) {
            user.idToken = idToken
        }
        user.provider = provider.name

        // An empty idToken means neither this sign-in nor an earlier one supplied a token, and the
        // call ends with InvalidIdToken.
        if (user.idToken.isNotEmpty()) {
            // AuthApple does not override isValidAccessToken, so the interface default returns
            // false and the server login below runs.
            if (isValidAccessToken(WMSDKAuth.PlatformType.Apple.name)) {
                completion(Result(0, ""))
            } else {
                AuthPlatform().login(user.idToken) { code: Int, data: String ->
                    if (code == 0) {
                        val context = AuthManager.instance.context ?: return@login
                        val prefs = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
                        prefs.edit().putString(AuthPlatform.CachedKey.KeyProvider.key, WMSDKAuth.PlatformType.Apple.name).apply()
                        completion(Result(0, ""))
                    } else {
                        // Any non-zero server code is forwarded unchanged, together with its data.
                        completion(Result(code, data))
                    }
                }
            }
        } else if (user.idToken.isEmpty()) {
            completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidIdToken.code, ""))
        } else if (user.accessToken.isEmpty()) {
            completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.code, ""))
        } else completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, ""))
    }
}
