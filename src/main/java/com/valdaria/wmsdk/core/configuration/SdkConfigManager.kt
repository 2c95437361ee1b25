package com.valdaria.wmsdk.core.configuration

import com.valdaria.wmsdk.core.base.Result
import com.valdaria.wmsdk.core.base.WMSDKCore
import gualrdi.NativeBridge

/**
 * SdkConfigManager is a class that manages the configuration of the SDK.
 * It provides methods to initialize the SDK, set build type, debug mode, and get various SDK information.
 */
class SdkConfigManager private constructor() {
    /**
     * Null until initSdk runs. While it is null, the getters return fallback values and
     * setDebugMode does nothing.
     */
    private var repository: SdkConfigRepository? = null

    companion object {
        @JvmStatic
        val instance: SdkConfigManager by lazy { SdkConfigManager() }
    }

    /**
     * Initializes the SDK with the given parameters.
     * @param clientId client id
     * @param clientSecret client secret
     * @param buildType build type
     * @param debugMode debug mode
     * @param completion a callback to be called when the initialization is done
     */
    fun initSdk(
        clientId: String,
        clientSecret: String,
        buildType: WMSDKCore.BuildType,
        debugMode: Boolean,
        completion: (Result) -> Unit
    ) {
        val sdkInfo = SdkInfo(clientId, clientSecret, buildType, debugMode, "")
        // Each initSdk call replaces the repository and its SdkInfo, so earlier settings are
        // dropped even if the URL fetch below fails.
        repository = SdkConfigRepository(sdkInfo)

        repository?.let {
            val usecase = SdkConfigUsecase(it)
            // SdkInfo already holds buildType here. changePlatformUrls stores it again only when
            // the URL fetch succeeds.
            changePlatformUrls(usecase, buildType) { result ->
                completion(result)
            }
        }
    }

    /**
     * Changes the build type of the SDK.
     * @param buildType build type
     * @param completion a callback to be called when the build type is changed
     */
    fun setBuildType(
        buildType: WMSDKCore.BuildType,
        completion: (Result) -> Unit
    ) {
        // A missing repository is reported through completion as ClientError, not silently
        // ignored.
        repository?.let {
            val usecase = SdkConfigUsecase(it)
            changePlatformUrls(usecase, buildType) { result ->
                completion(result)
            }
        } ?: completion(Result(WMSDKCore.ErrorCode.ClientError.code, "repository is null"))
    }

    /**
     * Changes the debug mode of the SDK.
     * @param debugMode new debug mode
     * @note if the build type is production, debug mode is always false.
     */
    fun setDebugMode(debugMode: Boolean) {
        repository?.let {
            // Production always forces debug mode off, matching the rule applied when the
            // repository is created.
            if (getBuildType() == WMSDKCore.BuildType.Production) {
                SdkConfigUsecase(it).setDebugMode(false)
            } else {
                SdkConfigUsecase(it).setDebugMode(debugMode)
            }
        }

    }

    /**
     * Returns the client id of the SDK.
     * @return client id of the SDK. if repository is null, returns a default value
     */
    fun getClientId(): String {
        // Used only when no repository exists. An empty client id stored in SdkInfo is still
        // returned as is.
        val defaultClientId = NativeBridge.getString(995)
        return repository?.sdkInfo?.clientId?.let {
            repository?.sdkInfo?.clientId!!
        } ?: defaultClientId
    }

    /**
     * Returns the client secret of the SDK.
     * @return client secret of the SDK. if repository is null, returns empty string
     */
    fun getClientSecret(): String {
        return repository?.sdkInfo?.clientSecret?.let {
            repository?.sdkInfo?.clientSecret!!
        } ?: ""
    }

    /**
     * Returns the host url of the SDK.
     * @return host url of the SDK. if repository is null, returns empty string
     */
    fun getHostUrl(): String {
        // Returns the whole hostUrls JSON text saved by setHostUrls, or an empty string after an
        // empty server response.
        return repository?.sdkInfo?.buildType?.let {
            repository?.sdkInfo?.hostUrls!!
        } ?: ""
    }

    /**
     * Returns the build type of the SDK.
     * @return build type of the SDK. if repository is null, returns BuildType.None
     */
    fun getBuildType(): WMSDKCore.BuildType {
        return repository?.sdkInfo?.buildType?.let {
            repository?.sdkInfo?.buildType!!
        } ?: WMSDKCore.BuildType.None
    }

    /**
     * Returns the debug mode of the SDK.
     * @return debug mode of the SDK. if repository is null, returns true
     */
    fun getDebugMode(): Boolean {
        // With no repository, debug mode reads as true.
        return repository?.sdkInfo?.buildType?.let {
            repository?.sdkInfo?.debugMode!!
        } ?: true
    }

    // Changes the platform urls of the SDK with depending on build type.
    private fun changePlatformUrls(
        usecase: SdkConfigUsecase,
        buildType: WMSDKCore.BuildType,
        completion: (Result) -> Unit
    ) {
        // The build type changes only after the fetch succeeds, so a failed fetch keeps the
        // previous one. The result is passed on either way.
        usecase.getPlatformUrls(buildType) { result ->
            if (result.code == WMSDKCore.ResultCode.Success.ordinal) {
                usecase.setBuildType(buildType)
            }
            completion(result)
        }
    }
}
