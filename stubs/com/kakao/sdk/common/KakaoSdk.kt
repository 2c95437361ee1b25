package com.kakao.sdk.common

import android.content.Context

/**
 * Stand-in for the Kakao SDK's KakaoSdk: keeps the app key it is initialised with; the user API
 * cannot be used before.
 */
object KakaoSdk {
    var appKey: String? = null
        private set

    fun init(context: Context, appKey: String, customScheme: String? = null) {
        this.appKey = appKey
    }
}
