package com.valdaria.wmsdk.push.entity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.configuration.SdkConfigManager
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.push.base.WMSDKPush
import com.valdaria.wmsdk.push.base.sendDebugLog
import com.valdaria.wmsdk.push.manager.PushManager
import gualrdi.NativeBridge

/**
 * Firebase service that receives messages and new tokens. It is also the PushBase that requests
 * permission, fetches the token and manages topic subscriptions.
 */
class PushFirebase : FirebaseMessagingService(), PushBase {

    companion object {
        private const val UNDEFINED_RESOURCE_ID = 0
        private const val META_DATA_KEY_DEFAULT_NOTIFICATION_COLOR =
            "com.google.firebase.messaging.default_notification_color"
        private const val META_DATA_KEY_DEFAULT_NOTIFICATION_ICON =
            "com.google.firebase.messaging.default_notification_icon"

        private const val NOTIFY_ID = 0
        private const val CHANNEL_ID = "WEPLAT_PUSH"
        private const val CHANNEL_NAME = "Notice"
        private const val PERMISSION_POPUP_REQUEST_CODE = 2000
        private const val NOTIFICATION_TOPIC = "topic-android"
    }

    /**
     * Holds the caller's completion so onRequestPermissionsResult can report the user's choice. It
     * is set only when the permission dialog is requested.
     */
    private var checkRuntimePermissionCompletion: ((resultCode: Int) -> Unit?)? = null

    override fun initPush(completion: (resultCode: Int) -> Unit) {
        registerPushToken(completion)

        // Topic subscription happens only for non-production builds, compared by build type code.
        if (SdkConfigManager.instance.getBuildType().code != WMSDKCore.BuildType.Production.code) {
            registerTopics(NOTIFICATION_TOPIC)
        }
    }

    /**
     * 푸시 토큰 등록
     *
     * @param completion 푸시 토큰 등록 결과 전달 블록
     */
    override fun registerPushToken(completion: (resultCode: Int) -> Unit) {
        checkRuntimePermission {
            // A non-success result is reported through completion, and the token request below
            // still runs afterwards.
            if (it != WMSDKCore.ResultCode.Success.ordinal) completion(WMSDKPush.ErrorCodePush.NotAllowPermission.code)

            requestPushToken {pushToken ->
                LogManager.getInstance().pushLog("pushToken: $pushToken")
                // requestPushToken passes an empty string on failure, so an empty token is
                // reported as InvalidPushToken and never stored.
                if (pushToken.isEmpty()) {
                    completion(WMSDKPush.ErrorCodePush.InvalidPushToken.code)
                    return@requestPushToken
                }

                // The token is stored before sending, so it stays set even if sendPushToken
                // reports an error.
                PushManager.getInstance().pushInfo.pushToken = pushToken
                PushPlatform().sendPushToken(completion = {
                    completion(it)
                })
            }
        }
    }

    /**
     * Google에서 푸시 토큰 획득
     *
     * @param completion 푸시 토큰 획득 결과 전달 블록
     */
    override fun requestPushToken(completion: (pushToken: String) -> Unit) {
        // The token arrives asynchronously: completion runs in the listener, after this method has
        // returned.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Failure is signalled by an empty string; the task's exception is not passed
                    // on.
                    completion("")
                    return@OnCompleteListener
                }

                // result is read only after isSuccessful, since reading it on a failed task
                // throws.
                val token = task.result
                completion(token)
            })
    }

    /**
     * Topics Subscribe
     * 푸시 Topics Subscribe(수신설정)
     *
     * @param topic
     */
    fun registerTopics(topic: String) {
        // The outcome is only logged; callers get no success or failure signal. unRegisterTopics
        // behaves the same way.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                var msg = "[PushFirebase] Subscribed : $topic"
                if (!task.isSuccessful)
                    msg = "[PushFirebase] Subscribe failed"

                LogManager.getInstance().pushLog(msg)
            }
    }

    /**
     * Topics UnSubscribe
     * 푸시 Topics UnSubscribe(수신거부설정)
     *
     * @param topic
     */
    fun unRegisterTopics(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                var msg = "[PushFirebase] UnSubscribed : $topic"
                if (!task.isSuccessful)
                    msg = "[PushFirebase] UnSubscribe failed"

                LogManager.getInstance().pushLog(msg)
            }
    }

    /**
     * 런타임 권한이 있는지 확인
     * 1)SDK 33 미만: 권한 요청 없이 Success 전달
     * 2)SDK 33 이상: 권한 요청 시 결과는 onRequestPermissionsResult 에서 checkRuntimePermissionCompletion 으로 전달
     *
     * @param completion 런타임 권한이 있는지 다음 루틴으로 넘기는 부분
     */
    private fun checkRuntimePermission(completion: (resultCode: Int) -> Unit?) {
        // PushManager must hold an activity (initSdk sets it) before push is initialised.
        val activity = PushManager.getInstance().activity

        // 알림 런타임 권한은 Android SDK 33 이상에서만 확인 및 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission name comes from NativeBridge.getString(102).
            val permission = NativeBridge.getString(102)

            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                LogManager.getInstance().pushLog("checkRuntimePermission: checkSelfPermission: true")
                completion(WMSDKCore.ResultCode.Success.ordinal)
            } else {
                // When a rationale should be shown, no dialog is requested and success is
                // reported.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    LogManager.getInstance().pushLog("checkRuntimePermission: shouldShowRequestPermissionRationale:")
                    completion(WMSDKCore.ResultCode.Success.ordinal)
                } else {
                    LogManager.getInstance().pushLog("checkRuntimePermission: requestPermissions:")
                    // The answer arrives later through onRequestPermissionsResult with request
                    // code 2000, so the host must forward that call to this class; completion runs
                    // only then.
                    ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(permission),
                            PERMISSION_POPUP_REQUEST_CODE
                    )

                    //권한 팝업 후 처리하기위해 변수에 담아둠
                    checkRuntimePermissionCompletion = completion
                }
            }
        } else {
            LogManager.getInstance().pushLog("checkRuntimePermission: >= Android api 33")
            completion(WMSDKCore.ResultCode.Success.ordinal)
        }
    }

    /**
     * 푸시 메시지 수신 이벤트
     *
     * @param message
     */
    override fun onMessageReceived(message: RemoteMessage) {
        LogManager.getInstance().pushLog("[PushFirebase] messageId: ${message.messageId}")
        LogManager.getInstance().pushLog("[PushFirebase] message_notification_title: ${message.notification?.title}")
        LogManager.getInstance().pushLog("[PushFirebase] message_notification_body: ${message.notification?.body}")

        sendNotification(message)
    }

    /**
     * 새로운 Push 토큰 수신 이벤트
     *
     * @param token
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        LogManager.getInstance().pushLog("[PushFirebase] token: $token")
    }

    /**
     * 런타임 권한 콜백 이벤트
     *
     * @param requestCode: Requests 를 구별할 수 있는 코드
     * @param permissions: 요청한 퍼미션들의 배열 (String[])
     * @param grantResults: 권한요청에 대한 결과들의 배열 (int[])
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code and permissions are not checked, so any result forwarded here is handled as
        // the notification permission answer.
        LogManager.getInstance().pushLog("[onRequestPermissionsResult] grantResults: $grantResults")

        //푸시 권한 설정이 33 이하는 설정앱에서 변경 이므로 33 이상만 처리하면 됨
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only the first result is read, matching the single permission requested.
            LogManager.getInstance().pushLog("[onRequestPermissionsResult] grantResults[0]: ${grantResults.firstOrNull()}")
            // If request is cancelled, the result arrays are empty, which counts as not allowed.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // Nothing is invoked if the dialog was never requested, because the stored
                // completion is still null.
                checkRuntimePermissionCompletion?.invoke(WMSDKCore.ResultCode.Success.ordinal)
            } else {
                checkRuntimePermissionCompletion?.invoke(WMSDKPush.ErrorCodePush.NotAllowPermission.code)
            }
        }
    }

    /**
     * 푸시 메시지 처리하는 곳
     *
     * @param remoteMessage 서버에서 전달된 푸시관련 정보
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        LogManager.getInstance().pushLog("PushFirebase: sendNotification: remoteMessage : $remoteMessage")

        // A data-only message has no notification payload; it is shown with an empty title and body.
        val notificationTitle = remoteMessage.notification?.title ?: ""
        val notificationBody = remoteMessage.notification?.body ?: ""

        // A tap opens the app at its launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val pendingIntent: PendingIntent

        // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is used there;
        // older versions use FLAG_UPDATE_CURRENT.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Both ids come from manifest meta-data. 0 means the key is absent or could not be read.
        val customIconResId = getMetaDataResourceId(META_DATA_KEY_DEFAULT_NOTIFICATION_ICON)
        val customColorResId = getMetaDataResourceId(META_DATA_KEY_DEFAULT_NOTIFICATION_COLOR)

        // Custom styling needs both an icon and a color. If either is missing, the app icon is
        // used with no color.
        if (customIconResId == UNDEFINED_RESOURCE_ID || customColorResId == UNDEFINED_RESOURCE_ID) {
            LogManager.getInstance().pushLog("sendNotification: customIconResId: $customIconResId customColorResId: $customColorResId call showNotificationWithAppIcon()")
            showNotificationWithAppIcon(
                    notificationTitle,
                    notificationBody,
                    notificationSoundUri,
                    pendingIntent)
        } else {
            // getColor throws Resources.NotFoundException when the id does not resolve to a color.
            // Every failure falls back to the app icon, so the message is still shown.
            try {
                val color = ContextCompat.getColor(applicationContext, customColorResId)
                LogManager.getInstance().pushLog("sendNotification: customIconResId: $customIconResId customColorResId: $customColorResId color: $color call showNotificationWithCustomIcon()")
                showNotificationWithCustomIcon(
                        customIconResId,
                        color,
                        notificationTitle,
                        notificationBody,
                        notificationSoundUri,
                        pendingIntent
                )
            } catch (e: Resources.NotFoundException) {
                LogManager.getInstance().pushLog("sendNotification: customIconResId: $customIconResId customColorResId: $customColorResId Exception: Resources.NotFoundException")
                showNotificationWithAppIcon(
                        notificationTitle,
                        notificationBody,
                        notificationSoundUri,
                        pendingIntent
                )
            } catch (e: Exception) {
                LogManager.getInstance().pushLog("sendNotification: customIconResId: $customIconResId customColorResId: $customColorResId Exception: $e")
                showNotificationWithAppIcon(
                        notificationTitle,
                        notificationBody,
                        notificationSoundUri,
                        pendingIntent
                )
            }
        }
    }

    /**
     * 어플리케이션 아이콘으로 푸시 메시지 출력
     *
     * @param title 푸시 타이틀
     * @param body 푸시 메시지 내부
     * @param soundUri 푸시 소리(무음 or default) Uri
     * @param pendingIntent 다음 루틴을 위한 PendingIntent
     */
    private fun showNotificationWithAppIcon(title: String, body: String, soundUri: Uri, pendingIntent: PendingIntent) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The builder's channel id must match the channel created below for the notification to
        // appear on API 26 and above.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(applicationContext.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)

        // From API 26 a notification without a channel is not shown. Creating a channel whose id
        // already exists leaves its importance unchanged, so calling this for every message only
        // registers it the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // Fixed id 0 makes each new message replace the previous notification instead of stacking.
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }

    /**
     * 개발사 커스텀 아이콘으로 푸시 메시지 출력
     *
     * @param customIconResId 커스텀 아이콘
     * @param color 커스텀 아이콘 컬러
     * @param title 푸시 타이틀
     * @param body 푸시 메시지 내부
     * @param soundUri 푸시 소리(무음 or default) Uri
     * @param pendingIntent 다음 루틴을 위한 PendingIntent
     */
    private fun showNotificationWithCustomIcon(customIconResId: Int, color: Int, title: String, body: String, soundUri: Uri, pendingIntent: PendingIntent) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(customIconResId)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }

    /**
     * 개발사 AndroidManifest에 들어가 있는 리소스 id(숫자)값 가져오기
     *
     * @param metaDataName 가져올 메타데이터 이름
     * @return 기록되어있는 id(숫자)값 Int, 가져오기실패 UNDEFINED_RESOURCE_ID
     */
    private fun getMetaDataResourceId(metaDataName: String): Int {
        // Returned unchanged when context is null, the lookup throws, or the key is missing, since
        // Bundle.getInt defaults to 0.
        var resourceId: Int = UNDEFINED_RESOURCE_ID

        try {
            LogManager.getInstance().pushLog("getMetaDataResourceId: metaDataName: $metaDataName")

            val context = PushManager.getInstance().context
            if (context != null) {
                val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // metaData is null when the manifest has no meta-data entries. The resulting
                // exception is caught below and 0 is returned.
                val bundle = appInfo.metaData
                resourceId = bundle.getInt(metaDataName)
                LogManager.getInstance().pushLog("getMetaDataResourceId: metaDataName: $metaDataName appInfo: $appInfo metaData: $bundle resInt: $resourceId")
            }
        } catch (e: Exception) {
            e.printStackTrace()

            LogManager.getInstance().pushLog("getMetaDataResourceId: metaDataName: $metaDataName exception: $e")

            // Failures are also sent as a debug log carrying the meta-data name and the exception
            // text.
            val jsonObject = JsonObject()
            jsonObject.addProperty("type", "Platform")
            jsonObject.addProperty("method", "getMetaDataResourceId")
            jsonObject.addProperty("metaDataName", metaDataName)
            jsonObject.addProperty("exception", e.toString())
            sendDebugLog("getMetaDataResourceId", jsonObject)
        }

        return resourceId
    }
}
