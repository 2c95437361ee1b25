/*
 * Defines the contract that each sign-in platform implements: login is required, while logout,
 * link and onActivityResult do nothing unless overridden.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import android.content.Intent
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth

internal interface AuthBase {
    var platformName: String
    var provider: WMSDKAuth.PlatformType

    fun login(activity: Activity, completion: (Result) -> Unit)

    fun logout() {}

    fun link(activity: Activity, completion: (Result) -> Unit) {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * The default returns false, so any cached token is treated as invalid.
     */
    fun isValidAccessToken(provider: String): Boolean {
        return false
    }
}
