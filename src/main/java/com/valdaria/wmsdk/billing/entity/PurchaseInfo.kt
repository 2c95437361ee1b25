package com.valdaria.wmsdk.billing.entity

import gualrdi.V

class PurchaseInfo {
    //시스템에 등록된 productId
    var productId: String = V.a(1747)

    //구매시 사용된 payment key
    var paymentKey: String = V.a(1747)

    //구매시 구글에서 전달된 구매 토큰(소비처리 toke. Google Method)
    var purchaseToken: String = V.a(1747)

    //주문번호.
    var orderId: String = V.a(1747)

    //구매결과 json object
    var originalJson: String = V.a(1747)

    fun clear() {
        productId = ""
        paymentKey = ""
        purchaseToken = ""
        orderId = ""
        originalJson = ""
    }

    /**
     * Both this and toJsonString expose only productId and paymentKey. purchaseToken, orderId and
     * originalJson never appear in either.
     */
    override fun toString(): String {
        return """{ "productId": "$productId", 
            |"paymentKey": "$paymentKey"
            |}""".trimMargin()
    }

    fun toJsonString(): String {
        return """{ "productId": "$productId", "paymentKey": "$paymentKey" }"""
    }
}
