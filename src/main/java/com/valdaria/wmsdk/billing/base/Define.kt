/*
 * Declares an empty Define object with no members.
 */
package com.valdaria.wmsdk.billing.base

object Define {

}
