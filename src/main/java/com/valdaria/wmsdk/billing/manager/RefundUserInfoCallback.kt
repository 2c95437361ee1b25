/*
 * Passes the refund info array unchanged to the wrapped completion.
 */
package com.valdaria.wmsdk.billing.manager

import com.valdaria.wmsdk.billing.entity.RefundInfo

internal class RefundUserInfoCallback(
    private val completion: (refundInfos: Array<RefundInfo>) -> Unit,
): (Array<RefundInfo>) -> Unit {
    override fun invoke(refundInfos: Array<RefundInfo>) {
        completion.invoke(refundInfos)
    }
}
