/*
 * Declares a mini app's security operations against its super app: getting a token and checking
 * scopes, each from a URI or from a procedure name plus the super app's token, setting how an
 * expired token is refreshed, and showing panels for denied access or missing scopes.
 */
package com.genexus.android.core.superapps.security

import android.content.Context
import android.net.Uri
import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.common.ApplicationToken
import com.genexus.android.core.superapps.OnApplicationTokenRequiredCallback

/**
 * A mini app's security inside its super app.
 */
interface IMiniAppSecurity {
    fun retrieveToken(miniAppTokenUri: Uri?, miniAppTokenProcedure: String?, superAppTokenType: String?, superAppToken: String?): MiniAppTokenRequestResult
    fun checkScopes(miniAppScopesUri: Uri?, miniAppScopesProcedure: String?, superAppTokenType: String?, superAppToken: String?): MiniAppScopesRequestResult
    fun configureTokenExpiredCallback(miniAppTokenUri: Uri?, miniAppTokenProcedure: String?, superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback?)
    fun handleNotAuthorized(context: Context, notAuthorizedUIObject: String?): Boolean
    fun handleMissingScopes(context: Context, requestScopesPanel: String?, scopes: String): Boolean
}

/**
 * The token is nullable; messages carry what the server returned.
 */
class MiniAppTokenRequestResult(val token: ApplicationToken?, val messages: OutputMessages?)

class MiniAppScopesRequestResult(val isAllowed: Boolean, val grantedScopes: String?, val messages: OutputMessages?)
