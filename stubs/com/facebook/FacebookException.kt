package com.facebook

/**
 * Stand-in for Facebook's FacebookException: a failed login.
 */
open class FacebookException(message: String?) : RuntimeException(message)
