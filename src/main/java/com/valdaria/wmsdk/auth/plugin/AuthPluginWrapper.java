/*
 * Bridges a Unity game to the AuthManager singleton and reports each result back as a named
 * message to the Unity game object "AuthManager". The asynchronous methods pass AuthManager a
 * Kotlin lambda that receives an integer code, and sometimes a text. The lambda picks a success,
 * fail or cancel message name from that code and builds a payload shaped like { "code": n, "data":
 * "..." }. The getters, such as isLoggined and getLanguage, return AuthManager's state directly
 * and send no message.
 */
package com.valdaria.wmsdk.auth.plugin;

import android.app.Activity;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;
import com.valdaria.wmsdk.auth.base.WMSDKAuth;
import com.valdaria.wmsdk.auth.entity.AuthUser;
import com.valdaria.wmsdk.auth.manager.AuthManager;
import com.valdaria.wmsdk.core.log.LogManager;

import gualrdi.NativeBridge;

import kotlin.Unit;

public class AuthPluginWrapper {

    /**
     * Static, so it is shared by every instance; initSdk resets it to false.
     */
    public static boolean isUnrealBuild = false;
    final static String unityObject = "AuthManager";

    // Forwards a callback to the Unity-side "AuthManager" game object.
    public static void sendMessage(String methodName, String param) {
        UnityPlayer.UnitySendMessage(unityObject, methodName, param);
    }

    public void initSdk(Activity activity) {
        isUnrealBuild = false;
        LogManager.getInstance().pushLog("initSdk - activity : " + activity);
        // AuthManager gets the Activity before the null check, so it is called even with a null
        // Activity; only the Unity message depends on the check.
        AuthManager.getInstance().initSdk(activity);

        // A null Activity reports NotPrepared's code with the text Empty Activity, and Firebase is
        // not initialised.
        if(null == activity) {
            sendMessage("OnSdkInitFail"
                    , String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.NotPrepared.getCode(), "Empty Activity"));
            return;
        }

        FirebaseApp app = FirebaseApp.initializeApp(activity);

        // Success is sent whatever initializeApp returns; a null app only skips the log line
        // below.
        sendMessage("OnSdkInitSuccess"
                , String.format("{ \"code\": %d, \"data\": \"%s\" }", 0, "Init SDK Succeed"));

        if(app != null) {
            LogManager.getInstance().pushLog("initSdk - app : " + app.toString());
        }
    }

    public void setLanguage(String lang) {
        AuthManager.getInstance().setLanguage(lang);
    }

    public String getLanguage() {
        return AuthManager.getInstance().getLanguage();
    }

    public void login(Activity activity) {
        AuthManager.getInstance().login(activity, (code, data) -> {
            // A null or empty callback text is replaced by the string NativeBridge returns for id
            // 1155.
            if(null == data || data.isEmpty()) {
                data = NativeBridge.getString(1155);
            }
            // Double quotes are backslash-escaped so the text can sit inside the quoted data
            // field, e.g. bad "token" becomes bad \"token\".
            data = data.replace("\"", "\\\"");

            // Code 0 alone is not enough: the stored user must also pass isValid, otherwise the
            // failure is reported with InvalidAccessToken's code and the callback text.
            if(code == 0) {
                AuthUser authUser = AuthManager.getInstance().getUser();
                if(authUser.isValid()) {
                    // The user's toString form is sent as the whole payload, without the code
                    // wrapper.
                    sendMessage("OnLoginSuccess"
                            , authUser.toString());
                } else {
                    sendMessage("OnLoginFail"
                            , String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.getCode(), data));
                }
            } else if(code == WMSDKAuth.ErrorCodeAuth.CancelLogin.getCode()) {
                // A cancel sends the fixed text CancelLogin, not the callback text.
                sendMessage("OnLoginCancel"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, "CancelLogin"));
            } else {
                sendMessage("OnLoginFail"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            }
            // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    public void login(Activity activity, WMSDKAuth.PlatformType platformType) {
        // Maps codes the same way as login(Activity) but for a chosen platform; the fallback text
        // comes from NativeBridge id 1149.
        AuthManager.getInstance().login(activity, platformType, (code, data) -> {
            if(null == data || data.isEmpty()) {
                data = NativeBridge.getString(1149);
            }
            data = data.replace("\"", "\\\"");

            if(code == 0) {
                AuthUser authUser = AuthManager.getInstance().getUser();
                if(authUser.isValid()) {
                    sendMessage("OnLoginSuccess"
                            , authUser.toString());
                } else {
                    sendMessage("OnLoginFail"
                            , String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.getCode(), data));
                }
            } else if(code == WMSDKAuth.ErrorCodeAuth.CancelLogin.getCode()) {
                sendMessage("OnLoginCancel"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, "CancelLogin"));
            } else {
                sendMessage("OnLoginFail"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            }
            return Unit.INSTANCE;
        });
    }

    public void logout() {
        AuthManager.getInstance().logout();
        // The success message is sent as soon as AuthManager.logout returns; this method never
        // sends a logout failure.
        sendMessage("OnLogoutSuccess"
                , String.format("{ \"code\": %d, \"data\": \"%s\" }", 0, "Logout Succeed"));
    }

    public void agreeTerms() {
        AuthManager.getInstance().agreeTerms(code -> {
            // The format string comes from NativeBridge and is filled with the integer code and
            // then a fixed text, in that order.
            String format = NativeBridge.getString(1151);
            if(code == 0) {
                sendMessage("OnAgreeTermsSuccess"
                        , String.format(format, code, "AgreeTerms Succeed"));
            } else {
                sendMessage("OnAgreeTermsFail"
                        , String.format(format, code, "AgreeTerms Failed"));
            }
            return Unit.INSTANCE;
        });
    }

    public void checkAutoLogin() {
        AuthManager.getInstance().checkAutoLogin(code -> {
            // Same pattern as agreeTerms, with a format string from NativeBridge id 1160.
            String format = NativeBridge.getString(1160);
            if(code == 0) {
                sendMessage("OnCheckAutoLoginSuccess"
                        , String.format(format, code, "CheckAutoLogin Succeed"));
            } else {
                sendMessage("OnCheckAutoLoginFail"
                        , String.format(format, code, "CheckAutoLogin Failed"));
            }
            return Unit.INSTANCE;
        });
    }

    public boolean isLoggined() {
        return AuthManager.getInstance().isLoggined();
    }

    public boolean isAgreedTerms() {
        return AuthManager.getInstance().isAgreedTerms();
    }

    public void getMyProfile() {
        AuthManager.getInstance().getMyProfile(authUser -> {
            // A null user becomes the NativeBridge string for id 1163, so the fail branch runs
            // only when the chosen text is empty.
            String profile = (null == authUser) ? NativeBridge.getString(1163) : authUser.toString();

            if(!profile.isEmpty()) {
                sendMessage("OnGetMyProfileSuccess"
                        , profile);
            } else {
                sendMessage("OnGetMyProfileFail"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", WMSDKAuth.ErrorCodeAuth.InvalidAccessToken.getCode(), "GetMyProfile Failed"));
            }

            return Unit.INSTANCE;
        });
    }

    public void getUserInfo() {
        AuthManager.getInstance().getUserInfo((code, info) -> {
            // On success the info text goes into the format as received, without quote escaping;
            // on failure a fixed text replaces it.
            String format = NativeBridge.getString(1156);
            if(code == 0) {
                sendMessage("OnGetUserInfoSuccess"
                        , String.format(format, code, info));
            } else {
                sendMessage("OnGetUserInfoFail"
                        , String.format(format, code, "GetUserInfo Failed"));

            }
            return Unit.INSTANCE;
        });
    }

    public void link(Activity activity, WMSDKAuth.PlatformType platform) {
        AuthManager.getInstance().link(activity, platform, (code, data) -> {
            if(null == data || data.isEmpty()) {
                // The fallback for a null or empty text here is NativeBridge id 1418.
                data = NativeBridge.getString(1418);
            }

            data = data.replace("\"", "\\\"");
            // Both outcomes send the code and the escaped text; only the message name changes, and
            // there is no cancel branch.
            if(code == 0) {
                sendMessage("OnLinkSuccess"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            } else {
                sendMessage("OnLinkFail"
                        , String.format("{ \"code\": %d, \"data\": \"%s\" }", code, data));
            }
            return Unit.INSTANCE;
        });
    }
}
