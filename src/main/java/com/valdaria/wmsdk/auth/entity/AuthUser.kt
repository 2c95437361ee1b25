/*
 * Holds the signed-in user's profile, tokens and account flags, and renders them as a JSON string
 * in toString. clear resets the shared mutable fields, and isValid refreshes accessToken from the
 * SDK's shared preferences before testing it, so one instance carries a session's state.
 */
package com.valdaria.wmsdk.auth.entity

import android.content.Context
import com.valdaria.wmsdk.auth.manager.AuthManager
import gualrdi.NativeBridge
import org.json.JSONObject

class AuthUser {
    var uid: String = NativeBridge.decode(184)
    var platformUid: String = NativeBridge.decode(184)
    var provider: String = NativeBridge.decode(184)
    var name: String = NativeBridge.decode(184)
    var email: String = NativeBridge.decode(184)
    var idToken: String = NativeBridge.decode(184)
    var accessToken: String = NativeBridge.decode(184)
    var refreshToken: String = NativeBridge.decode(184)
    var userInfos: String = NativeBridge.decode(184)
    var isAgreedTerms: Boolean = false
    var isBlocked: Boolean = false
    var isQuit: Boolean = false
    var twoFactorStatus: Int = 0
    var isVerificationRequired: Boolean = true
    var verificationWebViewUrl: String = NativeBridge.decode(184)
    var loginCountry: String = NativeBridge.decode(184)

    /**
     * Strings become "", while the flags and twoFactorStatus go back to their declared defaults,
     * so isVerificationRequired returns to true.
     */
    fun clear () {
        uid = ""
        platformUid = ""
        provider = ""
        name = ""
        email = ""
        idToken = ""
        accessToken = ""
        refreshToken = ""
        userInfos = ""
        isAgreedTerms = false
        isBlocked = false
        isQuit = false
        twoFactorStatus = 0
        isVerificationRequired = true
        verificationWebViewUrl = ""
        loginCountry = ""
    }

    /**
     * Needs AuthManager.instance.context to be set; without it the result is false and nothing is
     * read.
     */
    fun isValid(): Boolean {
        val context = AuthManager.instance.context ?: return false
        val sharedPreferences = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        // A non-empty cached token overwrites accessToken, but an empty one leaves the field as it
        // was, so a cached "" with a field of "abc" still yields true. Only a null read takes the
        // early false.
        sharedPreferences.getString(AuthPlatform.CachedKey.KeyAccessToken.key, "")?.let {
            if (it.isNotEmpty()) {
                accessToken = it
            }
        } ?: return false

        return accessToken.isNotEmpty()
    }

    /**
     * userInfos goes in unquoted, so it must already hold a JSON value; an empty one is written as
     * {}. The strings are quoted and escaped. verificationWebViewUrl is left out and provider is
     * lowercased.
     */
    override fun toString(): String {
        // trimMargin drops each line's leading whitespace up to the | marker, so the result is
        // multi-line JSON; the booleans and twoFactorStatus are written as bare literals.
        return """{ "uid": ${JSONObject.quote(uid)}, 
            |"platformUid": ${JSONObject.quote(platformUid)}, 
            |"provider": ${JSONObject.quote(provider.lowercase())}, 
            |"name": ${JSONObject.quote(name)}, 
            |"email": ${JSONObject.quote(email)}, 
            |"idToken": ${JSONObject.quote(idToken)}, 
            |"accessToken": ${JSONObject.quote(accessToken)}, 
            |"refreshToken": ${JSONObject.quote(refreshToken)},
            |"userInfos": ${userInfos.ifEmpty { "{}" }},
            |"isAgreedTerms": ${isAgreedTerms},
            |"isBlocked": ${isBlocked},
            |"isQuit": ${isQuit},
            |"twoFactorStatus": ${twoFactorStatus},
            |"isVerificationRequired": ${isVerificationRequired},
            |"loginCountry": ${JSONObject.quote(loginCountry)}
            |}""".trimMargin()
    }

}
