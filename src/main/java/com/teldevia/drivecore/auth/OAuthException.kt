/*
 * Exception that carries an error code separately from its message and optional cause.
 */
package com.teldevia.drivecore.auth

class OAuthException(
    val error: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
