/*
 * A property-only annotation pairing a numeric code with a text value.
 */
package com.valdaria.wmsdk.push.base

@Target(AnnotationTarget.PROPERTY)
annotation class Description(val code: Int, val value: String)
