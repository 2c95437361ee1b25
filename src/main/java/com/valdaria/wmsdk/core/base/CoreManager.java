package com.valdaria.wmsdk.core.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaria.wmsdk.core.configuration.SdkConfigManager;
import com.valdaria.wmsdk.core.configuration.SdkInfo;
import com.valdaria.wmsdk.core.firebase.FirebaseManager;
import com.valdaria.wmsdk.core.log.DebugLogInfo;
import com.valdaria.wmsdk.core.log.LogManager;
import com.valdaria.wmsdk.core.platform.DeviceInfo;
import com.valdaria.wmsdk.core.platform.PlatformManager;
import com.valdaria.wmsdk.core.util.webview.WMWebView;

import gualrdi.NativeBridge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Entry point of the core SDK: keeps the game's settings and hands the work on to the managers of
 * configuration, platform, log, Firebase and web view. Written in Java so that Kotlin can use both
 * CoreManager.instance and CoreManager.getInstance(), and every member as a property or a getter.
 */
public class CoreManager {
    public static final CoreManager instance = new CoreManager();

    public static CoreManager getInstance() {
        return instance;
    }

    private static final String SHARED_PREFERENCE_KEY = "com.valdaria.wmsdk";

    private final String version = "1.0.0";
    private Context context = null;
    private String language = "";
    private String adjustId = "";
    private String gameEnv = "";
    private WMSDKCore.StoreType storeType = WMSDKCore.StoreType.Google;
    private WMSDKCore.ScreenOrientation screenOrientation = WMSDKCore.ScreenOrientation.Auto;
    // Only the Unreal wrapper sets an engine type, so Unity is the default.
    private WMSDKCore.EngineType engineType = WMSDKCore.EngineType.Unity;
    // The engine wrappers turn this off before initSdk.
    private boolean nativeBuild = true;

    private CoreManager() {
    }

    public void initSdk(Activity activity, String appId, String appKey, WMSDKCore.BuildType buildType, boolean useTestCode,
                        String gameEnv, String language, String useAdjust, WMSDKCore.StoreType storeType,
                        WMSDKCore.ScreenOrientation screenOrientation, Function1<Result, Unit> completion) {
        this.context = activity;
        this.language = language;
        this.storeType = storeType;
        this.screenOrientation = screenOrientation;
        this.gameEnv = gameEnv;

        if (activity != null) {
            activity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).edit()
                    .putString("appId", appId)
                    .putString("gameEnv", gameEnv)
                    .apply();
            // DeviceInfo reads context, version and language, so they are set above.
            PlatformManager.getInstance().setDeviceInfo(new DeviceInfo(activity));
        }

        SdkConfigManager.getInstance().initSdk(appId, appKey, buildType, useTestCode, completion);
    }

    public void setBuildType(WMSDKCore.BuildType buildType, Function1<Result, Unit> completion) {
        SdkConfigManager.getInstance().setBuildType(buildType, completion);
    }

    /**
     * Built from SdkConfigManager on each call; before initSdk its build type is None.
     */
    public SdkInfo getSdkInfo() {
        SdkConfigManager manager = SdkConfigManager.getInstance();
        return new SdkInfo(manager.getClientId(), manager.getClientSecret(), manager.getBuildType(),
                manager.getDebugMode(), manager.getHostUrl());
    }

    public DeviceInfo getDeviceInfo() {
        return PlatformManager.getInstance().getDeviceInfo();
    }

    /**
     * Entries that are not valid are not sent.
     */
    public void sendDebugLog(DebugLogInfo logInfo) {
        if (logInfo.isValid()) {
            LogManager.getInstance().sendLog(logInfo);
        }
    }

    public void sendEventLog(int eventType, String eventJson) {
        FirebaseManager.getInstance().sendEventLog(eventType, eventJson);
    }

    /**
     * A custom event: eventName names it and logJson holds its parameters, the JSON object that
     * sendCustomEventLog parses.
     */
    public void sendEventLog(int serviceCode, String logJson, String eventName) {
        FirebaseManager.getInstance().sendCustomEventLog(eventName, logJson);
    }

    public void sendExceptionLog(Exception exception) {
        FirebaseManager.getInstance().sendExceptionLog(exception);
    }

    /**
     * Opens this app's page in the store.
     */
    public void requestReview() {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A notice closed with "Don't show again today" (WMWebView saves the time per URL) is not shown
     * again until the device's date changes.
     */
    public void showWebView(Activity activity, String url, boolean isFullscreen, boolean isShowClose, boolean isShowToday) {
        if (activity == null) return;
        long closedAt = activity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).getLong("webview_close_milliseconds-" + url, 0);
        DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (dayFormat.format(new Date(closedAt)).equals(dayFormat.format(new Date()))) return;
        Intent intent = new Intent(activity, WMWebView.class);
        intent.putExtra(NativeBridge.getString(360), url);
        intent.putExtra("isFullscreen", isFullscreen);
        intent.putExtra("isShowClose", isShowClose);
        intent.putExtra("isShowToday", isShowToday);
        activity.startActivity(intent);
    }

    public Context getContext() {
        return context;
    }

    public String getVersion() {
        return version;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAdjustId() {
        return adjustId;
    }

    public void setAdjustId(String adjustId) {
        this.adjustId = adjustId;
    }

    public String getGameEnv() {
        return gameEnv;
    }

    public void setGameEnv(String gameEnv) {
        this.gameEnv = gameEnv;
        if (context != null) {
            context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).edit().putString("gameEnv", gameEnv).apply();
        }
    }

    public WMSDKCore.StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(WMSDKCore.StoreType storeType) {
        this.storeType = storeType;
    }

    public WMSDKCore.ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public WMSDKCore.EngineType getEngineType() {
        return engineType;
    }

    public void setEngineType(WMSDKCore.EngineType engineType) {
        this.engineType = engineType;
    }

    public boolean isNativeBuild() {
        return nativeBuild;
    }

    public void setNativeBuild(boolean nativeBuild) {
        this.nativeBuild = nativeBuild;
    }
}
