package com.genexus.android.core.common

/**
 * An application's access token; expiresIn is in seconds from startMillis.
 */
class ApplicationToken(
    val tokenType: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val userId: String?,
    val scope: String?,
    val startMillis: Long?,
    val expiresIn: Int?
)
