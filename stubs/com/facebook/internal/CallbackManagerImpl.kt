package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

/**
 * Stand-in for Facebook's CallbackManagerImpl: keeps a handler per request code and hands each
 * activity result to the handler of its request code.
 */
class CallbackManagerImpl : CallbackManager {
    private val callbacks = mutableMapOf<Int, (Int, Intent?) -> Boolean>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Boolean) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.invoke(resultCode, data) ?: false
}
