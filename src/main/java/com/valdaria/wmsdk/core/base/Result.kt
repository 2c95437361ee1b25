package com.valdaria.wmsdk.core.base

import org.json.JSONObject

data class Result(val code: Int, val data: String) {

    /**
     * Result(1, "x") gives {"code":1,"data":"x"}; data is escaped, so JSON text in it stays readable.
     */
    fun toJson(): String = JSONObject().put("code", code).put("data", data).toString()

}
