/*
 * Decodes an error body whose error_description and error_uri keys may be absent, leaving those
 * fields null.
 */
package com.teldevia.drivecore.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthError(
    val error: String,
    @SerialName("error_description")
    val errorDescription: String? = null,
    @SerialName("error_uri")
    val errorUri: String? = null
)
