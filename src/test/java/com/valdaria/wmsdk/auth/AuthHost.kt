package com.valdaria.wmsdk.auth

import android.app.Activity
import android.content.Intent
import com.unity3d.player.UnityPlayer
import com.valdaria.wmsdk.GameActivity
import com.valdaria.wmsdk.SdkTest
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.auth.plugin.AuthPluginWrapper
import com.valdaria.wmsdk.core.plugin.CorePluginWrapper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper

/*
 * The host's part in the auth jobs: a fresh game start with core (Alpha) and auth initialised, and
 * the activities the SDK starts for a result, answered as the page behind them would and handed
 * back through the game activity.
 */

/** A fresh game start: a game activity, core initialised for Alpha, auth initialised, nobody signed in. */
fun authReady(): GameActivity {
    val activity = SdkTest.gameActivity()
    val from = UnityPlayer.messages.size
    CorePluginWrapper().initSdk(activity, "app", "key", 1, false, "dev", "en", "N", 1, 0)
    SdkTest.awaitUnity("CoreManager.NativeBridge#1774(", from)
    AuthPluginWrapper().initSdk(activity)
    AuthManager.instance.user.clear()
    return activity
}

/** Waits for the next activity the game started for a result. */
fun awaitStarted(game: Activity): ShadowActivity.IntentForResult {
    val deadline = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(game).nextStartedActivityForResult?.let { return it }
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    throw AssertionError("no activity started for a result")
}

/** Answers the activity started for a result (a sign-in page) with this result. */
fun handBack(game: Activity, resultCode: Int, data: Intent?): Intent {
    val started = awaitStarted(game)
    shadowOf(game).receiveResult(started.intent, resultCode, data)
    return started.intent
}

/** Runs the SDK's own activity started for a result, lets `use` act in it, and hands its result back. */
fun <T : Activity> runStarted(game: Activity, type: Class<T>, use: (T) -> Unit) {
    val started = awaitStarted(game)
    val activity = Robolectric.buildActivity(type, started.intent).setup().get()
    use(activity)
    shadowOf(game).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
}

/** The JSON a wrapper sent: "object.method(json)" or "part:method(json)". */
fun payload(message: String) = JSONObject(message.substringAfter("(").removeSuffix(")"))
