/*
 * Push provider contract: the init and register steps report an Int error code, and a token
 * request returns the token string.
 */
package com.valdaria.wmsdk.push.entity

interface PushBase {
    fun initPush(completion: (errorCode: Int) -> Unit)
    fun registerPushToken(completion: (errorCode: Int) -> Unit)
    fun requestPushToken(completion: (pushToken: String) -> Unit)
}
