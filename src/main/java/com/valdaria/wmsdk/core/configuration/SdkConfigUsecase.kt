/*
 * Forwards each call unchanged to the repository it was built with, casting that repository to
 * SdkConfigRepository. The constructor accepts any BaseRepository, so a repository of another type
 * fails with ClassCastException at the first call, not at construction.
 */
package com.valdaria.wmsdk.core.configuration

import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.BaseUsecase
import com.valdaria.wmsdk.core.base.Result
import com.valdaria.wmsdk.core.base.WMSDKCore.BuildType

class SdkConfigUsecase: BaseUsecase {

    constructor(repository: BaseRepository)
            : super(repository)

    fun initSdk(completion: (Int) -> Unit) {
        (repository as SdkConfigRepository).initSdk(completion)
    }

    fun setBuildType(buildType: BuildType) {
        (repository as SdkConfigRepository).setBuildType(buildType)
    }

    fun setDebugMode(debugMode: Boolean) {
        (repository as SdkConfigRepository).setDebugMode(debugMode)
    }

    fun getPlatformUrls(buildType: BuildType, completion: ((Result) -> Unit)) {
        (repository as SdkConfigRepository).getPlatformUrls(buildType, completion)
    }
}
