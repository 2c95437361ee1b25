/*
 * Open base for use cases, each keeping the repository it was built with.
 */
package com.valdaria.wmsdk.core.base

open class BaseUsecase(val repository: BaseRepository)
