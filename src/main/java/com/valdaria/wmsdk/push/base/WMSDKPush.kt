/*
 * Push constants: the log tag sendDebugLog uses, the push service types, and push error codes
 * numbered from 3000.
 */
package com.valdaria.wmsdk.push.base

class WMSDKPush {
    companion object {
        const val LOG_SDK_TYPE = "PUSH"
    }

    enum class PushServiceType {
        None,
        FCM
    }

    enum class ErrorCodePush(val code: Int) {
        NotPrepared(3000),
        Unknowned(3001),
        NotAllowPermission(3002),
        InvalidPushToken(3003)
    }
}
