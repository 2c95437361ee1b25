/*
 * Pass-through that casts its repository to FirebaseRepository and forwards each call unchanged; a
 * usecase built over any other BaseRepository throws ClassCastException when a method is called.
 */
package com.valdaria.wmsdk.core.firebase

import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.BaseUsecase

internal class FirebaseUsecase(repository: BaseRepository) : BaseUsecase(repository) {
    fun sendEventLog(type: Int, data: String) {
        (this.repository as FirebaseRepository).sendEventLog(type, data)
    }

    fun sendCustomEventLog(event: String, parameters: String) {
        (this.repository as FirebaseRepository).sendCustomEventLog(event, parameters)
    }

    fun sendExceptionLog(exception: Exception) {
        (this.repository as FirebaseRepository).sendExceptionLog(exception)
    }
}
