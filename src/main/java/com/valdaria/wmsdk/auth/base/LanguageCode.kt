/*
 * Maps each accepted tag to a Locale language and country; an empty country means language only.
 */
package com.valdaria.wmsdk.auth.base

internal enum class LanguageCode(val defineLanguage: String, val language: String, val country: String) {
	KO("ko", "ko", ""),
	ZH_HANT("zh-hant","zh", "TW"),
	ZH_HANS("zh-hans","zh", "CN"),
	JA("ja", "ja", ""),
	EN("en", "en", ""),
	TH("th", "th", ""),
	ES("es", "es", ""),
	PT("pt", "pt", ""),
	RU("ru", "ru", "");
}
