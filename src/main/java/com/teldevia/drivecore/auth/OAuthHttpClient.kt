/*
 * Suspending contract that posts a map of form fields to a URL and returns an HttpResponse.
 */
package com.teldevia.drivecore.auth

interface OAuthHttpClient {
    suspend fun postForm(url: String, data: Map<String, String>): HttpResponse
}
