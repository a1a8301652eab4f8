package com.genexus.android.core.common

import android.content.Context
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services

/**
 * Security of an application: its login information, kept in the app's SharedPreferences, and how
 * security errors are handled.
 */
abstract class SecurityHelper(protected val application: GenexusApplication) {

    enum class Handled { NOT_HANDLED, RENEWED_TOKEN, FINISHED_ACTIVITY }

    enum class AuthorizationErrorStatus { NOT_AUTHORIZED, MISSING_SCOPES }

    companion object {
        private const val DEFAULT_TOKEN_TYPE = "OAuth"
        private const val KEY_TOKEN_TYPE = "TokenType"
        private const val KEY_ACCESS_TOKEN = "AccessToken"
        private const val KEY_REFRESH_TOKEN = "RefreshToken"
        private const val KEY_USER_ID = "UserId"
        private const val KEY_SCOPE = "Scope"
        private const val KEY_START_MILLIS = "StartMillis"
        private const val KEY_EXPIRES_IN = "ExpiresIn"
    }

    /** The token that requests are authorized with. */
    var tokenType: String? = null
        private set
    var accessToken: String? = null
        private set

    abstract fun handleSecurityError(from: UIContext, statusCode: Int, statusMessage: String?, authErrorStatus: AuthorizationErrorStatus?): Handled

    abstract fun canRecoverFromAppSecurityError(refreshToken: String): Boolean

    abstract fun goToLogin(from: UIContext)

    private val preferences get() = Services.Application.context.getSharedPreferences("Security_${application.name}", Context.MODE_PRIVATE)

    fun saveLoginInformation(tokenType: String?, accessToken: String?, refreshToken: String?, userId: String?, scope: String?, startMillis: Long?, expiresIn: Int?): Boolean {
        return preferences.edit()
            .putString(KEY_TOKEN_TYPE, tokenType)
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_SCOPE, scope)
            .putString(KEY_START_MILLIS, startMillis?.toString())
            .putString(KEY_EXPIRES_IN, expiresIn?.toString())
            .commit()
    }

    /** The saved token, or null when none is saved. */
    val savedToken: ApplicationToken?
        get() {
            val prefs = preferences
            val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
            return ApplicationToken(prefs.getString(KEY_TOKEN_TYPE, null), accessToken, prefs.getString(KEY_REFRESH_TOKEN, null),
                prefs.getString(KEY_USER_ID, null), prefs.getString(KEY_SCOPE, null),
                prefs.getString(KEY_START_MILLIS, null)?.toLongOrNull(), prefs.getString(KEY_EXPIRES_IN, null)?.toIntOrNull())
        }

    fun clearLoginInformation() {
        preferences.edit().clear().commit()
        setAccessToken(null, null)
    }

    /** A token without a start time or a lifetime is not valid. */
    fun isTokenTimeValid(token: ApplicationToken): Boolean {
        val startMillis = token.startMillis ?: return false
        val expiresIn = token.expiresIn ?: return false
        return System.currentTimeMillis() < startMillis + expiresIn * 1000L
    }

    fun checkTokenType(tokenType: String?) = if (tokenType.isNullOrEmpty()) DEFAULT_TOKEN_TYPE else tokenType

    fun setAccessToken(tokenType: String?, accessToken: String?) {
        this.tokenType = tokenType
        this.accessToken = accessToken
    }

    /** Hands the saved refresh token to canRecoverFromAppSecurityError; false when there is none. */
    fun tryRenewLogin(): Boolean {
        val refreshToken = savedToken?.refreshToken
        return !refreshToken.isNullOrEmpty() && canRecoverFromAppSecurityError(refreshToken)
    }
}
