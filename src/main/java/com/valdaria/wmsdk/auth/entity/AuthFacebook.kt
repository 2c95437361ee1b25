/*
 * Signs a user in with Facebook, or links a guest account to Facebook, and reports one Result
 * through the caller's completion. Both login and link log out of any earlier Facebook session,
 * start a new login asking for the email permission, and register a callback on the shared
 * callbackManager. The host must forward activity results to onActivityResult so that callback
 * fires. On login success the Facebook access token is stored as the shared user's idToken, and
 * requestServerLogin either reports an existing valid session or sends the token to
 * AuthPlatform.login, caching the provider name on success. Linking sends the token to
 * AuthPlatform.linkGuest and maps server failures to SDK error codes.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

class AuthFacebook : AuthBase {
    /**
     * One manager per instance, created in init. Both login and link register their callback on
     * it, and onActivityResult feeds results into it.
     */
    private val callbackManager : CallbackManager
    override var provider = WMSDKAuth.PlatformType.Facebook
    override var platformName = WMSDKAuth.PlatformType.Facebook.name

    init {
        callbackManager = CallbackManager.Factory.create()
    }

    override fun isValidAccessToken(platformType: String) : Boolean {
        return super.isValidAccessToken(platformType)
    }

    override fun login(activity: Activity, completion: (Result) -> Unit) {
        // Clearing the current Facebook session first makes the login below start a new session
        // rather than reuse a cached token.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().logIn(activity, listOf("email"))
        // The callback is registered after logIn starts. It only fires once the host passes the
        // login activity's result to onActivityResult, which happens later.
        LoginManager.getInstance().registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(facebookLoginResult: LoginResult) {
                LogManager.getInstance().pushLog("[Facebook] loginResult: $facebookLoginResult")
                // Only whether the token is non-empty is logged, not the token itself.
                LogManager.getInstance().pushLog("[Facebook] Facebook token received: ${facebookLoginResult.accessToken.token.isNotEmpty()}")
                LogManager.getInstance().pushLog("[Facebook] Facebook authenticationToken: ${facebookLoginResult.authenticationToken}")

                val user = AuthManager.getInstance().user
                // The Facebook access token goes into idToken because requestServerLogin reads
                // idToken and sends it to the server.
                user.idToken = facebookLoginResult.accessToken.token
                user.provider = provider.name
                requestServerLogin(completion)
            }

            override fun onCancel() {
                completion(Result(WMSDKAuth.ErrorCodeAuth.CancelLogin.code, NativeBridge.getString(989)))
            }

            override fun onError(error: FacebookException) {
                LogManager.getInstance().pushLog("[Facebook] error: $error")
                // In this path the error text is logged but the Result carries empty data, unlike
                // link, which passes the error string.
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, ""))
            }
        })
    }

    override fun link(activity: Activity, completion: (Result) -> Unit)  {
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().logIn(activity, listOf("email"))
        LoginManager.getInstance().registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(facebookLoginResult: LoginResult) {
                LogManager.getInstance().pushLog("[Facebook] linkGuest: loginResult: $facebookLoginResult")
                LogManager.getInstance().pushLog("[Facebook] linkGuest: Facebook token received: ${facebookLoginResult.accessToken.token.isNotEmpty()}")
                LogManager.getInstance().pushLog("[Facebook] linkGuest: Facebook authenticationToken: ${facebookLoginResult.authenticationToken}")

                val accessToken = facebookLoginResult.accessToken.token
                // A successful link result is passed to the caller unchanged.
                AuthPlatform().linkGuest(provider, accessToken) {
                    if (it.code == WMSDKCore.ResultCode.Success.ordinal) {
                        completion(it)
                    } else {
                        // The Facebook session is closed so that it does not stay signed in for an
                        // account that was not linked.
                        LoginManager.getInstance().logOut()

                        // A server code for either an existing user or an already linked guest
                        // becomes AlreadyLinkedAccount. Every other failure becomes
                        // LinkGuestError, and both keep the server's data.
                        if (it.code == Define.SERVER_ERROR_CODE_ALREADY_EXISTS_USER ||
                            it.code == Define.SERVER_ERROR_CODE_ALREADY_LINKED_GUEST) {
                            completion(Result(WMSDKAuth.ErrorCodeAuth.AlreadyLinkedAccount.code, it.data))
                        } else {
                            completion(Result(WMSDKAuth.ErrorCodeAuth.LinkGuestError.code, it.data))
                        }
                    }
                }
            }

            override fun onCancel() {
                completion(Result(WMSDKAuth.ErrorCodeAuth.CancelLogin.code, NativeBridge.getString(1120)))
            }

            override fun onError(error: FacebookException) {
                LogManager.getInstance().pushLog("[Facebook] linkGuest: error: $error")
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, "${error}"))
            }
        })
    }

    override fun logout() {
        LoginManager.getInstance().logOut()
        // Ends both the Facebook SDK session and the platform session.
        AuthPlatform().logout()
    }

    override fun onActivityResult(requestCode: Int,
                         resultCode: Int,
                         data: Intent?
    ) {
        // The base handling runs first. Forwarding to callbackManager is what triggers the
        // FacebookCallback registered by login or link.
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Completes a login after Facebook succeeds, using the token that onSuccess stored in
     * user.idToken.
     */
    private fun requestServerLogin(completion: (Result) -> Unit) {
        val user = AuthManager.getInstance().user
        val resStr = NativeBridge.getString(296)

        if (user.idToken.isNotEmpty()) {
            // If the base class already reports a valid Facebook access token, the server call is
            // skipped and code 0 is returned with resStr.
            if (isValidAccessToken(WMSDKAuth.PlatformType.Facebook.name) == true) { // Already login
                completion(Result(0, resStr))
            } else { // Try login
                AuthPlatform().login(user.idToken) { code, data ->
                    if(code == 0) {
                        val context = AuthManager.getInstance().context ?: return@login
                        val editor: SharedPreferences.Editor =
                            context
                                .getSharedPreferences("com.valdaria.wmsdk",
                                    Context.MODE_PRIVATE
                                ).edit()
                        // Records "Facebook" under the provider key in the private
                        // "com.valdaria.wmsdk" preferences before reporting success with empty
                        // data.
                        editor.putString(AuthPlatform.CachedKey.KeyProvider.key, WMSDKAuth.PlatformType.Facebook.name)
                        editor.apply()

                        completion(Result(code, ""))
                    } else {
                        completion(Result(code, data))
                    }
                }
            }
        } else {
            if (user.idToken.isEmpty()) {
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidIdToken.code, resStr))
            } else if (user.accessToken.isEmpty()) {
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.code, resStr))
            } else {
                completion(Result(WMSDKAuth.ErrorCodeAuth.InvalidResponseData.code, resStr))
            }
        }
    }
}
