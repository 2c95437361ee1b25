/*
 * Groups the auth module's log type, the sign-in platforms with their numeric join types, and the
 * auth error codes.
 */
package com.valdaria.wmsdk.auth.base

class WMSDKAuth {
	companion object {
		const val LOG_SDK_TYPE = "AUTH"

	}

	/**
	 * Join types are not contiguous: None is -1, and Kakao jumps to 7.
	 */
	enum class PlatformType(val joinType: Int) {
		None(-1),
		Guest(0),
		Google(1),
		Apple(2),
		Facebook(3),
		Kakao(7),
		Weplat(8),
		Totp(9)
	}

	/**
	 * Codes run from 1000 to 1010, then restart at 1112.
	 */
	enum class ErrorCodeAuth(val code: Int) {
		NotPrepared(1000),
		CancelLogin(1001),
		InvalidIdToken(1002),
		InvalidAccessToken(1003),
		NotSupportOsVersion(1004),
		InvalidResponseData(1005),
		InvalidAccount(1006),
		NotSupportedPlatformType(1007),
		InvalidExpireTime(1008),
		InvalidRefreshToken(1009),

		LoginError(1010),

		NotYetLoggined(1112),
		LinkGuestError(1113),
		AlreadyLinkedAccount(1114)
	}
}
