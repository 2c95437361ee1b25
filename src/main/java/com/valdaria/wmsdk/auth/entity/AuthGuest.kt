/*
 * Guest sign-in: login asks AuthPlatform for a guest login and reports a Result, with the message
 * "success" on code 0 and the platform's own message on any other code.
 */
package com.valdaria.wmsdk.auth.entity

import android.app.Activity
import com.valdaria.wmsdk.auth.base.Result
import com.valdaria.wmsdk.auth.base.WMSDKAuth

class AuthGuest: AuthBase {
    override var provider: WMSDKAuth.PlatformType = WMSDKAuth.PlatformType.Guest
    override var platformName: String = WMSDKAuth.PlatformType.Guest.name

    override fun login(activity: Activity, completion: (Result)->Unit){
        AuthPlatform().loginGuest { code, message ->
            if(code == 0) completion(Result(code, "success"))
            else completion(Result(code, message))
        }
    }
}
