/*
 * Holds the state of one purchase: store type, payment key, receipt, order id, time, product and a
 * list of purchases. clear() resets the scalar fields and empties the nested product in place. It
 * leaves purhcaseList untouched.
 */
package com.valdaria.wmsdk.billing.entity

import com.valdaria.wmsdk.core.base.WMSDKCore
import gualrdi.V

class BillingInfo {

    var purchaseTime: Long = 0
    var billingType: Int = WMSDKCore.StoreType.None.code
    var paymentKey: String = V.a(1004)
    var reciept: String = V.a(1004)
    var orderId: String = V.a(1004)
    var productInfo: ProductInfo = ProductInfo()
    /**
     * The properties already generate JVM methods named setBillingType, setReciept and
     * getProductInfo, so these functions need JvmName to avoid a signature clash; Java callers see
     * them with a Kt suffix.
     */
    @JvmName("setBillingTypeKt") fun setBillingType(type: Int) { billingType = type }
    @JvmName("setRecieptKt") fun setReciept(value: String) { reciept = value }
    @JvmName("getProductInfoKt") fun getProductInfo(): ProductInfo = productInfo
    val purhcaseList: ArrayList<PurchaseInfo> = arrayListOf()

    fun clear() {
        billingType = WMSDKCore.StoreType.None.code
        paymentKey = ""
        reciept = ""
        orderId = ""
        purchaseTime = 0
        productInfo.clear()
    }

    override fun toString(): String {
        return """{ "billingType": $billingType, 
            |"paymentKey": "$paymentKey", 
            |"reciept": "$reciept"
            |"orderId": "$orderId"
            |"purchaseTime: $purchaseTime"
            |}""".trimMargin()
    }
}
