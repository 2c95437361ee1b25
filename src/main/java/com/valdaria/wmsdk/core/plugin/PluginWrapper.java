/*
 * Exposes the core SDK manager mostly as static methods for an Unreal host, plus a few instance
 * methods suffixed ForUnity that make the same CoreManager calls. Int codes from the caller are
 * mapped to WMSDKCore enums before forwarding. Asynchronous results from initSdk and setBuildType
 * go to callbackMessageUnreal, a native method implemented outside Java. initSdk records the
 * Unreal engine type and then runs the shared _initSdk path, and both alert entry points go
 * through _showAlert.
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

public class PluginWrapper {
    /**
     * Target GameObject name used by sendMessageForUnity; the callbacks in this class instead go
     * through callbackMessageUnreal.
     */
    final static String unityObject = "CoreManager";

    /**
     * Invokes methodName on the unityObject GameObject with messageJson as its single string
     * argument.
     */
    public static void sendMessageForUnity(String methodName, String messageJson) {
        UnityPlayer.UnitySendMessage(unityObject, methodName, messageJson);
    }

    /**
     * Shared init body: marks the build as non-native, maps codes to enums, then starts
     * CoreManager initialization with results routed to callbackMessageUnreal; unlike initSdk it
     * does not set the engine type itself.
     */
    public static void _initSdk(Activity activity, String appId, String appKey, int buildType, boolean useTestCode, String gameEnv, String language, String useAdjust, int storeType, int defaultOrientation) {

        // Set before CoreManager.initSdk runs, so the flag is in place when initialization begins.
        CoreManager.getInstance().setNativeBuild(false);

        // Defaults for unmatched codes: buildType stays None, storeType Google, orientation Auto;
        // for example defaultOrientation 7 ends as Auto.
        WMSDKCore.BuildType buildTypeEnum = WMSDKCore.BuildType.None;
        WMSDKCore.StoreType storeTypeEnum = WMSDKCore.StoreType.Google;
        WMSDKCore.ScreenOrientation defaultOrientationEnum = WMSDKCore.ScreenOrientation.Auto;

        if (buildType == WMSDKCore.BuildType.Dev.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Dev;
        } else if (buildType == WMSDKCore.BuildType.Staging.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Staging;
        } else if (buildType == WMSDKCore.BuildType.Production.getCode()) {
            buildTypeEnum = WMSDKCore.BuildType.Production;
        } else if (buildType == WMSDKCore.BuildType.Alpha.getCode()){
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

        // The callback is a Kotlin function type, so the lambda must return Unit.INSTANCE.
        CoreManager.getInstance().initSdk(activity, appId, appKey, buildTypeEnum, useTestCode, gameEnv, language, useAdjust, storeTypeEnum, defaultOrientationEnum, resultCoreInit -> {
            // Success means the result code equals the ordinal of ResultCode.Success; any other
            // code is reported as OnSdkInitFail with the same JSON.
            if (resultCoreInit.getCode() == WMSDKCore.ResultCode.Success.ordinal()) {
                String resultJson = resultCoreInit.toJson();
                // The success method name is fetched from NativeBridge.getString at run time and
                // passed to the native side with the result JSON.
                callbackMessageUnreal(NativeBridge.getString(0x92), resultJson);
            } else {
                callbackMessageUnreal("OnSdkInitFail", resultCoreInit.toJson());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Entry point for the Unreal host; setting EngineType.Unreal before _initSdk means the engine
     * type is already recorded when initialization starts.
     */
    public static void initSdk(Activity activity, String appId, String appKey, int buildType, boolean useTestCode, String gameEnv, String language, String useAdjust, int storeType, int defaultOrientation) {
        CoreManager.getInstance().setEngineType(WMSDKCore.EngineType.Unreal);
        _initSdk(activity, appId, appKey, buildType, useTestCode, gameEnv, language, useAdjust, storeType, defaultOrientation);
    }

    /**
     * Uses getBuildType, so an unknown code is sent as BuildType.None; the native side hears
     * OnSetBuildTypeSuccess or OnSetBuildTypeFail.
     */
    public static void setBuildType(int buildType) {
        WMSDKCore.BuildType buildTypeEnum = getBuildType(buildType);

        CoreManager.getInstance().setBuildType(buildTypeEnum, result -> {
            if (result.getCode() == WMSDKCore.ResultCode.Success.ordinal()) {
                callbackMessageUnreal("OnSetBuildTypeSuccess", result.toJson());
            } else {
                callbackMessageUnreal("OnSetBuildTypeFail", result.toJson());
            }
            return Unit.INSTANCE;
        });
    }

    public static void setGameEnv(String gameEnv) {
        CoreManager.getInstance().setGameEnv(gameEnv);
    }

    /**
     * Instance twin of the static setGameEnv for callers holding a PluginWrapper object; both call
     * setGameEnv on CoreManager.getInstance().
     */
    public void setGameEnvForUnity(String gameEnv) {
        CoreManager.getInstance().setGameEnv(gameEnv);
    }

    public static void setAdjustId(String adjustId) {
        CoreManager.getInstance().setAdjustId(adjustId);
    }

    public static String getAdjustId() {
        return CoreManager.getInstance().getAdjustId();
    }

    /**
     * Unknown codes fall back to Google, so the Google branch only restates the default.
     */
    public static void setStoreType(int storeType) {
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

    public static void setLanguage(String language) {
        CoreManager.getInstance().setLanguage(language);
    }

    public static String getLanguage() {
        return CoreManager.getInstance().getLanguage();
    }

    /**
     * Returns the int code of the current store, in the same numbering setStoreType accepts, so it
     * can round-trip.
     */
    public static int getStoreType() {
        return CoreManager.getInstance().getStoreType().getCode();
    }

    public static void sendEventLog(int eventType, String eventJson) {
        CoreManager.getInstance().sendEventLog(eventType, eventJson);
    }

    /**
     * Instance twin of the two-argument static sendEventLog.
     */
    public void sendEventLogForUnity(int eventType, String eventJson) {
        CoreManager.getInstance().sendEventLog(eventType, eventJson);
    }

    /**
     * Overload that adds an event name and takes a service code in place of the event type.
     */
    public static void sendEventLog(int serviceCode, String logJson, String eventName) {
        CoreManager.getInstance().sendEventLog(serviceCode, logJson, eventName);
    }

    public static void sendExceptionLog(Exception exception) {
        CoreManager.getInstance().sendExceptionLog(exception);
    }

    public static void requestReview() {
        CoreManager.getInstance().requestReview();
    }

    /**
     * Takes boxed Boolean values, while showWebViewForUnity takes primitives; both forward to
     * CoreManager.showWebView.
     */
    public static void showWebView(Activity activity, String url, Boolean isFullScreen, Boolean showCloseButton, Boolean showTodayButton) {
        CoreManager.getInstance().showWebView(activity, url, isFullScreen, showCloseButton, showTodayButton);
    }

    public void showWebViewForUnity(Activity activity, String url, boolean isFullScreen, boolean showCloseButton, boolean showTodayButton) {
        CoreManager.getInstance().showWebView(activity, url, isFullScreen, showCloseButton, showTodayButton);
    }

    /**
     * Returns silently on a null activity; otherwise posts to the UI thread because the dialog
     * must be built and shown there, so either caller may use it from any thread.
     */
    private static void _showAlert(Activity activity, String title, String message) {
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);

            // The OK button only cancels the dialog; no callback is sent.
            builder.setPositiveButton("OK", (DialogInterface dlg, int i) -> {
                dlg.cancel();
            });

            builder.show();
        });
    }

    /**
     * Implemented in native code; JNI has to resolve a matching native symbol when it is first
     * called, or the call throws UnsatisfiedLinkError.
     */
    public static native void callbackMessageUnreal(String methodName, String resultJson);

    /**
     * Checks Dev, Staging, Production and Alpha in that order and returns None when nothing
     * matches; if two enums ever shared a code, the earlier check would win.
     */
    private static WMSDKCore.BuildType getBuildType(int buildType) {
        WMSDKCore.BuildType buildTypeEnum = WMSDKCore.BuildType.None;

        if (buildType == WMSDKCore.BuildType.Dev.getCode())
            buildTypeEnum = WMSDKCore.BuildType.Dev;
        else if (buildType == WMSDKCore.BuildType.Staging.getCode())
            buildTypeEnum = WMSDKCore.BuildType.Staging;
        else if (buildType == WMSDKCore.BuildType.Production.getCode())
            buildTypeEnum = WMSDKCore.BuildType.Production;
        else if (buildType == WMSDKCore.BuildType.Alpha.getCode())
            buildTypeEnum = WMSDKCore.BuildType.Alpha;

        return buildTypeEnum;
    }

    /**
     * Static and instance entry points share _showAlert.
     */
    public static void showAlert(Activity activity, String title, String message) {
        _showAlert(activity, title, message);
    }

    /**
     * Instance form for callers holding a PluginWrapper object; it behaves exactly like the static
     * showAlert.
     */
    public void showAlertForUnity(Activity activity, String title, String message) {
        _showAlert(activity, title, message);
    }
}
