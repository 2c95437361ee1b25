/*
 * Shows a login screen whose provider buttons are turned on or off by metadata values from
 * AuthManager. It returns the user's choice to the calling activity through the launching intent.
 * The activity's resources take the language held by AuthManager before super.attachBaseContext
 * runs. Each button goes through selectIdp to requestLoginActivityResult, which writes the
 * platform name under "login_type", while cancel writes an error code and name instead. Both paths
 * finish with RESULT_OK, so the caller must read the extras, not the result code, to tell a login
 * from a cancel.
 */
package com.valdaria.wmsdk.auth.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.valdaria.wmsdk.auth.R
import com.valdaria.wmsdk.auth.base.WMSDKAuth
import com.valdaria.wmsdk.auth.base.createLocale
import com.valdaria.wmsdk.auth.base.hideSystemUI
import com.valdaria.wmsdk.auth.databinding.ActivityLoginBinding
import com.valdaria.wmsdk.auth.manager.AuthManager
import gualrdi.NativeBridge
import java.util.Locale

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Holds the platform last passed to requestLoginActivityResult and starts as None; cancelLogin
     * reports it.
     */
    private var selectedLoginType = WMSDKAuth.PlatformType.None

    /**
     * This runs before onCreate, so the locale has to be applied here for the inflated layout and
     * getString calls to use the SDK language.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = createLocale(AuthManager.getInstance().language)
        val context = newBase.setAppLocale(locale)
        super.attachBaseContext(ContextWrapper(context))
    }

        override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemUI()

        val context = this

        // Each provider button stays hidden unless its metadata value reads true, as checked in
        // setActiveIdp.
        setActiveIdp(
            AuthManager.getInstance().getMetaDataValue(context, "IsActiveGoogle"),
            binding.btnLoginGoogle
        )
        setActiveIdp(
            AuthManager.getInstance().getMetaDataValue(context, "IsActiveApple"),
            binding.btnLoginApple
        )
        setActiveIdp(
            AuthManager.getInstance()
                .getMetaDataValue(context, "IsActiveFacebook"), binding.btnLoginFacebook
        )
        setActiveIdp(
            AuthManager.getInstance().getMetaDataValue(context, "IsActiveKakao"),
            binding.btnLoginKakao
        )
        setActiveIdp(
            AuthManager.getInstance().getMetaDataValue(context, "IsActiveGuest"),
            binding.btnLoginGuest
        )

        binding.btnLoginApple.setOnClickListener { selectIdp(WMSDKAuth.PlatformType.Apple) }
        binding.btnLoginGoogle.setOnClickListener { selectIdp(WMSDKAuth.PlatformType.Google) }
        binding.btnLoginFacebook.setOnClickListener { selectIdp(WMSDKAuth.PlatformType.Facebook) }
        binding.btnLoginKakao.setOnClickListener { selectIdp(WMSDKAuth.PlatformType.Kakao) }
        binding.btnLoginGuest.setOnClickListener { selectIdp(WMSDKAuth.PlatformType.Guest) }

        binding.btnCancelLogin.setOnClickListener { cancelLogin() }
    }

    private fun setActiveIdp(isActiveIdp: String, btnLoginView: ConstraintLayout) {
        // Only a case-insensitive "true" shows the button.
        // Empty or any other value removes it from the layout.
        btnLoginView.visibility =
            (if (isActiveIdp.isNotEmpty() && isActiveIdp.lowercase() == "true") View.VISIBLE else View.GONE)
    }

    private fun selectIdp(platformType: WMSDKAuth.PlatformType) {

        when (platformType) {
            WMSDKAuth.PlatformType.Guest -> {
                // Only a first guest login asks for confirmation, and only its yes button calls
                // requestLoginActivityResult; an existing guest id goes straight through.
                if (!AuthManager.getInstance().hasGuestId()) {

                    CustomDialog(this).apply {
                        setMessage(getString(R.string.login_guest_message))
                        setPositiveButton(getString(R.string.button_label_yes)) {
                            requestLoginActivityResult(platformType)
                        }
                        setNegativeButton(getString(R.string.button_label_no))
                        show()
                    }

                } else {
                    requestLoginActivityResult(platformType)
                }
            }

            else -> requestLoginActivityResult(platformType)
        }
    }

    private fun requestLoginActivityResult(platformType: WMSDKAuth.PlatformType) {

        selectedLoginType = platformType

        // The launching intent is reused as the result, so any extras it already carried go back
        // to the caller as well.
        intent.putExtra("login_type", platformType.name)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun cancelLogin() {

        // The key for the selected type comes from NativeBridge, while the CancelLogin code and
        // name go under fixed keys that the caller reads.
        intent.putExtra(NativeBridge.getString(297), selectedLoginType.name)
        intent.putExtra(
            "INTENT_CODE_KEY",
            WMSDKAuth.ErrorCodeAuth.CancelLogin.code
        )
        intent.putExtra(
            "INTENT_DATA_KEY",
            WMSDKAuth.ErrorCodeAuth.CancelLogin.name
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun Context.setAppLocale(locale: Locale): Context {
        // The locale is set on the configuration read from this context's resources, and a new
        // context is then built from that configuration.
        val config = resources.configuration
        config.setLocale(locale)

        return createConfigurationContext(config)
    }

}
