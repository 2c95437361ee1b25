/*
 * Hosts a web page in a WebView where the user completes a TOTP verification, and turns the page's
 * report into an activity result for the caller. onCreate builds the page address from the
 * launching intent and the current language. It also sets up a client that loads a bundled error
 * page when the main page cannot reach its host, and exposes this activity to page scripts under
 * the name "android". Scripts call onResultForTotp with a JSON report; the cancel, error and
 * success paths each write the same three intent extras, set RESULT_OK and finish. The close
 * button takes the cancel path, and back presses are ignored.
 */
package com.valdaria.wmsdk.auth.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.valdaria.wmsdk.auth.base.sendDebugLogForTotp
import com.valdaria.wmsdk.auth.base.hideSystemUI
import com.valdaria.wmsdk.auth.base.Define
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.databinding.ActivityTotpLoginWebviewBinding
import com.valdaria.wmsdk.auth.manager.AuthManager
import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.log.LogManager

import gualrdi.NativeBridge

import org.json.JSONObject

class TOTPLoginActivity: AppCompatActivity() {
  private lateinit var binding: ActivityTotpLoginWebviewBinding
  private lateinit var clipboard: ClipboardManager
  /**
   * Replaced in onCreate by the address built from the intent extra; handleError and the exception
   * path pass this value to sendDebugLogForTotp.
   */
  private var url = NativeBridge.decode(981)

  companion object {
    private const val SEND_DEBUG_ERROR_TYPE_KEY = "errorType"
    private const val SEND_DEBUG_ERROR_MESSAGE_KEY = "errorCode"
    private const val TOTP_WEB_VIEW_CLOSED_MESSAGE = "WEBVIEW_CLOSED"
    // Values of the page's "code" field; success uses Define.SERVER_RESPONSE_CODE_SUCCESS, and any
    // other code is handled as an error.
    private const val SERVER_RESPONSE_CODE_TOTP_CANCEL = 0
    private const val SERVER_RESPONSE_CODE_TOTP_ERROR = -1
    // Extra key under which the caller passes the page's base address; onCreate appends the query
    // string itself.
    const val TOTP_WEB_VIEW_INTENT_KEY_URL = "TOTP_WEB_VIEW_INTENT_KEY_URL"
  }

  /**
   * Loads the bundled error page at most once per failed load: the two flags stop the fallback
   * from firing again while the error page itself loads, or once a page has finished.
   */
  private inner class TotpWebViewClient: WebViewClient() {
    private var isErrorPageLoading = false
    /**
     * Cleared on each page start and set on finish, so errors reported after a finished load leave
     * the page in place.
     */
    private var isPageLoadingFinished = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      isPageLoadingFinished = false
    }

    /**
     * Callback without request details, so it cannot tell a main-page failure from a failed
     * resource.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
      LogManager.getInstance().pushLog(NativeBridge.decode(1253) + errorCode + " description: " + description)

      // Only host-lookup and unknown errors trigger the fallback; a timeout, for example, is
      // logged and the WebView is left as it is.
      if ((errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) &&
          !isErrorPageLoading &&
          !isPageLoadingFinished) {
        isErrorPageLoading = true

        view?.loadUrl("file:///android_res/raw/error_page.html")
      }
    }

    /**
     * Request-aware callback; failures of requests that are not the main frame are only logged.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
      val errorCode: Int? = error?.errorCode
      val description: CharSequence? = error?.description
      LogManager.getInstance().pushLog("[TOTP WebView] errorCode: $errorCode description: $description")

      // Only the page itself failing is shown as the error page, not one of its resources.
      if (request?.isForMainFrame == true &&
          (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) &&
          !isErrorPageLoading &&
          !isPageLoadingFinished) {
        isErrorPageLoading = true

        view?.loadUrl("file:///android_res/raw/error_page.html")
      }
    }

    /**
     * Also fires for the error page, which resets isErrorPageLoading so a later failed load can
     * show the fallback again.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
      isErrorPageLoading = false
      isPageLoadingFinished = true
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityTotpLoginWebviewBinding.inflate(layoutInflater)

    setContentView(binding.root)

    hideSystemUI()
    // Attaches the keyboard-resize helper, which reads the content view set just above, so it has
    // to follow setContentView.
    UtilActivity.assistActivity(this)

    // If the extra is absent, Kotlin's String?.plus turns it into the text "null", giving e.g.
    // "null?lang=en&type=android".
    url = intent.getStringExtra(TOTP_WEB_VIEW_INTENT_KEY_URL) +
        "?lang=" +
        AuthManager.getInstance().language +
        "&type=android"

    clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    binding.totpWebView.webViewClient = TotpWebViewClient()

    binding.totpWebView.settings.apply {
      useWideViewPort = false
      cacheMode = WebSettings.LOAD_NO_CACHE
      allowContentAccess = true
      allowFileAccess = false
      javaScriptCanOpenWindowsAutomatically = true
      javaScriptEnabled = true
      setSupportZoom(false)
      setSupportMultipleWindows(true)
    }
    binding.totpWebView.setBackgroundColor(Color.TRANSPARENT)

    // Exposes getUUID, onResultForTotp and copyClipboard to page scripts as methods of "android";
    // the interface takes effect on the next load, so it is added before loadUrl.
    binding.totpWebView.addJavascriptInterface(this, "android")
    binding.totpWebView.loadUrl(url)

    setOrientation()

    binding.closeButton.setOnClickListener {
      closeWebView(TOTP_WEB_VIEW_CLOSED_MESSAGE)
    }
  }

  /**
   * Maps the core SDK's orientation to a sensor-driven one, so the screen can still turn 180
   * degrees within the chosen axis; any other value allows every sensor orientation.
   */
  private fun setOrientation() {
    val screenOrientation =
        CoreManager
            .getInstance()
            .getScreenOrientation()

    this.requestedOrientation = when (screenOrientation) {
      WMSDKCore.ScreenOrientation.Landscape -> {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      }

      WMSDKCore.ScreenOrientation.Portrait -> {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      }

      else -> {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR
      }
    }
  }

  /**
   * On Android 9 and later, when the display has a cutout, pads the WebView's wrapper by the
   * cutout's safe insets so the page is not drawn under it.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (window.decorView.rootWindowInsets.displayCutout?.boundingRects?.isNotEmpty() == true) {
        val left = window.decorView.rootWindowInsets.displayCutout?.safeInsetLeft
        val top = window.decorView.rootWindowInsets.displayCutout?.safeInsetTop
        val right = window.decorView.rootWindowInsets.displayCutout?.safeInsetRight
        val bottom = window.decorView.rootWindowInsets.displayCutout?.safeInsetBottom

        if (left != null && top != null && right != null && bottom != null) {
          binding.wrapperWebView.setPadding(left, top, right, bottom)
        }
      }
    }
  }

  /**
   * Reports a login error with the page's message and sends a debug log carrying the page's error
   * object, or placeholder type and message when the page gave none.
   */
  private fun handleError(message: String, error: JSONObject?) {
    intent.putExtra(
        "login_type",
        WMSDKAuth.PlatformType.Totp.name
    )
    intent.putExtra(
        "INTENT_CODE_KEY",
        WMSDKAuth.ErrorCodeAuth.LoginError.code
    )
    intent.putExtra(
        "INTENT_DATA_KEY",
        message
    )

    // RESULT_OK is set on every outcome; the caller tells them apart by the "INTENT_CODE_KEY"
    // extra.
    setResult(RESULT_OK, intent)

    if (error == null) {
      val errorJson = JsonObject()
      errorJson.addProperty(SEND_DEBUG_ERROR_TYPE_KEY, "UndefinedErrorType")
      errorJson.addProperty(SEND_DEBUG_ERROR_MESSAGE_KEY, "UndefinedErrorMessage")
      sendDebugLogForTotp(url, errorJson.toString())
    } else {
      sendDebugLogForTotp(url, error.toString())
    }

    finish()
  }

  /**
   * Reports a cancelled login, used by the close button with TOTP_WEB_VIEW_CLOSED_MESSAGE and by
   * the page's cancel code with the page's own message.
   */
  private fun closeWebView(message: String) {
    intent.putExtra(
        "login_type",
        WMSDKAuth.PlatformType.Totp.name
    )
    intent.putExtra(
        "INTENT_CODE_KEY",
        WMSDKAuth.ErrorCodeAuth.CancelLogin.code
    )
    intent.putExtra(
        "INTENT_DATA_KEY",
        message
    )

    setResult(RESULT_OK, intent)

    finish()
  }

  /**
   * Script calls arrive off the UI thread; the reply runs the named script function with the
   * device uuid, or an empty string without device info, so "cb" becomes javascript:cb('<uuid>').
   */
  @JavascriptInterface
  fun getUUID(functionName: String){
    val uuid = CoreManager.getInstance().deviceInfo?.uuid ?: ""
    val callFunctionScript = "javascript:${functionName}('${uuid}')"

    runOnUiThread {
      binding.totpWebView.evaluateJavascript(callFunctionScript, null)
    }
  }

  /**
   * "code" and "message" are required in the report and "error" is optional; getInt and getString
   * throw when either is missing.
   */
  @JavascriptInterface
  fun onResultForTotp(jsonString: String) {
    try {
      val jsonObject = JSONObject(jsonString)
      val code = jsonObject.getInt("code")
      val message = jsonObject.getString("message")
      val error = jsonObject.optJSONObject("error")

      when (code) {
        SERVER_RESPONSE_CODE_TOTP_CANCEL -> {
          closeWebView(message)
        }
        SERVER_RESPONSE_CODE_TOTP_ERROR -> {
          handleError(message, error)
        }
        // Marks the current user as no longer needing verification and clears the stored page
        // address; with no user, both steps are skipped.
        Define.SERVER_RESPONSE_CODE_SUCCESS -> {
          AuthManager.getInstance().user?.isVerificationRequired = false
          AuthManager.getInstance().user?.verificationWebViewUrl = ""

          intent.putExtra(
              "login_type",
              WMSDKAuth.PlatformType.Totp.name
          )
          // Success reports the ordinal of ResultCode.Success, whereas the error and cancel paths
          // report ErrorCodeAuth code values.
          intent.putExtra(
              "INTENT_CODE_KEY",
              WMSDKCore.ResultCode.Success.ordinal
          )
          intent.putExtra(
              "INTENT_DATA_KEY",
              message
          )

          setResult(RESULT_OK, intent)

          finish()
        }
        else -> {
          handleError(message, error)
        }
      }
    } catch (e: Exception) {
      // Malformed JSON, a missing required field or any exception from the branches above ends
      // here as a login error carrying the exception's message, or its class name when the message
      // is null.
      intent.putExtra(
          "login_type",
          WMSDKAuth.PlatformType.Totp.name
      )
      intent.putExtra(
          "INTENT_CODE_KEY",
          WMSDKAuth.ErrorCodeAuth.LoginError.code
      )
      intent.putExtra(
          "INTENT_DATA_KEY",
          e.message ?: e.javaClass.simpleName
      )

      val errorJson = JsonObject()
      errorJson.addProperty(SEND_DEBUG_ERROR_TYPE_KEY, e.javaClass.simpleName)
      errorJson.addProperty(SEND_DEBUG_ERROR_MESSAGE_KEY, e.message)
      sendDebugLogForTotp(url, errorJson.toString())

      setResult(RESULT_OK, intent)

      finish()
    }
  }

  /**
   * Copies page text to the clipboard with an empty label, switching to the UI thread because
   * script calls arrive on another thread.
   */
  @JavascriptInterface
  fun copyClipboard(text: String) {
    runOnUiThread {
      val clip = ClipData.newPlainText("", text)
      clipboard.setPrimaryClip(clip)
    }
  }

  override fun onBackPressed() {
    // Back navigation is disabled; the page is left through the close button or a result.
  }
}
