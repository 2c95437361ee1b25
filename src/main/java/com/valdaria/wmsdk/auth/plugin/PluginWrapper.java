/*
 * Offers the same AuthManager operations as static methods for an Unreal build, delivering each
 * result through the native callbackMessageUnreal with a message name and a payload. Payloads are
 * leaner than in the Unity wrapper: many results carry only the code as a decimal string. Callback
 * texts are inserted without quote escaping and without an empty-text fallback. Several message
 * names are not literals but strings that NativeBridge returns for a numeric id.
 */
package com.valdaria.wmsdk.auth.plugin;

import android.app.Activity;

import com.google.firebase.FirebaseApp;
import com.valdaria.wmsdk.auth.base.WMSDKAuth;
import com.valdaria.wmsdk.auth.entity.AuthUser;
import com.valdaria.wmsdk.auth.manager.AuthManager;
import com.valdaria.wmsdk.core.log.LogManager;

import gualrdi.NativeBridge;

import kotlin.Unit;

public class PluginWrapper {

    public static void initSdk(Activity activity) {
        // The log prefix comes from NativeBridge and is joined with the Activity's string form,
        // which is "null" when activity is null.
        LogManager.getInstance().pushLog(NativeBridge.getString(501) + activity);
        AuthManager.getInstance().initSdk(activity);

        // AuthManager.initSdk has already been called; a null Activity then reports NotPrepared's
        // code as a decimal string and skips Firebase.
        if(null == activity) {
            callbackMessageUnreal("OnSdkInitFail"
                    , String.valueOf(WMSDKAuth.ErrorCodeAuth.NotPrepared.getCode()));
            return;
        }

        FirebaseApp app = FirebaseApp.initializeApp(activity);
        // "0" is sent as soon as initializeApp returns, whatever app it returns.
        callbackMessageUnreal("OnSdkInitSuccess"
                , "0");

        if(app != null) {
            LogManager.getInstance().pushLog("initSdk - app : " + app.toString());
        }
    }

    public static void setLanguage(String lang) {
        AuthManager.getInstance().setLanguage(lang);
    }

    public static String getLanguage() {
        return AuthManager.getInstance().getLanguage();
    }

    public static void login(Activity activity) {
        AuthManager.getInstance().login(activity, (code, data) -> {
            // The failure message name is fetched from NativeBridge; a code 0 whose user fails
            // isValid also uses it, with InvalidAccessToken's code in the payload.
            String messageOut = NativeBridge.getString(1095);
            if(code == 0) {
                AuthUser authUser = AuthManager.getInstance().getUser();
                if(authUser.isValid()) {
                    callbackMessageUnreal("OnLoginSuccess", authUser.toString());
                } else {
                    callbackMessageUnreal(messageOut, String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.getCode(), data));
                }
            } else if(code == WMSDKAuth.ErrorCodeAuth.CancelLogin.getCode()) {
                // A cancel sends only the code, e.g. the decimal form of CancelLogin's code.
                callbackMessageUnreal("OnLoginCancel", String.valueOf(code));
            } else {
                callbackMessageUnreal(messageOut, String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            }
            return Unit.INSTANCE;
        });
    }

    public static void login(Activity activity, WMSDKAuth.PlatformType platformType) {
        AuthManager.getInstance().login(activity, platformType, (code, data) -> {
            // Same flow as login(Activity); the failure name comes from NativeBridge id 1094.
            String messageOut = NativeBridge.getString(1094);
            if(code == 0) {
                AuthUser authUser = AuthManager.getInstance().getUser();
                if(authUser.isValid()) {
                    callbackMessageUnreal("OnLoginSuccess", authUser.toString());
                } else {
                    callbackMessageUnreal(messageOut, String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.getCode(), data));
                }
            } else if(code == WMSDKAuth.ErrorCodeAuth.CancelLogin.getCode()) {
                callbackMessageUnreal("OnLoginCancel", String.valueOf(code));
            } else {
                callbackMessageUnreal(messageOut, String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            }
            return Unit.INSTANCE;
        });
    }

    public static void logout() {
        AuthManager.getInstance().logout();
        // Reports "0" as soon as AuthManager.logout returns; there is no failure path.
        callbackMessageUnreal("OnLogoutSuccess", "0");
    }

    public static void link(Activity activity, WMSDKAuth.PlatformType platform) {
        AuthManager.getInstance().link(activity, platform, (code, data) -> {
            // One call covers both outcomes: code 0 selects OnLinkSuccess and any other code
            // selects OnLinkFail, with data inserted as received.
            callbackMessageUnreal(code == 0 ? "OnLinkSuccess" : "OnLinkFail"
                    , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            return null;
        });
    }

    public static void agreeTerms() {
        AuthManager.getInstance().agreeTerms(code -> {
            if(code == 0) {
                // The success message name comes from NativeBridge id 1102; the payload is "0".
                callbackMessageUnreal(NativeBridge.getString(1102), String.valueOf(code));

            } else {
                callbackMessageUnreal("OnAgreeTermsFail", String.valueOf(code));
            }
            return Unit.INSTANCE;
        });
    }

    public static void checkAutoLogin() {
        AuthManager.getInstance().checkAutoLogin(code -> {
            if(code == 0) {
                // Success uses a NativeBridge name (id 1099); failure sends the nonzero code as
                // text.
                callbackMessageUnreal(NativeBridge.getString(1099), String.valueOf(code));
            } else {
                callbackMessageUnreal("OnCheckAutoLoginFail", String.valueOf(code));
            }
            return Unit.INSTANCE;
        });
    }

    public static boolean isLoggined() {
        return AuthManager.getInstance().isLoggined();
    }

    public static boolean isAgreedTerms() {
        return AuthManager.getInstance().isAgreedTerms();
    }

    public static void getMyProfile() {
        AuthManager.getInstance().getMyProfile(profile -> {
            // Unlike the Unity wrapper, a non-null profile must also pass isValid, and a failure
            // sends an empty payload.
            if(profile != null && profile.isValid()) {
                callbackMessageUnreal(NativeBridge.getString(1109), profile.toString());
            } else {
                callbackMessageUnreal("OnGetMyProfileFail", "");
            }
            return Unit.INSTANCE;
        });
    }

    public static void getUserInfo() {
        AuthManager.getInstance().getUserInfo((code, data) -> {
            if(code == 0) {
                // Success forwards the data text unchanged under a NativeBridge name; failure
                // sends only the code.
                callbackMessageUnreal(NativeBridge.getString(1105), data);
            } else {
                callbackMessageUnreal("OnGetUserInfoFail", String.valueOf(code));
            }
            return Unit.INSTANCE;
        });
    }

    // Implemented in native code on the Unreal side.
    public static native void callbackMessageUnreal(String methodName, String data);
}
