package com.google.firebase.crashlytics.ktx

import com.google.firebase.ktx.Firebase

/**
 * Stand-in for Firebase Crashlytics (KTX form): keeps and prints each recorded exception.
 */
class FirebaseCrashlytics {
    val exceptions = mutableListOf<Throwable>()

    fun recordException(throwable: Throwable) {
        println("FirebaseCrashlytics.recordException($throwable)")
        exceptions.add(throwable)
    }
}

private val crashlyticsInstance = FirebaseCrashlytics()

val Firebase.crashlytics: FirebaseCrashlytics
    get() = crashlyticsInstance
