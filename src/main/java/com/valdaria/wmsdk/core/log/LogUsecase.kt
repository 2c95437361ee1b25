/*
 * Forwards push, clear and read calls only when the repository is a LogRepository; for any other
 * repository writes are dropped and getLogs returns an empty string.
 */
package com.valdaria.wmsdk.core.log

import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.BaseUsecase

internal class LogUsecase(repository: BaseRepository) : BaseUsecase(repository) {

    fun pushLog(log: String) {
        (this.repository as? LogRepository)?.pushLog(log)
    }

    fun clearLogs() {
        (this.repository as? LogRepository)?.clearLogs()
    }

    fun getLogs(): String {
        return (this.repository as? LogRepository)?.getLogs() ?: ""
    }
}
