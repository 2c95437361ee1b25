package com.valdaria.wmsdk.core.base

class WMSDKCore {
    /**
     * Codes are the ints the engine wrappers pass; any other code maps to None there.
     */
    enum class BuildType(val code: Int) {
        Alpha(1),
        Dev(2),
        Staging(3),
        Production(4),
        None(0)
    }

    /**
     * value is the store's name; billing lowercases it into its URLs.
     */
    enum class StoreType(val code: Int, val value: String) {
        Google(1, "Google"),
        Onestore(2, "Onestore"),
        GalaxyStore(3, "GalaxyStore"),
        None(0, "None")
    }

    enum class ScreenOrientation(val code: Int) {
        Auto(0),
        Portrait(1),
        Landscape(2)
    }

    enum class EngineType {
        Unity,
        Unreal
    }

    /**
     * Success must stay first: callers compare both code and ordinal with 0.
     */
    enum class ResultCode(val code: Int) {
        Success(0)
    }

    enum class ErrorCode(val code: Int) {
        Unknown(1),
        ClientError(2),
        NetworkError(3),
        InvalidClientId(4)
    }

    enum class LogLevel {
        NONE,
        DEBUG,
        ERROR
    }

    enum class EventType(val code: Int) {
        None(0),
        LevelUp(1)
    }

    enum class ServerStatusCode(val code: Int) {
        StatusSuccess(1)
    }
}
