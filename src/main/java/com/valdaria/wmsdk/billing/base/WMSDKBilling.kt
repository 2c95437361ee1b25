package com.valdaria.wmsdk.billing.base

class WMSDKBilling {

    /**
     * Codes have gaps (2000–2013, then 2100–2103), so compare on code rather than on ordinal.
     */
    enum class ErrorCodeBilling(val code: Int) {
        /**
         * 애플 스토어 및 거래 가능 상태가 아닌 모든 상태.
         */
        NotPrepared(2000),

        /**
         * 알수없는 오류.
         */
        Unknowned(2001),

        /**
         * 해당 시스템은 결제가 불가능한 상태로 설정되어 있음. 자녀 보호 잠금상태 등.
         */
        NotPossiblePayments(2002),

        /**
         * 거래 실패
         */
        TransactionFailed(2003),

        /**
         * 사용자 거래 취소
         */
        PurchaseItemCancelled(2004),

        /**
         * 상품 정보 요청 오류.
         */
        InvalidProductId(2005),

        /**
         * 결제가 완료 된 상태이지만 응답 데이터 확인 실패. 원스토어 서버 응답 데이터 오류.
         */
        InvalidResponseData(2006),

        /**
         * 현재 사용자의 PaymentKey를 이용하여 결제 할 수 없는 유저 및 정보 문제.
         */
        InvalidPaymentKey(2007),

        /**
         * 거래 승인 취소 실패 (재시도 필요)
         */
        FailedConsume(2008),

        /**
         * 사용자가 스토어 서비스 계정 로그인을 취소 한 상태.
         */
        LoginForBillingCancelled(2009),

        /**
         * 사용자가 스토어 서비스 계정 로그인을 실패한 상태.
         */
        LoginForBillingFail(2010),

        /**
         * 이미 구매한 상태.
         */
        ItemAlreadyOwned(2011),

        /**
         * 서버 오류. 네트워크 환경 확인 바람.
         */
        NetworkError(2012),
        /**
         Pending.
         */
        PendingTransaction(2013),

        /**
         * ClientID 오류
         */
        InvalidClientId(2100),

        /**
         * userId 오류
         */
        InvalidUserId(2101),

        /**
         * 스토어 정보 오류
         */
        NotSupportPlatform(2102),

        /**
         * 구글 플레이 계정과 연동 안됨.
         */
        NotLinkedGooglePlayAccount(2103),
    }

    companion object {
        /**
         * Passed as sdkType on every debug log that sendDebugLog sends.
         */
        const val LOG_SDK_TYPE = "BILLING"
    }
}
