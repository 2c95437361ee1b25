/*
 * Logged events are printed and kept in a list, not sent to Firebase.
 */
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.ktx.Firebase

/**
 * Stand-in for Firebase Analytics (KTX forms): keeps and prints each logged event.
 */
class FirebaseAnalytics {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        println("FirebaseAnalytics.logEvent($name, $params)")
        events.add(name to params)
    }
}

class ParametersBuilder {
    val bundle = Bundle()
    fun param(key: String, value: String) = bundle.putString(key, value)
    fun param(key: String, value: Long) = bundle.putLong(key, value)
    fun param(key: String, value: Double) = bundle.putDouble(key, value)
}

private val analyticsInstance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = analyticsInstance

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}
