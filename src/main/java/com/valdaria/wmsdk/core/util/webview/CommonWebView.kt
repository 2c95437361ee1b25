package com.valdaria.wmsdk.core.util.webview

import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Sets up the WebView that WMWebView shows and keeps page navigation inside it.
 */
class CommonWebView(val webView: WebView, private val activity: Activity) {
    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }
}
