/*
 * Converts level-up event JSON into an analytics parameter bundle, returning null when the text is
 * not a JSON object or has no non-empty character value.
 */
package com.valdaria.wmsdk.core.firebase

import android.os.Bundle

import gualrdi.NativeBridge

import org.json.JSONException
import org.json.JSONObject

internal class EventLevelUp : EventInfo() {
    override fun toParameters(data: String): Bundle? {
        val levelKey = NativeBridge.getString(545)
        var level: Int
        var character: String
        try {
            val jsonObject = JSONObject(data)
            // optInt yields 0 when the key is missing or not numeric, so a missing level still
            // produces a bundle.
            level = jsonObject.optInt(levelKey)
            character = jsonObject.optString("character")
            if (character.isEmpty()) {
                return null
            }
        } catch (e: JSONException) {
            return null
        }

        val params = Bundle()
        params.putInt(levelKey, level)
        params.putString("character", character)
        return params
    }
}
