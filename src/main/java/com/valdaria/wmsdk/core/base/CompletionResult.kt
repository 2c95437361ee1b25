/*
 * Callback with a typed success result and a string error; contravariant in T.
 */
package com.valdaria.wmsdk.core.base

interface CompletionResult<in T> {
    fun onSuccess(result: T)
    fun onError(error: String)
}
