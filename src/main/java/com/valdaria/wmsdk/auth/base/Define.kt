/*
 * Holds shared constants for intent extras, Google sign-in request codes, the preference file key,
 * platform activity flags and server result codes. It also provides an Activity extension that
 * draws edge to edge with the system bars hidden, and a mapper that turns a language code into a
 * Locale through LanguageCode.
 */
package com.valdaria.wmsdk.auth.base

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Locale

object Define {
	/* Intent */
	const val INTENT_DATA_KEY = "INTENT_DATA_KEY"
	const val INTENT_CODE_KEY = "INTENT_CODE_KEY"
	const val INTENT_LOGIN_TYPE_KEY = "login_type"

	const val ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN = 10001
	/**
	 * Derived as 10001 + 1 = 10002, so the link-guest result stays distinct from the plain sign-in
	 * result.
	 */
	const val ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_FOR_LINK_GUEST =
		ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN + 1

	/* Shared Preference */
	const val SHARED_PREFERENCE_KEY = "com.valdaria.wmsdk"

	const val BILLING_TYPE = 1

	const val IsActiveApple = "IsActiveApple"
	const val IsActiveFacebook = "IsActiveFacebook"
	const val IsActiveGoogle = "IsActiveGoogle"
	const val IsActiveGuest = "IsActiveGuest"
	const val IsActiveKakao = "IsActiveKakao"

	const val SERVER_ERROR_CODE_ALREADY_EXISTS_USER = -142
	const val SERVER_ERROR_CODE_ALREADY_LINKED_GUEST = -149
	const val SERVER_RESPONSE_CODE_SUCCESS = 1
}

@Suppress("DEPRECATION")
internal fun Activity.hideSystemUI() {
	WindowCompat.setDecorFitsSystemWindows(window, false)
	WindowInsetsControllerCompat(window, window.decorView).let { controller ->
		controller.hide(WindowInsetsCompat.Type.systemBars())
		// Hidden bars reappear only briefly when the user swipes from a screen edge.
		controller.systemBarsBehavior =
			WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
	}
}

/**
 * Input is lowercased before matching defineLanguage, so "ZH-Hant" gives Locale("zh", "TW") and
 * "KO" gives Locale("ko"); empty or unknown codes fall back to English.
 */
internal fun createLocale(languageCode: String): Locale {
	val lowercaseCode = languageCode.lowercase()
	val languageCodeEnum =
		LanguageCode.values().firstOrNull { it.defineLanguage == lowercaseCode }
	val matchedLanguage = languageCodeEnum?.defineLanguage

	// The first branch catches a missing match, so the later !! only runs on an entry that was
	// found.
	return when {
		(matchedLanguage.isNullOrEmpty()) -> {
			Locale(LanguageCode.EN.language)
		}

		(languageCodeEnum!!.country.isEmpty()) -> {
			Locale(languageCodeEnum.language)

		}

		else -> {
			Locale(languageCodeEnum.language, languageCodeEnum.country)
		}
	}
}
