/*
 * Singleton front end for push notifications: initSdk records the Activity, marks the service as
 * FCM, starts Firebase push setup and then refreshes topics. Later calls first check that the core
 * SDK has a client id and a build type. Calls that reach the server also need a stored push token,
 * and only then is the work handed to a new PushPlatform or PushFirebase. Results come back
 * through callbacks, with local error codes when a check fails. pushInfo is the shared state: its
 * type picks the push backend and its token gates server calls.
 */
package com.valdaria.wmsdk.push.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.push.base.WMSDKPush
import com.valdaria.wmsdk.push.entity.PushFirebase
import com.valdaria.wmsdk.push.entity.PushInfo
import com.valdaria.wmsdk.push.entity.PushPlatform
import gualrdi.NativeBridge

class PushManager {
    /**
     * Holds the same object as activity once initSdk runs, and is null before that.
     */
    var context: Context? = null; private set
    /**
     * Until initSdk, pushInfo is a cleared one (no token, no service type). activity is assigned
     * only by initSdk; reading it earlier throws UninitializedPropertyAccessException.
     */
    var pushInfo = PushInfo().apply { clear() }; private set
    lateinit var activity: Activity; private set

    // Backing value; initSdk writes it directly, without the setter's topic update.
    private var _language: String = NativeBridge.getString(1164)

    // The PushFirebase that asks for the permission keeps the completion its answer goes to.
    private val pushFirebase = PushFirebase()

    var language: String
        get() = _language
        set(value) {
            // Stored before the checks, so the new language is kept even when the SDK is
            // unprepared or has no token, though topics are then left as they were.
            _language = value
            if (!checkPrepareSdk()) {
                LogManager.getInstance().pushLog("[setLanguage] SDK is not prepared")
                return
            }

            // pushToken repeats the prepare check and returns an empty string when unprepared, so
            // this check mainly catches a missing token.
            if (pushToken.isEmpty()) {
                LogManager.getInstance().pushLog("[setLanguage] Invalid Push Token")
                return
            }

            PushPlatform().updatePushTopics {
                LogManager.getInstance().pushLog(NativeBridge.getString(1589) + it)
            }
        }

    companion object {
        @JvmStatic
        val instance: PushManager by lazy { PushManager() }

        /**
         * Renamed for the JVM so it does not clash with the static getter generated for instance.
         */
        @JvmName("getInstanceKt")
        fun getInstance(): PushManager = instance
    }

    fun checkPrepareSdk(): Boolean {
        val sdkInfo = CoreManager.getInstance().getSdkInfo()
        val buildType = sdkInfo.buildType
        val clientAppId = sdkInfo.clientId
        // Checked before buildType, so when both are missing only this message is logged.
        if (clientAppId.isNullOrEmpty()) {
            LogManager.getInstance().pushLog( "Push SDK Initialize first. clientAppId is none.")
            return false
        }

        if (buildType == WMSDKCore.BuildType.None) {
            LogManager.getInstance().pushLog("Push SDK Initialize first. buildType is none.")
            return false
        }
        return true
    }

    val version: String
        get() = "0.5.0(35)"

    fun initSdk(activity: Activity, language: String, completion: (Int) -> Unit) {
        this.activity = activity
        this.context = activity

        // Replaces any earlier pushInfo, so a second initSdk starts again from a cleared state
        // with FCM as the type.
        this.pushInfo = PushInfo().apply {
            clear()
            type = WMSDKPush.PushServiceType.FCM.ordinal
        }

        // On success, completion gets the topic update's result rather than the init code. On
        // failure it gets the init code, and neither language nor topics change.
        pushFirebase.initPush { code ->
            if (code == WMSDKCore.ResultCode.Success.ordinal) {
                // Written to the backing field so the setter's own topic update does not run as
                // well as the one below.
                this._language = language
                PushPlatform().updatePushTopics {
                    LogManager.getInstance().pushLog(NativeBridge.getString(1420) + it)
                    completion(it)
                }
            } else {
                completion(code)
            }
        }
    }

    /**
     * Returns an empty string both when unprepared and when no token is stored, so this value
     * alone cannot tell the two apart.
     */
    val pushToken: String get() {
        if( !checkPrepareSdk() ) {
            return ""
        }
       return this.pushInfo.pushToken
    }

    fun isAllowPush(): Boolean {
        // activity is lateinit, and the isInitialized test keeps the permission check below from
        // throwing before initSdk.
        if( !checkPrepareSdk() || !this::activity.isInitialized ) {
            return false
        }

        // The POST_NOTIFICATIONS runtime permission exists only on Android 13 and later. On older
        // versions the stored isAllow is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if( ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==  PackageManager.PERMISSION_GRANTED ) {
                this.pushInfo.isAllow = true
            } else {
                this.pushInfo.isAllow = false
            }
        }

        return this.pushInfo.isAllow
    }

    fun setPushStatus(isOn: Boolean, isOnNight: Boolean, completion: (Int)-> Unit) {
        if( !checkPrepareSdk() ) {
            // Checked first so an unprepared SDK yields NotPrepared rather than the
            // InvalidPushToken that pushToken's empty result would give.
            completion(WMSDKPush.ErrorCodePush.NotPrepared.code )
            return
        }

        if( pushToken.isEmpty() ) {
            LogManager.getInstance().pushLog("[setPushStatus] Invalid Push Token")
            completion(WMSDKPush.ErrorCodePush.InvalidPushToken.code )
            return
        }

        PushPlatform().setPushStatus(isOn, isOnNight ) { code ->
            LogManager.getInstance().pushLog( NativeBridge.getString(342)+code)
            // The caller gets the result before the topic refresh starts, and the refresh's own
            // result is only logged.
            completion(code)

            if( code == WMSDKCore.ResultCode.Success.ordinal ) {
                PushPlatform().updatePushTopics {
                    LogManager.getInstance().pushLog( NativeBridge.getString(1597)+it )
                }
            }
        }
    }

    fun getPushStatus( completion: (String) -> Unit ) {
        if( !checkPrepareSdk() ) {
            completion(WMSDKPush.ErrorCodePush.NotPrepared.code.toString() )
            return
        }

        if( pushToken.isEmpty() ) {
            LogManager.getInstance().pushLog("[getPushStatus] Invalid Push Token")
            completion(WMSDKPush.ErrorCodePush.InvalidPushToken.code.toString() )
            return
        }

        PushPlatform().getPushStatus { code, result ->
            LogManager.getInstance().pushLog("[getPushStatus] " + "code: $code, result : $result")
            // Success delivers the server's result string, while a failure delivers the numeric
            // code as text (code 3 becomes "3"), so callers must tell the two apart by content.
            if( code == WMSDKCore.ResultCode.Success.ordinal ) {
                completion(result )
            } else {
                completion(code.toString() )
            }
        }
    }

    fun getPushTopics( completion: (List<String>) -> Unit ) {
        if( !checkPrepareSdk() ) {
            // Both guard failures give an empty list, the same as a successful reply with no
            // topics.
            completion(listOf() )
            return
        }

        if( pushToken.isEmpty() ) {
            LogManager.getInstance().pushLog("[getPushTopics] Invalid Push Token")
            completion(listOf() )
            return
        }

        PushPlatform().requestPushTopics() { topics ->
            completion(topics )
            LogManager.getInstance().pushLog("[requestPushTopics] " +"topics : $topics")
        }

    }

    public fun subscribePushTopic(topic: String) {
        if( !checkPrepareSdk() ) {return}
        // Only the FCM type acts; any other type value does nothing and reports no result. A new
        // PushFirebase is used here, not the shared field.
        when (this.pushInfo.type) {
            WMSDKPush.PushServiceType.FCM.ordinal -> {
                PushFirebase().registerTopics( topic)
            }
        }
    }

    public fun unsubscribePushTopic(topic: String) {
        if( !checkPrepareSdk() ) {return}
        // Same dispatch as subscribePushTopic: nothing happens unless the type is FCM.
        when (this.pushInfo.type) {
            WMSDKPush.PushServiceType.FCM.ordinal -> {
                PushFirebase().unRegisterTopics(topic)
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray ) {
        // There is no prepare check here. Only the FCM type forwards, and it must use the shared
        // pushFirebase rather than a new instance.
        when( this.pushInfo.type ) {
            WMSDKPush.PushServiceType.FCM.ordinal -> {
                pushFirebase.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
