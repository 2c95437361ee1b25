/*
 * Holds the same shared-preferences file name that WMWebView writes its per-URL timestamps to.
 */
package com.valdaria.wmsdk.push.base

object Define {
    const val SHARED_PREFERENCE_KEY = "com.valdaria.wmsdk"
}
