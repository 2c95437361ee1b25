/*
 * Holds mutable push state: the service type, permission and on/off flags, and the token.
 * PushFirebase stores the token here after a successful fetch, clear() resets everything, and
 * toString() renders the values as JSON-style text.
 */
package com.valdaria.wmsdk.push.entity

import com.valdaria.wmsdk.push.base.WMSDKPush
import gualrdi.NativeBridge

/**
 * Class : 푸시 정보 class
 *
 */
class PushInfo {
    /**
     * Stored as the enum's ordinal, so it is compared and printed as an Int.
     */
    var type = WMSDKPush.PushServiceType.None.ordinal
    var isAllow = true
    var pushToken = NativeBridge.getString(930)
    var isOn = true
    var isOnNight = false

    /**
     * 초기화
     */
    fun clear() {
        this.type = WMSDKPush.PushServiceType.None.ordinal
        this.isAllow = true
        this.pushToken = ""
        this.isOn = true
        this.isOnNight = false
    }

    /**
     * trimMargin strips everything up to each leading "|", so the output has no source
     * indentation.
     */
    override fun toString(): String {
        return """{ "type": $type, 
            |"isAllow": $isAllow, 
            |"pushToken": "$pushToken",
            |"isOn": $isOn, 
            |"isOnNight": $isOnNight
            |}""".trimMargin()
    }
}
