/*
 * Token reply visible only within this module; its snake_case property names serve directly as
 * serialized keys, since no @SerialName is given.
 */
package com.teldevia.drivecore.api

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenResponse(
    val access_token: String,
    val expires_in: Int,
    val token_type: String
)
