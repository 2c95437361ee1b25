package com.facebook.login

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * Contains the status of the most recent login attempt.
 */
data class LoginResult(
  /**
   * Returns the access token.
   *
   * @return the access token
   */
  val accessToken: AccessToken,

  /**
   * Returns the authentication token.
   *
   * @return the authentication token or null if not present
   */
  val authenticationToken: AuthenticationToken? = null,

  /**
   * Returns the permissions granted by the user.
   *
   * @return the set of permissions
   */
  val recentlyGrantedPermissions: Set<String>,

  /**
   * Returns the permissions declined by the user.
   *
   * @return the declined permissions
   */
  val recentlyDeniedPermissions: Set<String>
) {
  /**
   * For callers without an authentication token. It passes null, so the result is the same as
   * relying on the primary constructor's default.
   */
  constructor(
    accessToken: AccessToken,
    recentlyGrantedPermissions: Set<String>,
    recentlyDeniedPermissions: Set<String>
  ) : this(accessToken, null, recentlyGrantedPermissions, recentlyDeniedPermissions)
}
