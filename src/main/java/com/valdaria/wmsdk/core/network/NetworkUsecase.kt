/*
 * Passes getPlatformUrls straight through to the repository, which must be a NetworkRepository;
 * unlike LogUsecase, the hard cast throws ClassCastException for any other type.
 */
package com.valdaria.wmsdk.core.network

import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.BaseUsecase
import com.valdaria.wmsdk.core.base.WMSDKCore

internal class NetworkUsecase(repository: BaseRepository) :
    BaseUsecase(repository) {
    fun getPlatformUrls(buildType:WMSDKCore.BuildType, completion:(NetworkManager.NetworkRequestResult) -> Unit) {
        (this.repository as NetworkRepository).getPlatformUrls(buildType, completion)
    }
}
