/*
 * Holds one DeviceInfo in memory, null until setDeviceInfo is called. Each set replaces the
 * previous value.
 */
package com.valdaria.wmsdk.core.platform

import com.valdaria.wmsdk.core.base.BaseRepository

class PlatformRepository: BaseRepository() {

    private var deviceInfo: DeviceInfo? = null

    fun getDeviceInfo(): DeviceInfo? {
        return deviceInfo
    }

    fun setDeviceInfo(deviceInfo: DeviceInfo) {
        this.deviceInfo = deviceInfo
    }

}
