/*
 * Pairs an authorization URL with the state value it was built from.
 */
package com.teldevia.drivecore.auth

data class AuthorizationRequest(
    val url: String,
    val state: String
)
