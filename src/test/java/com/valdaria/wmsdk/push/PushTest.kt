/*
 * Exercises the PushManager singleton and the PushFirebase messaging service: init with and
 * without the notification permission, the push and night flags, topic lookup and subscription,
 * language changes, and turning messages into notifications. game() runs core init, pushGame()
 * adds push init with the permission already given, result() turns a callback call into a blocking
 * one, and until() polls a condition while running the main thread. Server state is read from
 * PushServer.tokens, keyed by the push token, and answering() replaces the server's reply for
 * chosen requests inside its block.
 */
package com.valdaria.wmsdk.push

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.GameActivity
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import com.valdaria.wmsdk.push.base.WMSDKPush.ErrorCodePush
import com.valdaria.wmsdk.push.entity.PushFirebase
import com.valdaria.wmsdk.push.manager.PushManager
import gualrdi.NativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import platform.PlatformServer
import java.util.concurrent.LinkedBlockingQueue
import platform.PushPlatform as PushServer

@RunWith(RobolectricTestRunner::class)
class PushTest : SdkTest() {
    private val push = PushManager.instance
    private val fcmTopics = FirebaseMessaging.getInstance().topics

    /** A game activity after core init (Alpha, debug log on); build type 0 leaves the SDK unprepared. */
    private fun game(buildType: Int = 1): GameActivity {
        val activity = gameActivity()
        val from = UnityPlayer.messages.size
        CorePluginWrapper().initSdk(activity, "baseball", "key", buildType, true, "dev", "en", "N", 1, 0)
        // Only the build type varies between callers: with 1 the init success message is awaited,
        // with 0 the failure message.
        awaitUnity(if (buildType == 1) "CoreManager.NativeBridge#1774(" else "CoreManager.OnSdkInitFail(", from)
        return activity
    }

    /** A game after core init and push init with the notification permission already given. */
    private fun pushGame(): GameActivity = game().also {
        // Granting the permission named by NativeBridge.getString(102) up front means init asks
        // nothing, and it must finish with code 0.
        shadowOf(it.application).grantPermissions(NativeBridge.getString(102))
        assertEquals(0, result<Int> { done -> push.initSdk(it, "en", done) })
    }

    /**
     * The callback only puts the value on a queue, so answers from any thread work the same;
     * LinkedBlockingQueue rejects null, so the value must not be null.
     */
    private fun <T> result(call: ((T) -> Unit) -> Unit): T = LinkedBlockingQueue<T>().also { q -> call { q.put(it) } }.next()

    /** The next result. */
    private fun <T> LinkedBlockingQueue<T>.next(): T {
        var next: T? = null
        // poll removes the value it returns; the loop ends only on a non-null value or by
        // throwing, so next!! cannot fail.
        until { poll()?.also { next = it } != null }
        return next!!
    }

    /** Waits for the condition, running the main thread (where Firebase answers) meanwhile. */
    private fun until(condition: () -> Boolean) {
        // At most 400 rounds of 50 ms, about 20 seconds; each round idles the main looper so
        // posted answers can run.
        repeat(400) {
            if (condition()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun serverToken() = synchronized(PushServer.tokens) { PushServer.tokens[push.pushToken] }

    @Test
    fun initRegistersTokenAndTopics() {
        val activity = pushGame()
        assertTrue(push.pushToken.isNotEmpty())
        assertEquals(listOf("notice_en"), serverToken()!!.topics)
        assertTrue("topic-android" in fcmTopics)
        assertNull(shadowOf(activity).lastRequestedPermission)

        // A 500 from the topic subscription request makes a fresh init report the Unknowned code.
        answering({ if (it.path == "/topics/subscription") PlatformServer.Response(500, "") else null }) {
            assertEquals(ErrorCodePush.Unknowned.code, result<Int> { push.initSdk(activity, "en", it) })
        }
    }

    @Test
    fun permissionAnswerReachesInitCompletion() {
        val activity = game()
        // null: the user dismisses the dialog, and the result arrays are empty.
        for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED, null)) {
            val codes = LinkedBlockingQueue<Int>()
            push.initSdk(activity, "en") { codes.put(it) }
            // Nothing reaches the caller before the user answers.
            repeat(40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            assertNull(codes.poll())
            // The system shows the dialog and hands the user's answer back to the activity.
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            // Exactly one permission is requested, the one NativeBridge.getString(102) names.
            assertEquals(listOf(NativeBridge.getString(102)), asked.toList())
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, if (answer == null) arrayOf() else asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, if (answer == null) intArrayOf() else intArrayOf(answer)))
            // Example: DENIED, or a dismissal with empty arrays, reports NotAllowPermission first
            // and then 0; GRANTED reports only 0, so init completes in every case.
            if (answer != PERMISSION_GRANTED) assertEquals(ErrorCodePush.NotAllowPermission.code, codes.next())
            assertEquals(0, codes.next())
        }
    }

    @Test
    fun pushStatusRoundTrip() {
        pushGame()
        // Two rounds, push off with night on and then push on with night off, so each flag changes
        // between them.
        for ((on, night) in listOf(false to true, true to false)) {
            assertEquals(0, result<Int> { push.setPushStatus(on, night, it) })
            val status = JSONObject(result<String> { push.getPushStatus(it) })
            assertEquals(on to night, status.getBoolean("isOn") to status.getBoolean("isOnNight"))
            // The new status refreshes the token's topics: none while push is off.
            until { serverToken()!!.topics == if (on) listOf("notice_en") else listOf() }
        }
    }

    @Test
    fun callsBeforeTheTokenOrCoreInitAreRefused() {
        val activity = game()
        // Before push init: no token, no topics, not allowed, and a forwarded permission result is ignored.
        val beforeInit = PushManager()
        assertEquals("", beforeInit.pushToken)
        assertEquals(listOf<String>(), result<List<String>> { beforeInit.getPushTopics(it) })
        assertFalse(beforeInit.isAllowPush())
        beforeInit.onRequestPermissionsResult(2000, arrayOf(), intArrayOf())

        val init = LinkedBlockingQueue<Int>()
        // Init is started but not awaited: until its token arrives, status calls answer
        // InvalidPushToken, and getPushStatus returns that code as a string instead of JSON.
        shadowOf(activity.application).grantPermissions(NativeBridge.getString(102))
        push.initSdk(activity, "en") { init.put(it) }
        assertEquals(ErrorCodePush.InvalidPushToken.code, result<Int> { push.setPushStatus(true, false, it) })
        assertEquals("${ErrorCodePush.InvalidPushToken.code}", result<String> { push.getPushStatus(it) })
        assertEquals(0, init.next())

        // A failed core init with build type 0 leaves push unprepared even after the push init
        // above: status calls give NotPrepared, topics are empty and push is not allowed.
        game(buildType = 0)
        assertEquals(ErrorCodePush.NotPrepared.code, result<Int> { push.setPushStatus(true, false, it) })
        assertEquals("${ErrorCodePush.NotPrepared.code}", result<String> { push.getPushStatus(it) })
        assertEquals(listOf<String>(), result<List<String>> { push.getPushTopics(it) })
        assertFalse(push.isAllowPush())
    }

    @Test
    fun topicsLanguageAndPermission() {
        val activity = pushGame()
        val topics = result<List<String>> { push.getPushTopics(it) }
        // The lookup lists the notice topic before the night topic, each with the language suffix.
        assertEquals(listOf("notice_en", "night_en"), topics)
        answering({ PlatformServer.Response(200, "{\"status\":1,\"result\":{}}") }) {
            assertEquals(listOf<String>(), result<List<String>> { push.getPushTopics(it) }) // a success without the list
        }
        // Subscribing and unsubscribing reach FirebaseMessaging's topics asynchronously, hence the
        // polling.
        push.subscribePushTopic(topics[1])
        until { topics[1] in fcmTopics }
        push.unsubscribePushTopic(topics[1])
        until { topics[1] !in fcmTopics }

        // Once the language is "ko" in both core and push, the token's topics become the Korean
        // notice topic only.
        CorePluginWrapper().setLanguage("ko")
        push.language = "ko"
        until { serverToken()!!.topics == listOf("notice_ko") }

        // isAllowPush turns true here only once POST_NOTIFICATIONS itself is granted.
        assertFalse(push.isAllowPush())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(push.isAllowPush())
    }

    @Test
    fun messageBecomesNotification() {
        val activity = pushGame()
        // The manifest must route the MESSAGING_EVENT action to PushFirebase for the app's own
        // package.
        val found = activity.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.packageName), 0)
        assertEquals(PushFirebase::class.java.name, found.serviceInfo.name)
        val service = Robolectric.buildService(PushFirebase::class.java).create().get()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))

        service.onMessageReceived(RemoteMessage("m1", RemoteMessage.Notification("Sale", "Today only")))
        // Each message is shown under notification id 0, so each replaces the previous one and
        // getNotification(0) returns the newest.
        var shown = notifications.getNotification(0)
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today only", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("WEPLAT_PUSH", shown.channelId)

        // Default icon and color meta-data added after the first message are used by the next one;
        // the color resource is resolved to its color value.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo.metaData = Bundle().apply {
            putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.ic_dialog_info)
            putInt("com.google.firebase.messaging.default_notification_color", android.R.color.holo_blue_dark)
        }
        service.onMessageReceived(RemoteMessage("m2", RemoteMessage.Notification("Event", "Starts now")))
        shown = notifications.getNotification(0)
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(android.R.drawable.ic_dialog_info, shown.smallIcon.resId)
        assertEquals(activity.getColor(android.R.color.holo_blue_dark), shown.color)

        // A tap opens the game at its launcher activity.
        val game = ComponentName(activity, GameActivity::class.java)
        // Registering GameActivity as the MAIN/LAUNCHER activity gives the tap intent a component
        // to resolve to.
        shadowOf(activity.packageManager).addActivityIfNotPresent(game)
        shadowOf(activity.packageManager).addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A message with no notification part still produces a notification, with an empty or
        // missing title.
        service.onMessageReceived(RemoteMessage("m3", null)) // data only
        shown = notifications.getNotification(0)
        assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
        assertTrue(shadowOf(shown.contentIntent).isActivity)
        assertEquals(game, shadowOf(shown.contentIntent).savedIntent.component)

        service.onNewToken("new-token")
        // A new token is written to LogManager's log under the PushFirebase tag.
        assertTrue(LogManager.getInstance().getLogs().contains("[PushFirebase] token: new-token"))
    }
}
