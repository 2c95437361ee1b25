package com.valdaria.wmsdk.billing.manager

import com.valdaria.wmsdk.billing.entity.RefundInfo

/**
 * Passes the refund array to completion unchanged.
 */
internal class RefundUserInfoCallback(
    private val completion: (request: Array<RefundInfo>) -> Unit,
): (Array<RefundInfo>) -> Unit {
    override fun invoke(user: Array<RefundInfo>) {
        completion.invoke(user)
    }
}
