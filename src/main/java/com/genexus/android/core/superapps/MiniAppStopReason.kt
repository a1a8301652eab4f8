package com.genexus.android.core.superapps

import com.genexus.android.core.common.ApplicationToken

enum class MiniAppStopReason {
    /**
     * The only stop reason; SuperApps.exit logs it before finishing the activity.
     */
    AUTHORIZATION_TOKEN
}

/**
 * Gives the super app's current token.
 */
fun interface OnApplicationTokenRequiredCallback {
    fun getApplicationToken(): ApplicationToken?
}

/**
 * Gives a new token for a mini app whose token expired.
 */
fun interface OnApplicationTokenRefreshRequiredCallback {
    fun refreshApplicationToken(refreshToken: String?): ApplicationToken?
}
