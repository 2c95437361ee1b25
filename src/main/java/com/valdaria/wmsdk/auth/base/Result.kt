/*
 * Pairs a code with data text and writes both as a JSON string.
 */
package com.valdaria.wmsdk.auth.base

data class Result(val code: Int, val data: String = "empty data") {

	fun toJson(): String = """{"code":$code,"data":"$data"}"""

}
