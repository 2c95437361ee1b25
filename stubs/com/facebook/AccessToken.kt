package com.facebook

/**
 * Stand-in for Facebook login's AccessToken: the token of the account that signed in.
 */
class AccessToken(val token: String) {
    override fun toString() = "AccessToken(token=****)"
}
