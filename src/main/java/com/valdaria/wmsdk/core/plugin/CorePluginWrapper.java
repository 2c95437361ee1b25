/*
 * Exposes the core SDK manager to Unity as instance methods. Each call turns Unity's plain int
 * codes into WMSDKCore enums and forwards them to CoreManager.getInstance(), where the settings
 * are kept. For initSdk and setBuildType, the asynchronous result becomes a UnitySendMessage call
 * on the GameObject named by unityObject. The getters read back what the setters stored in that
 * same CoreManager instance.
 */
package com.valdaria.wmsdk.core.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;
import com.valdaria.wmsdk.core.base.CoreManager;
import com.valdaria.wmsdk.core.base.WMSDKCore;

import gualrdi.NativeBridge;

import kotlin.Unit;

public class CorePluginWrapper {
    /**
     * Name of the Unity GameObject that receives every callback; UnitySendMessage finds it by this
     * exact name, so renaming the object on the Unity side stops all callbacks from arriving.
     */
    final static String unityObject = "CoreManager";

    /**
     * Delivers a result by invoking methodName on the unityObject GameObject, with messageJson as
     * its single string argument.
     */
    public static void sendMessageForUnity(String methodName, String messageJson) {
        UnityPlayer.UnitySendMessage(unityObject, methodName, messageJson);
    }

    /**
     * Maps the int codes to enums and starts core initialization; the outcome arrives later
     * through the callback, never as a return value.
     */
    public void initSdk(Activity activity, String appId, String appKey, int buildType, boolean useTestCode, String gameEnv, String language, String useAdjust, int storeType, int defaultOrientation) {

        // Set before CoreManager.initSdk runs, so the flag is already in place when the core
        // manager begins its setup.
        CoreManager.getInstance().setNativeBuild(false);

        // Defaults for codes that match no enum: an unknown buildType stays None, storeType falls
        // back to Google and orientation to Auto, so for example storeType 99 ends as Google
        // without any error.
        WMSDKCore.BuildType buildTypeEnum = WMSDKCore.BuildType.None;
        WMSDKCore.StoreType storeTypeEnum = WMSDKCore.StoreType.Google;
        WMSDKCore.ScreenOrientation defaultOrientationEnum = WMSDKCore.ScreenOrientation.Auto;

        if (buildType == WMSDKCore.BuildType.Dev.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Dev;
        } else if (buildType == WMSDKCore.BuildType.Staging.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Staging;
        } else if (buildType == WMSDKCore.BuildType.Production.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Production;
        } else if (buildType == WMSDKCore.BuildType.Alpha.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Alpha;
        }

        if (storeType == WMSDKCore.StoreType.Google.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.Google;
        } else if (storeType == WMSDKCore.StoreType.Onestore.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.Onestore;
        } else if (storeType == WMSDKCore.StoreType.GalaxyStore.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.GalaxyStore;
        }

        if (defaultOrientation == WMSDKCore.ScreenOrientation.Portrait.getCode()) {
            defaultOrientationEnum = WMSDKCore.ScreenOrientation.Portrait;
        } else if (defaultOrientation == WMSDKCore.ScreenOrientation.Landscape.getCode()) {
            defaultOrientationEnum = WMSDKCore.ScreenOrientation.Landscape;
        }

        // The callback is a Kotlin function type, which is why the lambda ends by returning
        // Unit.INSTANCE.
        CoreManager.getInstance().initSdk(activity, appId, appKey, buildTypeEnum, useTestCode, gameEnv, language, useAdjust, storeTypeEnum, defaultOrientationEnum, resultCoreInit -> {
            // Success means the result code equals the ordinal of ResultCode.Success; every other
            // code goes to OnSdkInitFail with the same toJson payload.
            if (resultCoreInit.getCode() == WMSDKCore.ResultCode.Success.ordinal()) {
                String resultJson = resultCoreInit.toJson();
                // The Unity method name for success is fetched from NativeBridge.getString at run
                // time rather than written here as a literal.
                sendMessageForUnity(NativeBridge.getString(0x6ee), resultJson);
            } else {
                sendMessageForUnity("OnSdkInitFail", resultCoreInit.toJson());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Repeats the code-to-enum mapping from initSdk inline; an unrecognized code is sent as
     * BuildType.None rather than rejected.
     */
    public void setBuildType(int buildType) {
        WMSDKCore.BuildType buildTypeEnum = WMSDKCore.BuildType.None;

        if (buildType == WMSDKCore.BuildType.Dev.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Dev;
        } else if (buildType == WMSDKCore.BuildType.Staging.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Staging;
        } else if (buildType == WMSDKCore.BuildType.Production.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Production;
        } else if (buildType == WMSDKCore.BuildType.Alpha.getCode()){
            buildTypeEnum = WMSDKCore.BuildType.Alpha;
        }

        // Unity learns the outcome only through the OnSetBuildTypeSuccess or OnSetBuildTypeFail
        // message.
        CoreManager.getInstance().setBuildType(buildTypeEnum, result -> {
            if (result.getCode() == WMSDKCore.ResultCode.Success.ordinal()) {
                sendMessageForUnity("OnSetBuildTypeSuccess", result.toJson());
            } else {
                sendMessageForUnity("OnSetBuildTypeFail", result.toJson());
            }
            return Unit.INSTANCE;
        });
    }

    public void setGameEnv(String gameEnv) {
        CoreManager.getInstance().setGameEnv(gameEnv);
    }

    public void setAdjustId(String adjustId) {
        CoreManager.getInstance().setAdjustId(adjustId);
    }

    public String getAdjustId() {
        return CoreManager.getInstance().getAdjustId();
    }

    /**
     * Unknown codes fall back to Google, so the Google branch only restates the default.
     */
    public void setStoreType(int storeType) {
        WMSDKCore.StoreType storeTypeEnum = WMSDKCore.StoreType.Google;

        if (storeType == WMSDKCore.StoreType.Google.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.Google;
        } else if (storeType == WMSDKCore.StoreType.Onestore.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.Onestore;
        } else if (storeType == WMSDKCore.StoreType.GalaxyStore.getCode()) {
            storeTypeEnum = WMSDKCore.StoreType.GalaxyStore;
        }

        CoreManager.getInstance().setStoreType(storeTypeEnum);
    }

    /**
     * Returns the int code of the current store, the same numbering setStoreType accepts, so a
     * value read here can be passed back unchanged.
     */
    public int getStoreType() {
        return CoreManager.getInstance().getStoreType().getCode();
    }

    /**
     * Two overloads forward to the matching CoreManager overloads; the three-argument form adds an
     * event name and takes a service code in place of the event type.
     */
    public void sendEventLog(int eventType, String eventJson) {
        CoreManager.getInstance().sendEventLog(eventType, eventJson);
    }

    public void sendEventLog(int serviceCode, String logJson, String eventName) {
        CoreManager.getInstance().sendEventLog(serviceCode, logJson, eventName);
    }

    public void sendExceptionLog(Exception exception) {
        CoreManager.getInstance().sendExceptionLog(exception);
    }

    public void requestReview() {
        CoreManager.getInstance().requestReview();
    }

    public void setLanguage(String language) {
        CoreManager.getInstance().setLanguage(language);
    }

    public String getLanguage() {
        return CoreManager.getInstance().getLanguage();
    }

    public void showWebView(Activity activity, String url, boolean isFullScreen, boolean showCloseButton, boolean showTodayButton) {
        CoreManager.getInstance().showWebView(activity, url, isFullScreen, showCloseButton, showTodayButton);
    }

    /**
     * Returns silently on a null activity; otherwise posts to the UI thread because the dialog
     * must be built and shown there, which lets this be called from any thread.
     */
    public void showAlert(Activity activity, String title, String message) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);

            // The OK button only cancels the dialog; nothing is reported back to Unity.
            builder.setPositiveButton("OK", (DialogInterface dlg, int i) -> {
                dlg.cancel();
            });

            builder.show();
        });
    }
}
