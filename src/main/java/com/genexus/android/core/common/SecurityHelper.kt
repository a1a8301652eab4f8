/*
 * Keeps one application's login in SharedPreferences named after the application, and keeps the
 * active token type and access token in memory. Subclasses decide how security errors, recovery
 * and login are handled. Saving writes only to preferences, while clearLoginInformation empties
 * both. tryRenewLogin connects the two by passing the saved refresh token to the subclass's
 * recovery.
 */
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

    /**
     * Tells the caller of handleSecurityError whether the token was renewed, the activity was
     * finished, or nothing was done.
     */
    enum class Handled { NOT_HANDLED, RENEWED_TOKEN, FINISHED_ACTIVITY }

    enum class AuthorizationErrorStatus { NOT_AUTHORIZED, MISSING_SCOPES }

    companion object {
        private const val DEFAULT_TOKEN_TYPE = "OAuth"
    }

    /** The token that requests are authorized with. */
    var tokenType: String? = null
        private set
    var accessToken: String? = null
        private set

    abstract fun handleSecurityError(from: UIContext, statusCode: Int, statusMessage: String?, authErrorStatus: AuthorizationErrorStatus?): Handled

    abstract fun canRecoverFromAppSecurityError(refreshToken: String): Boolean

    abstract fun goToLogin(from: UIContext)

    /**
     * This is read on each access, so Services.Application must be initialized first. An
     * application named Shop uses "Security_Shop", which keeps each application's login apart.
     */
    private val preferences get() = Services.Application.context.getSharedPreferences("Security_${application.name}", Context.MODE_PRIVATE)

    fun saveLoginInformation(tokenType: String?, accessToken: String?, refreshToken: String?, userId: String?, scope: String?, startMillis: Long?, expiresIn: Int?): Boolean {
        // Nulls go to putString, which removes those keys. Numbers are stored as text, and commit
        // writes synchronously and returns whether it succeeded.
        return preferences.edit()
            .putString("TokenType", tokenType)
            .putString("AccessToken", accessToken)
            .putString("RefreshToken", refreshToken)
            .putString("UserId", userId)
            .putString("Scope", scope)
            .putString("StartMillis", startMillis?.toString())
            .putString("ExpiresIn", expiresIn?.toString())
            .commit()
    }

    /** The saved token, or null when none is saved. */
    val savedToken: ApplicationToken?
        get() {
            val prefs = preferences
            // A saved login without an access token counts as none; stored numbers that fail to
            // parse become null.
            val accessToken = prefs.getString("AccessToken", null) ?: return null
            return ApplicationToken(prefs.getString("TokenType", null), accessToken, prefs.getString("RefreshToken", null),
                prefs.getString("UserId", null), prefs.getString("Scope", null),
                prefs.getString("StartMillis", null)?.toLongOrNull(), prefs.getString("ExpiresIn", null)?.toIntOrNull())
        }

    fun clearLoginInformation() {
        preferences.edit().clear().commit()
        setAccessToken(null, null)
    }

    /** A token without a start time or a lifetime is not valid. */
    fun isTokenTimeValid(token: ApplicationToken): Boolean {
        val startMillis = token.startMillis ?: return false
        val expiresIn = token.expiresIn ?: return false
        // The lifetime is widened to Long before multiplying, so a large value cannot overflow
        // Int. For example, a start of 1,000,000 ms and 3600 s stay valid until 4,600,000 ms. A
        // lifetime of 0 is already expired.
        return System.currentTimeMillis() < startMillis + expiresIn * 1000L
    }

    /**
     * Null or empty gives "OAuth"; a value such as "Bearer" is returned unchanged.
     */
    fun checkTokenType(tokenType: String?) = if (tokenType.isNullOrEmpty()) DEFAULT_TOKEN_TYPE else tokenType

    fun setAccessToken(tokenType: String?, accessToken: String?) {
        this.tokenType = tokenType
        this.accessToken = accessToken
    }

    /** Hands the saved refresh token to canRecoverFromAppSecurityError; false when there is none. */
    fun tryRenewLogin(): Boolean {
        val refreshToken = savedToken?.refreshToken
        // An empty refresh token is treated like a missing one and never reaches the subclass.
        return !refreshToken.isNullOrEmpty() && canRecoverFromAppSecurityError(refreshToken)
    }
}
