/*
 * Forwards device info reads and writes to its repository, which must be a PlatformRepository. Any
 * other BaseRepository makes the cast throw ClassCastException.
 */
package com.valdaria.wmsdk.core.platform

import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.BaseUsecase

class PlatformUsecase(repository: BaseRepository): BaseUsecase(repository) {

    fun getDeviceInfo(): DeviceInfo? {
        return (repository as PlatformRepository).getDeviceInfo()
    }

    fun setDeviceInfo(deviceInfo: DeviceInfo) {
        (repository as PlatformRepository).setDeviceInfo(deviceInfo)
    }

}
