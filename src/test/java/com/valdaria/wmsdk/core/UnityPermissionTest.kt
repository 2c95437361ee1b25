/*
 * Runs Unity's permission request path under Robolectric and checks which
 * IPermissionRequestCallbacks method each requested name reaches. ask() adds d(game, callbacks)
 * with the three names in its arguments, idles the main looper so the pending request appears on
 * the activity, answers it with a result intent or a cancellation, and idles again. The test then
 * expects d to be removed and reads the callbacks in request order.
 */
package com.valdaria.wmsdk.core

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper
import com.unity3d.player.IPermissionRequestCallbacks
import com.unity3d.player.UnityPermissions
import com.unity3d.player.a.d
import com.valdaria.wmsdk.SdkTest
import gualrdi.NativeBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityPermissionTest : SdkTest() {
    /**
     * Order matters: the result array in each answer is matched to these names by position.
     */
    private val names = arrayOf(CAMERA, RECORD_AUDIO, READ_CONTACTS)

    /**
     * Records each callback as a verb plus the name, in arrival order, with "never" for
     * deny-and-don't-ask-again.
     */
    private class Answers : IPermissionRequestCallbacks {
        val list = mutableListOf<String>()
        override fun onPermissionGranted(permissionName: String) { list.add("granted $permissionName") }
        override fun onPermissionDenied(permissionName: String) { list.add("denied $permissionName") }
        override fun onPermissionDeniedAndDontAskAgain(permissionName: String) { list.add("never $permissionName") }
    }

    /** Adds the fragment as Unity does, answers the request it makes with `result` and runs what it posts. */
    private fun ask(game: Activity, callbacks: IPermissionRequestCallbacks, result: Intent?): d {
        val fragment = d(game, callbacks)
        fragment.arguments = Bundle().apply {
            // The names go in under both the key NativeBridge.getString(964) returns and
            // "PermissionNames".
            putStringArray(NativeBridge.getString(964), names)
            putStringArray("PermissionNames", names)
        }
        game.fragmentManager.beginTransaction().add(fragment, "permissions").commit()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(game).nextStartedActivityForResult
        assertArrayEquals(names, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES))
        // A null result is sent as RESULT_CANCELED with no data, anything else as RESULT_OK.
        shadowOf(game).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isAdded)
        return fragment
    }

    @Test
    fun fragmentAsksAndReportsEachResult() {
        val game = gameActivity()
        // Only RECORD_AUDIO shows a rationale, so with results granted, denied, denied it is
        // reported as denied, while READ_CONTACTS, denied without a rationale, is reported as
        // never.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        val result = Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED))
        val answers = Answers()
        ask(game, answers, result)
        assertEquals(listOf("granted $CAMERA", "denied $RECORD_AUDIO", "never $READ_CONTACTS"), answers.list)

        // A request that ends without a result denies every name.
        val interrupted = Answers()
        ask(game, interrupted, null)
        assertEquals(names.map { "denied $it" }, interrupted.list)

        // A caller that waits for the answer is told directly, once per name, whatever the answer.
        val modal = object : UnityPermissions.ModalWaitForPermissionResponse() {
            val told = mutableListOf<String>()
            // Only the granted callback is overridden, yet all three names end up in told, the
            // refused ones included.
            override fun onPermissionGranted(permissionName: String) { told.add(permissionName) }
        }
        ask(game, modal, result)
        assertEquals(names.toList(), modal.told)
    }
}
