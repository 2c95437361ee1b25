/*
 * Coordinates sign-in for the SDK through one lazily created shared AuthManager, which holds the
 * logged-in user, the current platform handler and the callbacks waiting on activity results.
 * Login without a platform first tries auto-login from cached tokens, then opens LoginActivity;
 * the host must forward onActivityResult, which reads the chosen platform and calls login with it,
 * routing through idpLogin to a platform AuthBase. TOTP verification uses its own activity and
 * request code the same way. initSdk or a login call must set context first, because
 * checkPrepareSdk and checkAutoLogin both depend on it.
 */
package com.valdaria.wmsdk.auth.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.google.gson.JsonObject
import com.kakao.sdk.common.KakaoSdk
import com.valdaria.wmsdk.auth.base.LanguageCode
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth.ErrorCodeAuth
import com.valdaria.wmsdk.auth.base.WMSDKAuth.PlatformType
import com.valdaria.wmsdk.auth.base.sendDebugLog
import com.valdaria.wmsdk.auth.entity.AuthApple
import com.valdaria.wmsdk.auth.entity.AuthBase
import com.valdaria.wmsdk.auth.entity.AuthFacebook
import com.valdaria.wmsdk.auth.entity.AuthGoogle
import com.valdaria.wmsdk.auth.entity.AuthGuest
import com.valdaria.wmsdk.auth.entity.AuthKakao
import com.valdaria.wmsdk.auth.entity.AuthPlatform
import com.valdaria.wmsdk.auth.entity.AuthUser
import com.valdaria.wmsdk.auth.view.LoginActivity
import com.valdaria.wmsdk.auth.view.TOTPLoginActivity
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType
import com.valdaria.wmsdk.core.base.WMSDKCore.ResultCode
import com.valdaria.wmsdk.core.log.LogManager
import org.json.JSONException
import gualrdi.NativeBridge

class AuthManager {
    companion object {
        @JvmStatic
        val instance: AuthManager by lazy { AuthManager() }

        @JvmName("getInstanceKt") fun getInstance(): AuthManager = instance

        /**
         * Logs the selected platform, the result code and the result JSON, then hands the caller
         * result.toJson(). Platform link results therefore arrive as JSON text, while link's own
         * early rejections pass the plain message in result.data.
         */
        private fun linkCompletion(
            completion: (Int, String) -> Unit,
            manager: AuthManager,
            result: Result
        ) {
            JsonObject().run {
                addProperty("platformType", manager.selectedLoginType.name)
                addProperty("code", result.code)
                addProperty("data", result.toJson())
                sendDebugLog("AuthManager.link()", this)
            }
            completion(result.code, result.toJson())
        }
    }

    /**
     * An empty assignment falls back to English: setting "" stores LanguageCode.EN.defineLanguage,
     * so the value is never empty.
     */
    var language = LanguageCode.EN.defineLanguage
        set(value) {
            field = value.ifEmpty { LanguageCode.EN.defineLanguage }
        }
    /**
     * Written by initSdk, login and idpLogin; idpLoginOnActivityResult casts it to Activity, so it
     * must hold an Activity when a LoginActivity result comes back.
     */
    var context: Context? = null
        private set
    /**
     * Replaced on each link or idpLogin call; onActivityResult forwards other request codes to it,
     * and logout rebuilds it from user.provider when it is null.
     */
    private var auth: AuthBase? = null
    val user = AuthUser()
    /**
     * Set by link and idpLogin; it decides whether onActivityResult forwards results to auth and
     * is the platform name that linkCompletion logs.
     */
    private var selectedLoginType = PlatformType.None
    /**
     * Held because the LoginActivity result arrives later through onActivityResult, not through
     * the call that started it.
     */
    private var idpLoginCompletion: ((Int, String) -> Unit)? = null
    private var totpLoginOnActivityResultCompletion: ((Int, String) -> Unit)? = null
    /**
     * 100000 is used for LoginActivity and 100001 for TOTPLoginActivity; onActivityResult forwards
     * every other code to auth, so the host's own request codes must avoid these two.
     */
    private val idpLoginRequestCode: Int = 100000
    private val totpLoginRequestCode: Int = idpLoginRequestCode + 1

    /**
     * Reads com.kakao.appId from the manifest meta-data and sets up KakaoSdk with the application
     * context only when it is present. The scheme is passed only when it is neither empty nor the
     * text "null".
     */
    fun initSdk(activity: Activity?) {
        context = activity
        // context is assigned before the null check, so passing null clears the stored context and
        // later checkPrepareSdk calls return false.
        val kakaoAppId = instance.getMetaDataValue(activity ?: return, "com.kakao.appId")
        LogManager.getInstance().pushLog("kakaoAppId : $kakaoAppId")
        if (kakaoAppId.isNotEmpty()) {
            val kakaoScheme = instance.getMetaDataValue(activity, "com.kakao.scheme")
            LogManager.getInstance().pushLog("kakaoScheme : $kakaoScheme")
            val context = activity.applicationContext
            if (kakaoScheme.isNotEmpty() && kakaoScheme != "null") {
                LogManager.getInstance()
                    .pushLog("kakaoSdk.init : kakaoAppId: $kakaoAppId kakaoScheme:$kakaoScheme")
                KakaoSdk.init(context, kakaoAppId, kakaoScheme)
            } else {
                LogManager.getInstance().pushLog("kakaoSdk.init : kakaoAppId: $kakaoAppId")
                KakaoSdk.init(context, kakaoAppId)
            }
        }
    }

    fun getVersion() = "1.2.1(153)"
    /**
     * Fails with NotPrepared unless checkPrepareSdk passes. A successful auto-login answers at
     * once with a NativeBridge string; any other code opens LoginActivity and the final answer
     * comes through onActivityResult.
     */
    fun login(activity: Activity, completion: (Int, String) -> Unit) {
        if (!checkPrepareSdk()) {
            completion(
                ErrorCodeAuth.NotPrepared.code,
                "checkPrepareSdk error"
            )
            return
        }
        // checkAutoLogin reads instance.context, so this assignment feeds it when this object is
        // the shared instance.
        context = activity
        // The auto-login code is compared with ResultCode.Success.ordinal, so success means the
        // enum's position and not an error code.
        checkAutoLogin { code ->
            if (code == ResultCode.Success.ordinal) {
                completion(code, NativeBridge.getString(1052))
            } else {
                idpLoginCompletion = completion
                context = activity
                val intent = Intent(activity, LoginActivity::class.java)
                activity.startActivityForResult(intent, idpLoginRequestCode)
            }
        }
    }

    /**
     * Totp goes to totpLogin and every other type to idpLogin, which rejects types that are not
     * enabled or not handled.
     */
    fun login(activity: Activity, loginType: PlatformType, completion: (Int, String) -> Unit) {
        when (loginType) {
            PlatformType.Totp -> {
                totpLogin(activity, completion)
            }
            else -> {
                idpLogin(activity, loginType, completion)
            }
        }
    }

    /**
     * Linking is only allowed from a logged-in guest account. Not being logged in gives LoginError
     * and a non-guest provider gives NotSupportedPlatformType, each checked in that order before
     * any handler is made.
     */
    fun link(
        activity: Activity,
        targetLinkPlatformType: PlatformType,
        completion: (Int, String) -> Unit
    ) {
        if (!isLoggined()) {
            val result = Result(
                ErrorCodeAuth.LoginError.code,
                "Not logged in. Link Guest is only available when guest account logged in."
            )
            completion(result.code, result.data)
            return
        }
        if (instance.user.provider != PlatformType.Guest.name) {
            val result = Result(
                ErrorCodeAuth.NotSupportedPlatformType.code, "Link Guest is only available when guest account logged in."
            )
            completion(result.code, result.data)
            return
        }

        // Set before the platform handler starts, so that results forwarded by onActivityResult
        // reach the new handler and linkCompletion logs the target platform.
        selectedLoginType = targetLinkPlatformType

        when (targetLinkPlatformType) {
            PlatformType.Google -> {
                // The new handler is stored in auth, so Google and Facebook activity results sent
                // to onActivityResult reach the same object that started the link.
                auth = AuthGoogle().also {
                    it.link(activity) { result ->
                        linkCompletion(completion, this, result)
                    }
                }
            }
            PlatformType.Apple -> {
                auth = AuthApple().also {
                    it.link(activity) { result ->
                        linkCompletion(completion, this, result)
                    }
                }
            }
            PlatformType.Facebook -> {
                auth = AuthFacebook().also {
                    it.link(activity) { result ->
                        linkCompletion(completion, this, result)
                    }
                }
            }
            PlatformType.Kakao -> {
                auth = AuthKakao().also {
                    it.link(activity) { result ->
                        linkCompletion(completion, this, result)
                    }
                }
            }
            else -> {
                val result = Result(
                    ErrorCodeAuth.NotSupportedPlatformType.code,
                    targetLinkPlatformType.name + " is not support platform type."
                )
                completion(result.code, result.data)
            }
        }
    }

    /**
     * Does nothing when no user is logged in. The platform logout runs only if a handler exists or
     * can be rebuilt; the user and the stored tokens are cleared either way.
     */
    fun logout() {
        if (!isLoggined()) {
            return
        }

        // auth is null when the session came from checkAutoLogin and not from idpLogin or link;
        // createAuthBase gives null for Guest, so a guest logout skips the platform step.
        if (auth == null) {
            auth = createAuthBase(user)
        }
        auth?.logout()
        user.clear()
        AuthPlatform().clearToken()
    }

    /**
     * Answers NotYetLoggined without a server call when no user is logged in; otherwise passes on
     * only the code from AuthPlatform.
     */
    fun agreeTerms(completion: (Int) -> Unit) {
        if (!isLoggined()) {
            completion(ErrorCodeAuth.NotYetLoggined.code)
            return
        }
        AuthPlatform().agreeTerms { code, _ ->
            completion(code)
        }
    }

    fun isLoggined(): Boolean {
        return user.isValid()
    }

    /**
     * Gives false for a logged-out user even if the stored isAgreedTerms flag is true.
     */
    fun isAgreedTerms(): Boolean {
        if (!isLoggined()) {
            return false
        }
        return user.isAgreedTerms
    }

    /**
     * Passes the same AuthUser object held in user, not a snapshot, or null when the user is not
     * valid.
     */
    fun getMyProfile(completion: (AuthUser?) -> Unit) {
        if (user.isValid()) {
            completion(user)
        } else {
            completion(null)
        }
    }

    fun getUserInfo(completion: (Int, String) -> Unit) {
        AuthPlatform().getUserInfo(completion)
    }

    /**
     * Like the wrappers below it, this builds a new AuthPlatform for each call and keeps only the
     * result code, dropping the second callback value.
     */
    fun extendAccessToken(completion: (Int) -> Unit) {
        AuthPlatform().extendAccessToken { code, _ ->
            completion(code)
        }
    }

    fun deactivate(completion: (Int) -> Unit) {
        AuthPlatform().deactivate { code, _ ->
            completion(code)
        }
    }

    fun deactivateRevoke(completion: (Int) -> Unit) {
        AuthPlatform().deactivateRevoke { code, _ ->
            completion(code)
        }
    }

    @Throws(JSONException::class)
    fun otpLogin(completion: (Int) -> Unit) {
        AuthPlatform().otpLogin { code, _ ->
            completion(code)
        }
    }

    @Throws(JSONException::class)
    fun verityUserId(completion: (Int) -> Unit) {
        AuthPlatform().verityUserId { code, _ ->
            completion(code)
        }
    }

    /**
     * Reads the cached tokens from the "com.valdaria.wmsdk" preferences. A missing key reads as
     * "", which the empty checks turn into InvalidAccessToken or InvalidRefreshToken. Only when
     * both tokens are present does AuthPlatform.autoLogin run, and its code is passed on
     * unchanged.
     */
    fun checkAutoLogin(completion: (Int) -> Unit) {
        val context = instance.context ?: return
        val pref = context.getSharedPreferences("com.valdaria.wmsdk", Activity.MODE_PRIVATE)
        val accessToken =
            pref.getString(AuthPlatform.CachedKey.KeyAccessToken.key, "")
        if (accessToken == null) {
            completion(ErrorCodeAuth.InvalidAccessToken.code)
            return
        }
        val refreshToken =
            pref.getString(AuthPlatform.CachedKey.KeyRefreshToken.key, "")
        if (refreshToken == null) {
            completion(ErrorCodeAuth.InvalidRefreshToken.code)
            return
        }
        // Token values are masked so they never reach the debug log
        JsonObject().apply {
            addProperty("accessToken", if (accessToken.isEmpty()) "" else "****")
            addProperty("refreshToken", if (refreshToken.isEmpty()) "" else "****")
            sendDebugLog("autoLogin()", this)
        }

        // The empty checks come after the debug log, so the log still shows which token was absent
        // ("" instead of "****").
        if (accessToken.isEmpty()) {
            completion(ErrorCodeAuth.InvalidAccessToken.code)
            return
        }
        if (refreshToken.isEmpty()) {
            completion(ErrorCodeAuth.InvalidRefreshToken.code)
            return
        }

        AuthPlatform().autoLogin { code, _ ->
            completion(code)
        }
    }

    /**
     * Needs an IDP login first. It asks the server whether TOTP verification is still required; if
     * so and a web URL exists, it opens TOTPLoginActivity with that URL and answers through
     * onActivityResult, and if not, it answers at once with the success code.
     */
    private fun totpLogin(activity: Activity, completion: (Int, String) -> Unit) {
        // Check Already IDP Logged-in Status
        if (!isLoggined()) {
            completion(
                ErrorCodeAuth.LoginError.code,
                "Not logged in. TOTP authentication is only available when logged in."
            )
            return
        }

        // Check Already TOTP-authenticated
        AuthPlatform().updateTotpVerificationRequired { code, _ ->
            if (code == ResultCode.Success.ordinal) {
                // This flag and the URL are read only after updateTotpVerificationRequired reports
                // success.
                if (user.isVerificationRequired) {
                    val webViewUrl = user.verificationWebViewUrl
                    if (webViewUrl.isNullOrEmpty()) {
                        completion(ErrorCodeAuth.NotPrepared.code, "TOTP Web URL not found")
                        return@updateTotpVerificationRequired
                    }

                    // Stored before the activity starts so the totpLoginRequestCode branch of
                    // onActivityResult can deliver the answer.
                    totpLoginOnActivityResultCompletion = completion

                    val intent = Intent(
                        activity,
                        TOTPLoginActivity::class.java
                    )
                    intent.putExtra("TOTP_WEB_VIEW_INTENT_KEY_URL", webViewUrl)
                    // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition when the TOTP
                    // screen opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    activity.startActivityForResult(intent, totpLoginRequestCode)
                    return@updateTotpVerificationRequired
                } else {
                    completion(code, "Already TOTP-authenticated user")
                    return@updateTotpVerificationRequired
                }
            } else {
                completion(ErrorCodeAuth.LoginError.code, "Not logged in. TOTP authentication is only available when logged in.")
                return@updateTotpVerificationRequired
            }
        }
    }

    /**
     * The host Activity must call this from its own onActivityResult. It branches on request code:
     * LoginActivity results, TOTPLoginActivity results, and everything else forwarded to the
     * current platform handler.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var loginType: String?

        if (requestCode == idpLoginRequestCode) {
            /**
             * idpLoginForActivity
             */
            if (resultCode == Activity.RESULT_OK) {
                // A missing code extra counts as LoginError and a missing data extra becomes
                // "Undefined data". A cancel code is answered before login_type is read.
                val code = data?.getIntExtra(
                    "INTENT_CODE_KEY",
                    ErrorCodeAuth.LoginError.code
                )
                val dataStr =
                    data?.getStringExtra("INTENT_DATA_KEY")
                        ?: "Undefined data"
                loginType = data?.getStringExtra("login_type")

                if (code == ErrorCodeAuth.CancelLogin.code) {
                    idpLoginCompletion?.invoke(ErrorCodeAuth.CancelLogin.code, dataStr)
                    return
                }

                if (loginType == null) {
                    return
                }

                // Checked here because idpLoginOnActivityResult casts context to Activity.
                if (context == null) {
                    idpLoginCompletion?.invoke(ErrorCodeAuth.LoginError.code, "context is null")
                    return
                }
                when (loginType) {
                    PlatformType.Google.name -> {
                        idpLoginOnActivityResult(PlatformType.Google)
                    }
                    PlatformType.Apple.name -> {
                        idpLoginOnActivityResult(PlatformType.Apple)
                    }
                    PlatformType.Facebook.name -> {
                        idpLoginOnActivityResult(PlatformType.Facebook)
                    }
                    PlatformType.Kakao.name -> {
                        idpLoginOnActivityResult(PlatformType.Kakao)
                    }
                    PlatformType.Guest.name -> {
                        idpLoginOnActivityResult(PlatformType.Guest)
                    }
                }
            } else {
                // Any result other than RESULT_OK, such as RESULT_CANCELED, is reported as
                // CancelLogin with the enum name as the message.
                idpLoginCompletion?.invoke(
                    ErrorCodeAuth.CancelLogin.code,
                    ErrorCodeAuth.CancelLogin.name
                )
            }
        } else if (requestCode == totpLoginRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                loginType = data?.getStringExtra("login_type")
                // The answer is delivered only when the extras exist and login_type equals "Totp",
                // using the same defaults as the IDP branch.
                if (data != null && loginType == PlatformType.Totp.name) {
                    totpLoginOnActivityResultCompletion?.let { completion ->
                        val code = data.getIntExtra(
                            "INTENT_CODE_KEY",
                            ErrorCodeAuth.LoginError.code
                        )
                        val dataStr = data.getStringExtra("INTENT_DATA_KEY")
                            ?: "Undefined data"
                        completion(code, dataStr)
                    }
                }
            } else {
                totpLoginOnActivityResultCompletion?.invoke(
                    ErrorCodeAuth.CancelLogin.code,
                    ErrorCodeAuth.CancelLogin.name
                )
            }
        } else {
            // Only Google and Facebook handlers receive other request codes; for Apple, Kakao and
            // Guest, auth is never called from here.
            when (selectedLoginType) {
                PlatformType.Google -> {
                    auth?.onActivityResult(requestCode, resultCode, data)
                }
                PlatformType.Facebook -> {
                    auth?.onActivityResult(requestCode, resultCode, data)
                }
                else -> {}
            }
        }
    }

    /**
     * Returns "" when the application has no meta-data bundle, when the key is missing, or when
     * getApplicationInfo throws, since the exception is ignored.
     */
    fun getMetaDataValue(context: Context, key: String): String {
        var value = ""
        try {
            val appInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = appInfo.metaData ?: return value
            // Interpolation turns a missing key into the text "null", which is mapped back to "".
            // A manifest value that is literally "null" reads the same way; both return "". Values
            // the manifest gives as booleans or numbers come back as their text, e.g. "true".
            value = "${bundle.get(key)}"
            if (value == "null") {
                value = ""
            }
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * True when AuthPlatform has a non-empty stored guest id; internal limits its use to this
     * module.
     */
    internal fun hasGuestId(): Boolean {
        return AuthPlatform().getStoredGuestId().isNotEmpty()
    }

    /**
     * IDP LOGIN
     */

    // idpLoginOnActivityResult
    private fun idpLoginOnActivityResult(platformType: PlatformType) {
        // The second step after LoginActivity: the chosen platform goes back through login, and
        // therefore idpLogin with its checks and auto-login attempt. The answer is logged under a
        // key fetched from NativeBridge and then passed to the stored idpLoginCompletion.
        instance.login(context as Activity, platformType) { code, data ->
            val key = NativeBridge.getString(1523)
            val json = JsonObject()
            json.addProperty("platformType", platformType.name)
            json.addProperty("code", code)
            json.addProperty(key, data)
            sendDebugLog("AuthManager.onActivityResult()", json)
            idpLoginCompletion?.invoke(code, data)
        }
    }

    // idpLogin
    private fun idpLogin(activity: Activity,
                         loginType: PlatformType,
                         completion: (Int, String) -> Unit) {
        // Checks run in order: SDK prepared, context set, platform enabled in the manifest, then
        // an auto-login attempt whose success ends the call with a NativeBridge string. Only after
        // that is a new platform handler made and stored in auth.
        if (!checkPrepareSdk()) {
            completion(ErrorCodeAuth.NotPrepared.code, "Not Prepared")
            return
        }
        context = activity
        if (!isSupportedLoginType(activity, loginType)) {
            completion(
                ErrorCodeAuth.NotSupportedPlatformType.code,
                "Not Supported Platform Type: " + loginType
            )
            return
        }
        checkAutoLogin { code ->
            if (code == ResultCode.Success.ordinal) {
                completion(code, NativeBridge.getString(688))
                return@checkAutoLogin
            }
            context = activity
            // Set only after auto-login fails, so a successful auto-login leaves the previous type
            // in place.
            selectedLoginType = loginType

            when (loginType) {
                PlatformType.Google -> {
                    auth = AuthGoogle()
                    auth?.login(activity) { result -> completion(result.code, result.data) }
                }
                PlatformType.Apple -> {
                    auth = AuthApple()
                    auth?.login(activity) { result -> completion(result.code, result.data) }
                }
                PlatformType.Facebook -> {
                    auth = AuthFacebook()
                    auth?.login(activity) { result -> completion(result.code, result.data) }
                }
                PlatformType.Kakao -> {
                    auth = AuthKakao()
                    auth?.login(activity) { result -> completion(result.code, result.data) }
                }
                PlatformType.Guest -> {
                    auth = AuthGuest()
                    auth?.login(activity) { result -> completion(result.code, result.data) }
                }
                else -> {
                    LogManager.getInstance().pushLog("Not Supported Login Platform Type")
                    completion(
                        ErrorCodeAuth.NotSupportedPlatformType.code,
                        "Not Supported Login Platform Type"
                    )
                }
            }
        }
    }

    // isSupportedLoginType
    private fun isSupportedLoginType(activity: Activity, loginType: PlatformType) : Boolean {
        // A platform counts as enabled only when its meta-data text equals "true" ignoring case. A
        // manifest boolean true reads as "true" and passes, as does "TRUE"; "1" or a missing key
        // ("") fails. Totp, None and any other type always give false.
        val isActiveApple = instance.getMetaDataValue(activity, "IsActiveApple").let {
            it.isNotEmpty() && it.lowercase() == "true"
        }
        val isActiveGoogle = instance.getMetaDataValue(activity, "IsActiveGoogle").let {
            it.isNotEmpty() && it.lowercase() == "true"
        }
        val isActiveFacebook = instance.getMetaDataValue(activity, "IsActiveFacebook").let {
            it.isNotEmpty() && it.lowercase() == "true"
        }
        val isActiveKakao = instance.getMetaDataValue(activity, "IsActiveKakao").let {
            it.isNotEmpty() && it.lowercase() == "true"
        }
        val isActiveGuest = instance.getMetaDataValue(activity, "IsActiveGuest").let {
            it.isNotEmpty() && it.lowercase() == "true"
        }
        LogManager.getInstance().pushLog("[isSupportedLoginType] isActiveApple : $isActiveApple") // PlatformType.Apple
        LogManager.getInstance().pushLog("[isSupportedLoginType] isActiveGoogle : $isActiveGoogle") // PlatformType.Google
        LogManager.getInstance().pushLog("[isSupportedLoginType] isActiveFacebook : $isActiveFacebook") // PlatformType.Facebook
        LogManager.getInstance().pushLog("[isSupportedLoginType] isActiveKakao : $isActiveKakao")  // PlatformType.Kakao
        LogManager.getInstance().pushLog("[isSupportedLoginType] isActiveGuest : $isActiveGuest") // WMSDKAuth.PlatformType Guest
        return when (loginType) {
            PlatformType.Google -> {
                isActiveGoogle
            }
            PlatformType.Apple -> {
                isActiveApple
            }
            PlatformType.Facebook -> {
                isActiveFacebook
            }
            PlatformType.Kakao -> {
                isActiveKakao
            }
            PlatformType.Guest -> {
                isActiveGuest
            }
            else -> false
        }
    }

    // checkPrepareSdk
    private fun checkPrepareSdk(): Boolean {
        // Not prepared when CoreManager's sdkInfo build type is None, or when no context has been
        // stored yet.
        return if (BuildType.None == CoreManager.getInstance().sdkInfo.buildType) {
            false
        } else context != null
    }


    // 로그인 객체 생성(제공자에 따라서)
    private fun createAuthBase(user: AuthUser): AuthBase? {
        // Matches the stored provider name with a handler for logout. Guest and unknown providers
        // log a NativeBridge string and give null, so no platform logout runs for them.
        return when (user.provider) {
            PlatformType.Google.name -> {
                AuthGoogle()
            }
            PlatformType.Facebook.name -> {
                AuthFacebook()
            }
            PlatformType.Apple.name -> {
                AuthApple()
            }
            PlatformType.Kakao.name -> {
                AuthKakao()
            }
            else -> {
                LogManager.getInstance().pushLog(NativeBridge.getString(30))
                null
            }
        }
    }
}
