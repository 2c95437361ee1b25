/*
 * Shows a web page in its own activity, either full screen or inside a smaller framed layout,
 * using the URL and display flags from the launching intent. onCreate inflates the layout and
 * calls setupBindings, which picks one of three WebViews, wires the close and today buttons and
 * hands the page to CommonWebView; orientation is applied after that. Every close path finishes
 * the activity and, outside native builds, sends a "close" message to the Unreal or Unity side.
 * The today button also stores a per-URL timestamp in shared preferences.
 */
package com.valdaria.wmsdk.core.util.webview

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.valdaria.wmsdk.core.R
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager
import com.valdaria.wmsdk.core.plugin.PluginWrapper

import gualrdi.NativeBridge

class WMWebView : AppCompatActivity() {
    private lateinit var commonWebView: CommonWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before setupBindings, because every findViewById call there
        // depends on it.
        setContentView(R.layout.activity_wmwebview)
        setupBindings()
        setOrientation()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * With no page history, or no page at all (started without the URL extra), the activity
     * finishes and notifies the engine; commonWebView.onBackPressed() is still called afterwards when a
     * page is bound.
     */
    override fun onBackPressed() {
        if (!this::commonWebView.isInitialized || !this.commonWebView.webView.canGoBack()) {
            finish()

            // Native builds get no engine message, and an engine type other than Unreal or Unity
            // also gets none.
            if (!CoreManager.getInstance().isNativeBuild) {
                if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unreal) {
                    PluginWrapper.callbackMessageUnreal("OnWebViewMessage", "close")
                } else if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unity) {
                    PluginWrapper.sendMessageForUnity("OnWebViewMessage", "close")
                }
            }
        }
        if (this::commonWebView.isInitialized) commonWebView.onBackPressed()
    }

    private fun setOrientation() {
        val screenOrientation = CoreManager.getInstance().screenOrientation
        // Portrait and Landscape still let the sensor flip within their axis, while any other
        // setting lets the sensor choose freely.
        this.requestedOrientation = when (screenOrientation) {
            WMSDKCore.ScreenOrientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            WMSDKCore.ScreenOrientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    private fun setupBindings() {
        // Without the URL extra the method stops here, so the views keep their layout defaults, no
        // button listeners are attached and commonWebView stays unassigned.
        val url = intent.getStringExtra(NativeBridge.getString(360)) ?: return
        // All three flags default to true, so an intent with only the URL gives a full-screen page
        // with a visible close button and no framed layout.
        val isShowClose = intent.getBooleanExtra("isShowClose", true)
        val isFullscreen = intent.getBooleanExtra("isFullscreen", true)
        val isShowToday = intent.getBooleanExtra("isShowToday", true)

        // Reassigned below when not full screen, and CommonWebView drives whichever WebView this
        // ends on.
        var webViewMain = findViewById<WebView>(R.id.webview_main)

        val layoutNotFullWebview = findViewById<RelativeLayout>(R.id.layout_not_full_webview)
        if (isFullscreen) {
            layoutNotFullWebview.visibility = View.INVISIBLE
        } else {
            layoutNotFullWebview.visibility = View.VISIBLE

            val webviewMain2 = findViewById<WebView>(R.id.webview_main2)
            val webviewMain3 = findViewById<WebView>(R.id.webview_main3)
            // The two framed WebViews are alternatives: webview_main2 when the today option is
            // shown, webview_main3 otherwise. The unused one and webview_main are hidden.
            if (isShowToday) {
                webviewMain3.visibility = View.INVISIBLE
                webViewMain = webviewMain2
            } else {
                webviewMain2.visibility = View.INVISIBLE
                webViewMain = webviewMain3
            }
            findViewById<WebView>(R.id.webview_main).visibility = View.INVISIBLE

            val todayTextView = findViewById<TextView>(R.id.textview_show_today)
            if (!isShowToday) {
                val todayBackImageView = findViewById<ImageView>(R.id.imageview_show_today_back)
                todayTextView.visibility = View.INVISIBLE
                todayBackImageView.visibility = View.INVISIBLE
            }
            todayTextView.setOnClickListener {
                val context = CoreManager.getInstance().context
                // With no SDK context nothing is stored, but the activity still closes and
                // notifies the engine.
                if (context != null) {
                    // Same file name as CoreManager.SHARED_PREFERENCE_KEY.
                    val sharedPrefManager = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
                    val current = System.currentTimeMillis()
                    // The key embeds the full URL, so each page keeps its own timestamp; for
                    // example, a url of "page1" gives "webview_close_milliseconds-page1", holding
                    // epoch milliseconds.
                    val key = "webview_close_milliseconds-${url}"
                    sharedPrefManager.edit().putLong(key, current).apply()

                    LogManager.getInstance().pushLog("[pushCloseForToday] current : ${current}")
                }
                finish()
                if (!CoreManager.getInstance().isNativeBuild) {
                    if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unreal) {
                        PluginWrapper.callbackMessageUnreal("OnWebViewMessage", "close")
                    } else if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unity) {
                        PluginWrapper.sendMessageForUnity("OnWebViewMessage", "close")
                    }
                }
            }
        }

        // Built only once the WebView choice is final, and loadUrl then starts the page in that
        // view.
        this.commonWebView = CommonWebView(webViewMain, this)

        this.commonWebView.loadUrl(url)

        val closeButton = findViewById<Button>(R.id.btn_close)
        closeButton.setOnClickListener {
            finish()
            if (!CoreManager.getInstance().isNativeBuild) {
                if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unreal) {
                    PluginWrapper.callbackMessageUnreal("OnWebViewMessage", "close")
                } else if (CoreManager.getInstance().engineType == WMSDKCore.EngineType.Unity) {
                    PluginWrapper.sendMessageForUnity("OnWebViewMessage", "close")
                }
            }
        }

        // INVISIBLE keeps the button's space in the layout.
        if (!isShowClose) {
            closeButton.visibility = View.INVISIBLE
        }
    }
}
