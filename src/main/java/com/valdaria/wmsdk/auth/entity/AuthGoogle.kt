/*
 * Drives Google Sign-In for login and for linking a guest account. It launches the Google sign-in
 * intent and finishes the flow when the host forwards the activity result. login and link store
 * the caller's completion in a field and start the intent with different request codes, and
 * onActivityResult uses the request code to pick the login path or the link path. The login path
 * copies the account profile into the shared user and sends its ID token to AuthPlatform.login,
 * caching the provider name on success. The link path sends the ID token to
 * AuthPlatform.linkGuest. The sign-in client is built from a client ID obtained through
 * AuthManager.getMetaDataValue.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import gualrdi.NativeBridge

class AuthGoogle : AuthBase {
    /**
     * Set by login or link before the intent starts and read in onActivityResult. A second call
     * replaces the first one, and since the property is lateinit, reading it before either call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var completion: (Result) -> Unit
    override var provider = WMSDKAuth.PlatformType.Google
    override var platformName = WMSDKAuth.PlatformType.Google.name

    override fun isValidAccessToken(platformType: String): Boolean {
        return super.isValidAccessToken(platformType)
    }

    override fun login(activity: Activity, completion: (Result) -> Unit)  {
        this.completion = completion
        createGoogleSignInClient(activity).run {
            // This request code sends onActivityResult down the login path.
            activity.startActivityForResult(signInIntent, Define.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN)
        }
    }

    override fun logout() {
        googleSignOut()
        AuthPlatform().logout()
    }

    override fun link(activity: Activity, completion: (Result) -> Unit) {
        this.completion = completion
        createGoogleSignInClient(activity).run {
            // This request code sends onActivityResult down the link path.
            activity.startActivityForResult(signInIntent, Define.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_FOR_LINK_GUEST)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        LogManager.getInstance().pushLog("[Google] onActivityResult: $resultCode requestCode: $requestCode")

        // RESULT_OK parses the sign-in result. RESULT_CANCELED becomes CancelLogin with empty
        // data. Any other code is passed through as the Result code.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A null intent gives a null result, which is reported in the same way as a result
                // that could not be parsed.
                val result = if (data != null) {
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                } else {
                    null
                }

                if (result != null) {
                    if (result.isSuccess) {
                        LogManager.getInstance().pushLog("[Google] onActivityResult: user : ${result.signInAccount}")
                        // For a request code other than the two sign-in codes, no branch matches
                        // and completion is not called.
                        when(requestCode) {
                            Define.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN -> {
                                // The profile must be copied before requestServerLogin, because
                                // that method reads user.idToken.
                                result.signInAccount?.let(::parseProfile)
                                completion?.let { requestServerLogin(it) }
                            }

                            Define.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_FOR_LINK_GUEST -> {
                                LogManager.getInstance().pushLog("linkGuest:onSuccess: $result")
                                // A missing ID token is sent as an empty string.
                                AuthPlatform().linkGuest(provider, result.signInAccount?.idToken ?: "") {
                                    if (it.code == WMSDKCore.ResultCode.Success.ordinal) {
                                        completion.invoke(it)
                                    } else {
                                        // Signs out of Google so that a failed link does not leave
                                        // a Google session behind.
                                        googleSignOut()
                                        if (it.code == Define.SERVER_ERROR_CODE_ALREADY_EXISTS_USER ||
                                            it.code == Define.SERVER_ERROR_CODE_ALREADY_LINKED_GUEST
                                        ) {
                                            completion.invoke(
                                                Result(
                                                    WMSDKAuth.ErrorCodeAuth.AlreadyLinkedAccount.code,
                                                    it.data
                                                )
                                            )
                                        } else {
                                            completion.invoke(
                                                Result(
                                                    WMSDKAuth.ErrorCodeAuth.LinkGuestError.code,
                                                    it.data
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Here resultCode is RESULT_OK, which is -1, so a failed sign-in is
                        // reported with code -1 and the sign-in status in the message.
                        completion.invoke(Result(
                            resultCode,
                            "[Google] onActivityResult: resultCode: $resultCode : result.status: ${result.status}"
                        ))
                    }
                } else {
                    completion.invoke(Result(
                        resultCode,
                        "[Google] onActivityResult: getSignInResultFromIntent() is null"
                    ))
                }
            }
            Activity.RESULT_CANCELED -> {
                completion.invoke(Result(
                    WMSDKAuth.ErrorCodeAuth.CancelLogin.code,
                    ""
                ))
            }
            else -> {
                // Any other result code, for example RESULT_FIRST_USER (1), is reported as it is
                // with a short message.
                completion.invoke(Result(
                    resultCode,
                    "[Google] onActivityResult: $resultCode"
                ))
            }
        }
    }

    /**
     * Unlike the Facebook flow, this always contacts the server and does not check for an existing
     * valid token first. Success reports "Login Success".
     */
    private fun requestServerLogin(completion: (Result) -> Unit) {
        val user = AuthManager.getInstance().user

        AuthPlatform().login(user.idToken) { code, data ->
            if(code == WMSDKCore.ResultCode.Success.ordinal) {
                val context = AuthManager.getInstance().context ?: return@login
                val editor: SharedPreferences.Editor =
                    context
                        .getSharedPreferences("com.valdaria.wmsdk",
                            Context.MODE_PRIVATE
                        ).edit()
                // Records "Google" under the provider key in the private "com.valdaria.wmsdk"
                // preferences.
                editor.putString(AuthPlatform.CachedKey.KeyProvider.key, WMSDKAuth.PlatformType.Google.name)
                editor.apply()

                completion(Result(code, "Login Success"))
            } else {
                completion(Result(code, data))
            }
        }
    }

    /**
     * Only non-null account fields overwrite the shared user, so a null name, email, id or token
     * keeps any earlier value. The provider is always set to Google.
     */
    private fun parseProfile(account: GoogleSignInAccount) {
        val name = account.displayName
        val email = account.email
        val id = account.id
        val idToken = account.idToken

        val user = AuthManager.getInstance().user
        if (name != null) {
            user.name = name
        }
        if (id != null) {
            user.uid = id
        }
        if (email != null) {
            user.email = email
        }
        if (idToken != null) {
            user.idToken = idToken
        }
        user.provider =  provider.name
    }

    /**
     * Builds a new client on each call that requests an ID token for the configured client ID plus
     * the email.
     */
    private fun createGoogleSignInClient(activity: Activity) : GoogleSignInClient {
        val clientGoogleId = AuthManager.getInstance().getMetaDataValue(activity, NativeBridge.getString(1069))
        LogManager.getInstance().pushLog("clientGoogleId : $clientGoogleId")
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientGoogleId)
            .requestEmail()
            .build()

        return GoogleSignIn.getClient(activity, gso)
    }

    /**
     * Signs out only when AuthManager's context is an Activity; otherwise nothing happens.
     */
    private fun googleSignOut() {
        val context = AuthManager.getInstance().context
        val activity: Activity? = context as? Activity

        activity?.let {
            LogManager.getInstance().pushLog("[AuthGoogle] googleSignOut() -> call createGoogleSignInClient.signOut()")
            createGoogleSignInClient(it).signOut()
        }
    }
}
