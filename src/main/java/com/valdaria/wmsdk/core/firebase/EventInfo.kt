/*
 * Base event model holding a type code and raw data string; subclasses override toParameters,
 * whose default returns an empty bundle for any input.
 */
package com.valdaria.wmsdk.core.firebase

import android.os.Bundle

import com.valdaria.wmsdk.core.base.WMSDKCore

import gualrdi.NativeBridge

open class EventInfo {
  var eventType = WMSDKCore.EventType.None.code
  var eventData: String = NativeBridge.getString(1139)

  override fun toString(): String {
    return "{ \"eventType\": $eventType,\"eventData\": \"$eventData\"}"
  }

  open fun toParameters(data: String): Bundle? {
    return Bundle()
  }
}
