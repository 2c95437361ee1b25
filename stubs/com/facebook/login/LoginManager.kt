package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl

/**
 * Stand-in for Facebook's LoginManager: logIn starts the login page for a result; the host (the
 * page) hands back the result, carrying the signed-in account's access token under
 * EXTRA_ACCESS_TOKEN, and the callback registered on the CallbackManager gets the outcome
 * (cancelled result: onCancel; no token: onError).
 */
class LoginManager private constructor() {
    companion object {
        const val LOGIN_REQUEST_CODE = 0xface
        const val ACTION_LOGIN = "com.facebook.LOGIN"
        const val EXTRA_ACCESS_TOKEN = "com.facebook.access_token"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }

    private var permissions: Set<String> = emptySet()

    /** Nothing is kept signed in by this stand-in, so signing out has nothing to clear. */
    fun logOut() {
    }

    fun logIn(activity: Activity, permissions: Collection<String>) {
        this.permissions = permissions.toSet()
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(LOGIN_REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                token.isNullOrEmpty() -> callback.onError(FacebookException("the login result has no access token"))
                else -> callback.onSuccess(LoginResult(AccessToken(token), permissions, emptySet()))
            }
            true
        }
    }
}
