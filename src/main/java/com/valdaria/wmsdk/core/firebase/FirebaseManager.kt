/*
 * Lazily created singleton that forwards event, custom event and exception logs; each call builds
 * a new FirebaseUsecase over a fresh FirebaseRepository, so no state is kept between calls.
 */
package com.valdaria.wmsdk.core.firebase

import kotlin.jvm.JvmStatic

internal class FirebaseManager {
    companion object {
        @JvmStatic
        val instance: FirebaseManager by lazy { FirebaseManager() }
    }

    fun initManager() {

    }

    fun sendEventLog(type: Int, data: String) {
        FirebaseUsecase(FirebaseRepository()).sendEventLog(type, data)
    }

    fun sendCustomEventLog(event: String, parameters: String) {
        FirebaseUsecase(FirebaseRepository()).sendCustomEventLog(event, parameters)
    }

    fun sendExceptionLog(exception: Exception) {
        FirebaseUsecase(FirebaseRepository()).sendExceptionLog(exception)
    }
}
