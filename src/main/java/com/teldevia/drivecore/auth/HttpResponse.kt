/*
 * Carries an HTTP status code and optional bodies.
 */
package com.teldevia.drivecore.auth

data class HttpResponse(
    val statusCode: Int,
    val body: String?,
    val errorBody: String?
) {
    /**
     * Only 2xx codes count, so 204 succeeds and 304 does not.
     */
    val isSuccess: Boolean get() = statusCode in 200..299
}
