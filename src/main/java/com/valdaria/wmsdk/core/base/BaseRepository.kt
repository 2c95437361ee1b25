/*
 * Empty open base class for repositories; it holds no state.
 */
package com.valdaria.wmsdk.core.base

open class BaseRepository
