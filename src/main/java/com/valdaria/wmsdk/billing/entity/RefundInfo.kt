/*
 * Pairs a payment key with a product id for getTransactionId. clear() empties both fields, and
 * toString() renders them as JSON-like text.
 */
package com.valdaria.wmsdk.billing.entity

import gualrdi.V

class RefundInfo {
    var paymentKey: String = V.a(1598)
    var productId: String = V.a(1598)


    fun clear() {
        paymentKey = ""
        productId = ""
    }

    override fun toString(): String {
        return """{ "paymentKey": "$paymentKey", 
            |"productId": "$productId",
            |}""".trimMargin()
    }
}
