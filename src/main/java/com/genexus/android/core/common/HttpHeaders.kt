/*
 * Builds the Authorization header as the token type, a space and the token.
 */
package com.genexus.android.core.common

object HttpHeaders {
    fun getSecurityHeaders(tokenType: String, token: String) = mapOf("Authorization" to "$tokenType $token")
}
