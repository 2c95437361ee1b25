/*
 * Holds store product details: id, name, price, currency and country. clear() empties all five
 * fields, while toString() prints only the first four and leaves productCountry out.
 */
package com.valdaria.wmsdk.billing.entity

import gualrdi.V

class ProductInfo {
    var productId: String = V.a(268)
    var productName: String = V.a(268)
    var productPrice: String = V.a(268)
    var productCurrency: String = V.a(268)
    var productCountry: String = V.a(268)

    fun clear() {
        productId = ""
        productName = ""
        productPrice = ""
        productCurrency = ""
        productCountry = ""
    }

    override fun toString(): String {
        return """{ "productId": "$productId", 
            |"productName": "$productName",
            |"productPrice": "$productPrice",
            |"productCurrency": "$productCurrency"
            |}""".trimMargin()
    }
}
