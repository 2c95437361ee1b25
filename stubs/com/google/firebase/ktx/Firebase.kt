package com.google.firebase.ktx

/**
 * Stand-in for Firebase's KTX entry object; the product extensions (analytics, crashlytics, auth) hang on it.
 */
object Firebase
