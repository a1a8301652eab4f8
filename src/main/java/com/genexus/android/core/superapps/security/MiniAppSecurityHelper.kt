/*
 * Gets, caches and renews the access token of one mini app, and checks its scopes, by calling
 * either a Super App procedure or an absolute HTTP URL with the Super App token. retrieveToken
 * reuses a saved token while its time is valid; otherwise retrieveNewToken builds the grant
 * parameters, picks the procedure or HTTP path and turns the reply into an ApplicationToken that
 * is then saved. Renewal needs configureTokenExpiredCallback to run first:
 * canRecoverFromAppSecurityError goes through the installed TokenExpiredCallback, which tries a
 * refresh_token grant and then a new authorization grant. The not-authorized and missing-scopes
 * panels come from the Super App definition and start right away from an Activity, or else when
 * the next activity resumes.
 */
package com.genexus.android.core.superapps.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.activities.IntentFactory
import com.genexus.android.core.application.DefaultActivityLifecycleCallbacks
import com.genexus.android.core.base.application.OutputMessages
import com.genexus.android.core.base.metadata.IViewDefinition
import com.genexus.android.core.base.metadata.enums.Connectivity
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.model.PropertiesObject
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.ApplicationToken
import com.genexus.android.core.common.HttpHeaders
import com.genexus.android.core.common.SecurityHelper
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.OnApplicationTokenRefreshRequiredCallback
import com.genexus.android.core.superapps.OnApplicationTokenRequiredCallback
import java.io.IOException
import org.json.JSONObject

class MiniAppSecurityHelper(private val miniApp: MiniApp) : SecurityHelper(miniApp), IMiniAppSecurity {
    /**
     * Main application whose definition supplies the procedures and panels used here, and which
     * provides the servers and the HTTP context.
     */
    private val superApp = Services.Application.getMain()
    /**
     * Stays null until configureTokenExpiredCallback runs; while it is null,
     * canRecoverFromAppSecurityError always returns false.
     */
    private var onTokenExpiredCallback: OnApplicationTokenRefreshRequiredCallback? = null

    companion object {
        private const val TAG = "MiniAppSecurity"
        private const val FIELD_MINI_APP_ID = "miniapp_id"

        /**
         * Request code for launching the missing-scopes panel for a result; it is registered with
         * ActivityHelper before the launch.
         */
        const val REQUEST_CODE_SCOPES = 76625
    }

    override fun handleSecurityError(from: UIContext, statusCode: Int, statusMessage: String?, authErrorStatus: SecurityHelper.AuthorizationErrorStatus?): SecurityHelper.Handled {
        // Only status codes 3 and 4 are handled here; any other code returns NOT_HANDLED and is
        // left to the caller.
        if (statusCode != 4 && statusCode != 3) {
            return SecurityHelper.Handled.NOT_HANDLED
        }

        val refreshSuccess = tryRenewLogin()
        if (refreshSuccess) {
            return SecurityHelper.Handled.RENEWED_TOKEN
        }

        // The inherited renewal failed, so the mini app is exited with the AUTHORIZATION_TOKEN
        // reason instead of being sent to a login.
        Services.SuperApps.exit(from.activity, MiniAppStopReason.AUTHORIZATION_TOKEN)
        return SecurityHelper.Handled.FINISHED_ACTIVITY
    }

    override fun canRecoverFromAppSecurityError(refreshToken: String): Boolean {
        // Saved login data is cleared before any attempt, so every false return leaves no stored
        // token behind.
        clearLoginInformation()

        // The token is not refreshed from the main thread.
        if (Services.Device.isMainThread) {
            return false
        }

        // A missing callback, a null reply or an empty access token all end in false; the refresh
        // itself makes network or procedure calls.
        val token = onTokenExpiredCallback?.refreshApplicationToken(refreshToken)?.takeIf { !it.accessToken.isNullOrEmpty() }
                ?: return false

        val tokenType = checkTokenType(token.tokenType)
        val newToken = token.accessToken
        val newRefreshToken = token.refreshToken
        val userGuid = token.userId
        val scopes = token.scope
        val startMillis = token.startMillis
        val expiresInSeconds = token.expiresIn
        // The new token becomes the active one only when saving succeeds, but the method returns
        // true in both cases.
        if (saveLoginInformation(tokenType, newToken, newRefreshToken, userGuid, scopes, startMillis, expiresInSeconds)) {
            setAccessToken(tokenType, newToken)
        }

        return true
    }

    override fun goToLogin(from: UIContext) {
        val error = "Mini App object has security enabled but no token is configured. The Login object would be invoked at this point for a single-application scenario," +
                "but this is not done for Mini Apps. Check security details both in Mini App Center and Super App configuration file."
        Services.Log.error(error)
        // Always throws, after logging an explanation, because mini apps have no login object to
        // fall back to.
        throw IllegalStateException("Tried to invoke Login object from Mini App context")
    }

    override fun handleNotAuthorized(context: Context, notAuthorizedUIObject: String?): Boolean {
        // Returns false when the panel name is empty or not in the Super App; otherwise true,
        // since launchPanel always returns true.
        val notAuthorizedPanel = getPanel(notAuthorizedUIObject) ?: return false

        return launchPanel(context, notAuthorizedPanel, null, null)
    }

    override fun handleMissingScopes(context: Context, requestScopesPanel: String?, scopes: String): Boolean {
        val missingScopesPanel = getPanel(requestScopesPanel) ?: return false

        // Passed to the panel by position: the mini app id first, then the missing scopes string.
        val parameters = ArrayList<String>()
        parameters.add(miniApp.id)
        parameters.add(scopes)

        return launchPanel(context, missingScopesPanel, parameters, REQUEST_CODE_SCOPES)
    }

    override fun retrieveToken(miniAppTokenUri: Uri?, miniAppTokenProcedure: String?, superAppTokenType: String?, superAppToken: String?): MiniAppTokenRequestResult {
        val currentToken = savedToken
        // savedToken and isTokenTimeValid come from SecurityHelper; a valid token returns with no
        // messages and no network call.
        if (currentToken != null && isTokenTimeValid(currentToken)) {
            return MiniAppTokenRequestResult(currentToken, null)
        }

        val requestResult = retrieveNewToken(miniAppTokenUri, miniAppTokenProcedure, superAppTokenType, superAppToken)
        // With no token or an empty access token, the result and its messages are returned as they
        // are and nothing is saved.
        val newToken = requestResult.token?.takeIf { !it.accessToken.isNullOrEmpty() } ?: return requestResult

        val tokenType = newToken.tokenType
        val accessToken = newToken.accessToken
        val refreshToken = newToken.refreshToken
        val userGuid = newToken.userId
        val scopes = newToken.scope
        val startMillis = newToken.startMillis
        val expiresInSeconds = newToken.expiresIn
        // The save result is ignored here; the request result is returned either way.
        saveLoginInformation(tokenType
                , accessToken, refreshToken, userGuid, scopes, startMillis, expiresInSeconds)

        return requestResult
    }

    private fun refreshToken(miniAppTokenUri: Uri?,
                             miniAppTokenProcedure: String?,
                             miniAppRefreshToken: String?,
                             superAppTokenType: String?,
                             superAppToken: String?): ApplicationToken? {
        // A blank refresh token returns null without any call, so TokenExpiredCallback falls
        // through to a new authorization grant.
        if (miniAppRefreshToken.isNullOrBlank()) {
            return null
        }

        return retrieveNewToken(miniAppTokenUri, miniAppTokenProcedure, miniAppRefreshToken, superAppTokenType, superAppToken).token
    }

    private fun retrieveNewToken(miniAppTokenUri: Uri?, miniAppTokenProcedure: String?, superAppTokenType: String?, superAppToken: String?): MiniAppTokenRequestResult {
        return retrieveNewToken(miniAppTokenUri, miniAppTokenProcedure, null, superAppTokenType, superAppToken)
    }

    private fun retrieveNewToken(
            miniAppTokenUri: Uri?,
            miniAppTokenProcedure: String?,
            miniAppRefreshToken: String?,
            superAppTokenType: String?,
            superAppToken: String?): MiniAppTokenRequestResult {

        // The grant depends on the refresh token: with none, the body is {miniapp_id,
        // grant_type=authorization}; with "abc", it is {miniapp_id, grant_type=refresh_token,
        // refresh_token=abc}.
        val parameters = if (miniAppRefreshToken.isNullOrBlank()) {
            hashMapOf(
                    FIELD_MINI_APP_ID to miniApp.id,
                    "grant_type" to "authorization"
            )
        } else {
            hashMapOf(
                    FIELD_MINI_APP_ID to miniApp.id,
                    "grant_type" to "refresh_token",
                    "refresh_token" to miniAppRefreshToken
            )
        }

        // A non-empty procedure name takes precedence; the URI and Super App token are only used
        // when no procedure is given.
        val result = if (!miniAppTokenProcedure.isNullOrEmpty()) performProcedureCall(miniAppTokenProcedure, parameters) else performHttpCall(miniAppTokenUri, superAppTokenType, superAppToken, parameters)

        // Messages are read before the token check, so a failed result still carries the server or
        // procedure messages.
        val messages = OutputMessages.fromRequestResult(result)

        val accessToken: String? = result?.getString("access_token")
        if (result == null || accessToken.isNullOrEmpty()) {
            return MiniAppTokenRequestResult(null, messages)
        }

        val tokenType = checkTokenType(result.getString("token_type"))
        val refreshToken: String? = result.getString("refresh_token")
        val userGuid: String? = result.getString("user_guid")
        val scope: String? = result.getString("scope")
        // The start time is stamped locally when the reply is processed, not taken from the
        // server; expires_in is read with optInt, while the other fields use getString.
        val startMillis: Long? = System.currentTimeMillis()
        val expiresInSeconds: Int? = result.optInt("expires_in")

        val applicationToken = ApplicationToken(tokenType, accessToken, refreshToken, userGuid, scope, startMillis, expiresInSeconds)
        return MiniAppTokenRequestResult(applicationToken, messages)
    }

    override fun checkScopes(miniAppScopesUri: Uri?, miniAppScopesProcedure: String?, superAppTokenType: String?, superAppToken: String?): MiniAppScopesRequestResult {
        val parameters = hashMapOf(FIELD_MINI_APP_ID to miniApp.id)

        val result = if (!miniAppScopesProcedure.isNullOrEmpty()) performProcedureCall(miniAppScopesProcedure, parameters) else performHttpCall(miniAppScopesUri, superAppTokenType, superAppToken, parameters)

        // Access is granted only when a result exists and is_allowed is true; a failed call counts
        // as not allowed.
        val isAllowed = result?.getBoolean("is_allowed") == true
        val grantedScopes: String? = result?.getString("scope")
        val messages = OutputMessages.fromRequestResult(result)
        return MiniAppScopesRequestResult(isAllowed, grantedScopes, messages)
    }

    override fun configureTokenExpiredCallback(miniAppTokenUri: Uri?, miniAppTokenProcedure: String?, superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback?) {
        onTokenExpiredCallback = TokenExpiredCallback(miniAppTokenUri, miniAppTokenProcedure, superAppTokenRetrievalCallback)
    }

    private inner class TokenExpiredCallback(private val miniAppTokenUri: Uri?
                                             , private val miniAppTokenProcedure: String?
                                             , private val superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback?) : OnApplicationTokenRefreshRequiredCallback {
        /**
         * The Super App token is fetched fresh on each refresh, and the same token is used for the
         * refresh attempt and for the fallback authorization grant.
         */
        override fun refreshApplicationToken(refreshToken: String?): ApplicationToken? {
            val currentToken = getTokenFromCallback(superAppTokenRetrievalCallback)
            val tokenType = currentToken?.tokenType
            val accessToken = currentToken?.accessToken

            val refreshedToken = this@MiniAppSecurityHelper.refreshToken(miniAppTokenUri, miniAppTokenProcedure, refreshToken, tokenType, accessToken)
            if (refreshedToken != null) {
                return refreshedToken
            }

            return this@MiniAppSecurityHelper.retrieveNewToken(miniAppTokenUri, miniAppTokenProcedure, tokenType, accessToken).token
        }
    }

    fun getTokenFromCallback(superAppTokenRetrievalCallback: OnApplicationTokenRequiredCallback?): ApplicationToken? {
        // Returns null when no retrieval callback was configured, and the token requests that
        // follow then get a null Super App token.
        return superAppTokenRetrievalCallback?.getApplicationToken()
    }

    private fun performProcedureCall(qualifiedProcedureName: String, parameters: Map<String, String?>?): INodeObject {
        val procedureName = MetadataLoader.getObjectName(qualifiedProcedureName)
        // Throws IllegalArgumentException when the Super App definition has no procedure with that
        // name; the server is chosen by the procedure's connectivity support.
        val procedureDef = superApp.definition.getProcedure(procedureName)
                ?: throw IllegalArgumentException("Procedure '$procedureName' not found in SuperApp")

        val server = superApp.getApplicationServer(procedureDef.connectivitySupport)
        val procedure = server.getProcedure(procedureDef.name)

        // Pass the parameters as procedure input
        val procParams = PropertiesObject()
        parameters?.let {
            for ((key, value) in it) {
                procParams.setProperty(key, value)
            }
        }

        val result = procedure.execute(procParams)

        // Add messages, if any
        val messages = OutputMessages.toNodeCollection(result.messages)
        val resultNode = Services.Serializer.createNode()
        // A Messages node is added only when the procedure returned at least one message.
        if (messages != null && messages.count() > 0)
            resultNode.put("Messages", messages)

        if (!result.isOk)
            // On failure only the messages come back, with no access_token or is_allowed, so
            // callers read this as a failed request.
            return resultNode

        // Add output properties
        for (parameter in procedureDef.parameters) {
            // Input-only parameters are skipped, and so is the Messages parameter in either
            // "Messages" or "messages" casing, since messages were already added above.
            if (!parameter.isOutput || parameter.name == "Messages" || parameter.name == "Messages".lowercase())
                continue

            val value = procParams.getProperty(parameter.name)
            resultNode.put(parameter.name, value)
        }
        return resultNode
    }

    private fun performHttpCall(uri: Uri?, superAppTokenType: String?, superAppToken: String?, parameters: Map<String, String?>?): INodeObject? {
        // A null or relative URI, or an empty Super App token, returns null without any network
        // call.
        if (uri == null || !uri.isAbsolute) {
            Services.Log.error(TAG, "Invalid Mini App security URL '$uri'")
            return null
        }

        if (superAppToken.isNullOrEmpty()) {
            Services.Log.error(TAG, "Super App token for MiniApp '${miniApp.appEntry}' is empty.")
            return null
        }

        val jobject = JSONObject()
        parameters?.let {
            for ((key, value) in it)
                jobject.put(key, value)
        }

        // The Super App token type defaults to "OAuth" when none is given.
        val securityHeaders = HttpHeaders.getSecurityHeaders(superAppTokenType ?: "OAuth", superAppToken)
        try {
            val response = Services.HttpService.postJson(superApp, uri.toString(), jobject, securityHeaders)
            // A non-OK response is treated like an IOException and gives null; other exceptions
            // are not caught here.
            return if (response.responseOk) response.Data else null
        } catch (e: IOException) {
            Services.Log.error(TAG, "An error occurred calling Mini App security URL '$uri'", e)
            return null
        }
    }

    private fun getPanel(qualifiedPanelName: String?): IViewDefinition? {
        if (qualifiedPanelName.isNullOrEmpty()) {
            return null
        }

        val panelName = MetadataLoader.getObjectName(qualifiedPanelName)
        val panelDefinition = superApp.definition.getView(panelName)
        // A missing panel definition is logged and returns null, which makes the handle methods
        // return false.
        if (panelDefinition == null) {
            val errorMessage = "Super App Panel '$panelName' definition not found"
            Services.Log.error(errorMessage)
            return null
        }

        return panelDefinition
    }

    private fun launchPanel(context: Context, panel: IViewDefinition, parameters: List<String>?, requestCode: Int?): Boolean {
        // The panel intent is always built for online connectivity.
        val intent = IntentFactory.getIntent(context, panel, Connectivity.Online, parameters)

        if (context is Activity) {
            launchIntent(intent, context, requestCode)
        } else {
            // Without an activity at hand, launch the intent when the next activity is resumed.
            Services.Application.getLifecycle().addActivityListener(ActivityCallback(intent, requestCode))
        }

        return true
    }

    private fun launchIntent(intent: Intent, activity: Activity, requestCode: Int?) {
        // Without a request code the panel starts normally; with one, the code is registered first
        // so the result can be routed back.
        if (requestCode == null) {
            activity.startActivity(intent)
        } else {
            ActivityHelper.registerActionRequestCode(requestCode)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private inner class ActivityCallback(private val intent: Intent, private val requestCode: Int?)
        : DefaultActivityLifecycleCallbacks() {
        /**
         * Unregistering after the first launch keeps later resumes from launching the intent
         * again.
         */
        override fun onActivityResumed(activity: Activity) {
            this@MiniAppSecurityHelper.launchIntent(intent, activity, requestCode)
            Services.Application.getLifecycle().removeActivityListener(this)
        }
    }
}
