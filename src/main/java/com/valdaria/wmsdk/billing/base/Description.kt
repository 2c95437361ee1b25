/*
 * Runtime-retained property annotation pairing a numeric code with a text value, so reflection can
 * read both.
 */
package com.valdaria.wmsdk.billing.base

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Description(val code: Int, val value: String)
