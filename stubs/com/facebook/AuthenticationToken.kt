package com.facebook

/**
 * Stand-in for Facebook login's AuthenticationToken (an OpenID token, absent on classic logins).
 */
class AuthenticationToken(val token: String)
