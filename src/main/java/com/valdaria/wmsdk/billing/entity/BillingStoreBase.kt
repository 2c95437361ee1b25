package com.valdaria.wmsdk.billing.entity

import kotlinx.coroutines.flow.Flow

/**
 * This is the store-side contract. consume and consumeAsync both report a consume result for a
 * purchaseToken, one by callback and one as a Flow.
 */
interface BillingStoreBase {
    /**
     * 상품정보 얻기
     * @param productId 상품아이디
     * @param completion 상품정보 전달
     */
    fun getItemInfo(productId: String, completion: (ProductInfo?) -> Unit)

    /**
     * 결제 초기화
     */
    fun initBilling()

    /**
     * 상품 구매
     * @param userId : 구매유저 아이디
     * @param completion : 구매정보를 전달
     */
    fun purchaseItem(userId: String, completion: (Int, PurchaseInfo?) -> Unit)
    /**
     * 아이템 복원 (구매 내역이 있을 경우에 사용)
     * @param userId : 복원할 유저 아이디
     * @param completion : 상품 리스트 반환
     */
    fun restoreItem(userId: String, completion: (List<PurchaseInfo>?) -> Unit)

    /**
     * purchasToken을 이용하여 아이템 소비
     * @param purchaseToken : purchaseToken
     * @param completion : 상품 소비 결과 반환
     */
    fun consume(purchaseToken: String,completion: (Int) -> Unit)
    /**
     * purchasToken을 이용하여 아이템 소비
     * @param purchaseToken : purchaseToken
     * @return Flow<Int> : 상품 소비 결과 반환.
     */
    fun consumeAsync(purchaseToken: String) : Flow<Int>
}
