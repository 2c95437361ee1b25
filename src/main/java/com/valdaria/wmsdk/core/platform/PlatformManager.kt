/*
 * Process-wide lazy singleton owning one PlatformRepository. Each get or set wraps it in a new
 * PlatformUsecase, so the DeviceInfo lives in that repository.
 */
package com.valdaria.wmsdk.core.platform

class PlatformManager {

    var repository: PlatformRepository = PlatformRepository()


    fun getDeviceInfo(): DeviceInfo? {
        return PlatformUsecase(repository).getDeviceInfo()
    }

    fun setDeviceInfo(deviceInfo: DeviceInfo) {
        PlatformUsecase(repository).setDeviceInfo(deviceInfo)
    }

    companion object {
        @JvmStatic
        val instance by lazy {
            PlatformManager()
        }
    }


}
