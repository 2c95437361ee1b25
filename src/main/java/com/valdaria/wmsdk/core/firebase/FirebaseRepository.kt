/*
 * Sends analytics events and Crashlytics exceptions through the Firebase KTX APIs. sendEventLog
 * picks an EventInfo subclass by type code and logs its bundle, skipping the send when the bundle
 * is null, while sendCustomEventLog turns a flat JSON object into typed event parameters;
 * diagnostics go to LogManager.
 */
package com.valdaria.wmsdk.core.firebase

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager

internal class FirebaseRepository : BaseRepository() {
    /**
     * Only the LevelUp code has its own converter; any other code falls back to the base
     * EventInfo, whose bundle is empty.
     */
    private fun getEventInfo(type: Int): EventInfo {
        return when (type) {
            WMSDKCore.EventType.LevelUp.code -> EventLevelUp()
            else -> EventInfo()
        }
    }

    fun sendEventLog(type: Int, data: String) {
        LogManager.getInstance().pushLog("[sendEventLog] data : $data")

        val eventInfo = this.getEventInfo(type)
        val parameters = eventInfo.toParameters(data)
        LogManager.getInstance().pushLog("[sendEventLog] params : $parameters")
        if (parameters == null) {
            return
        }

        Firebase.analytics.logEvent("level_up", parameters)
    }

    fun sendCustomEventLog(event: String, parameters: String?) {
        if (event.isEmpty()) {
            LogManager.getInstance().pushLog("error - event is empty string")
            return
        }

        try {
            // A null or empty parameter string sends the event with no parameters at all.
            if (parameters.isNullOrEmpty()) {
                Firebase.analytics.logEvent(event, null)
            } else {
                Firebase.analytics.logEvent(event) {
                    // parseString throws on malformed text and asJsonObject throws on JSON that is
                    // not an object; the catch below logs these instead of letting them escape.
                    val jsonObject = JsonParser.parseString(parameters).asJsonObject
                    jsonObject.entrySet().forEach { (key, value) ->
                        if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                            param(key, value.asString)
                        } else if (value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
                            val number = value.asJsonPrimitive.asNumber
                            // Whole numbers are sent as long, others as double
                            if (number.toDouble() % 1 == 0.0) {
                                // For example 3 or 3.0 leaves no remainder and is sent as 3L,
                                // while 2.5 leaves 0.5 and is sent as a double below.
                                param(key, number.toLong())
                            } else {
                                param(key, number.toDouble())
                            }
                        } else {
                            // Booleans, nulls, arrays and nested objects are skipped with a log
                            // entry; the remaining keys are still sent.
                            LogManager.getInstance().pushLog("sendCustomEventLog: error - Not supported type: key: $key value: $value")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("sendCustomEventLog: exception: $e")
        }
    }


    /**
     * Records the exception in Crashlytics as a non-fatal report.
     */
    fun sendExceptionLog(exception: Exception) {
        Firebase.crashlytics.recordException(exception)
    }
}
