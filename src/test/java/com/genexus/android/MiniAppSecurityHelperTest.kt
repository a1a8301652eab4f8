/*
 * Tests the mini app security helper against an IdentityProvider that counts requests. It covers
 * token reuse while a token is valid, equal fields by URL and by procedure, refused requests,
 * scope checks, recovery from security errors, deferred panel starts and the refused login.
 * Property initializers run in order, so the super app is in Services.Application before the Shop
 * helper is built. Each test gets fresh instances and closes the provider afterwards.
 */
package com.genexus.android

import android.app.Activity
import android.net.Uri
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.activities.IntentFactory
import com.genexus.android.core.base.metadata.ProcedureDefinition
import com.genexus.android.core.base.metadata.ViewDefinition
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.ApplicationToken
import com.genexus.android.core.common.SecurityHelper.Handled
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.security.MiniAppSecurityHelper
import com.genexus.android.stubs.IdentityProvider
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniAppSecurityHelperTest {
    private val provider = IdentityProvider("super-token")
    private val app = RuntimeEnvironment.getApplication()
    private val superApp = provider.superApp().also { Services.Application.initialize(app, it) }
    private val helper = MiniAppSecurityHelper(MiniApp("Shop", provider.url, "shop", "ShopMain"))
    private val tokenUri = Uri.parse(provider.tokenUrl)

    @After
    fun tearDown() = provider.close()

    /**
     * Defaults to a Bearer request with the good super app token; each test changes one argument
     * at a time.
     */
    private fun byUrl(superAppToken: String? = "super-token", uri: Uri = tokenUri) = helper.retrieveToken(uri, null, "Bearer", superAppToken)

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun <T> offMainThread(block: () -> T): T {
        var result: T? = null
        // Runs the block on a new thread and waits for it; the !! requires a non-null result.
        // Renewal, recovery with a used refresh token and the final error run here, while calls
        // expected to send no request run on the test thread.
        thread { result = block() }.join()
        return result!!
    }

    @Test
    fun tokenByUrlIsSavedAndReusedWhileValid() {
        // A zero lifetime makes the first token expire at once, so the next call fetches again and
        // gets a different access token.
        provider.lifetimeSeconds = 0
        val expired = byUrl().token!!
        assertNotEquals(expired.accessToken, byUrl().token!!.accessToken)
        provider.lifetimeSeconds = 3600
        val token = byUrl().token!!
        // Three requests: the expired token, its replacement and the 3600 s token. Reusing the
        // valid token adds none.
        assertEquals(3, provider.requests.get())
        assertEquals(token.accessToken, byUrl().token!!.accessToken)
        assertEquals(3, provider.requests.get())
    }

    @Test
    fun procedureGivesTheSameFields() {
        provider.scopes["shop"] = "orders"
        val byUrl = byUrl().token!!
        // Without clearing, the saved token would still be valid and reused, as the first test
        // shows, and both calls would return the same token.
        helper.clearLoginInformation()
        val byProcedure = helper.retrieveToken(null, "SuperApp.${IdentityProvider.TOKEN_PROCEDURE}", null, null).token!!
        assertNotEquals(byUrl.accessToken, byProcedure.accessToken)
        val fields = { token: ApplicationToken -> listOf(token.tokenType, token.userId, token.scope, token.expiresIn) }
        // Only the access token differs; the type, user, scope and lifetime must match.
        assertEquals(fields(byUrl), fields(byProcedure))
        assertEquals("orders", byProcedure.scope)
    }

    @Test
    fun refusedOrUnusableRequestsGiveNoToken() {
        // A wrong or empty super app token and a relative URI each give no token.
        assertNull(byUrl(superAppToken = "stolen").token)
        assertNull(byUrl(superAppToken = "").token)
        assertNull(byUrl(uri = Uri.parse("/token")).token)
        // Registers a parameterless Revoked procedure on the super app; its call is expected to
        // come back with the server's unknown-service message.
        superApp.definition.procedures["Revoked"] = ProcedureDefinition("Revoked", emptyList())
        val refused = helper.retrieveToken(null, "SuperApp.Revoked", null, null)
        assertNull(refused.token)
        assertEquals("Unknown service '/rest/Revoked'", refused.messages!!.single().description)
        // Only two of the four attempts are expected to reach the provider.
        assertEquals(2, provider.requests.get())
    }

    @Test
    fun scopesTellAllowedAndGranted() {
        provider.scopes["shop"] = "orders payments"
        val allowed = helper.checkScopes(Uri.parse(provider.scopesUrl), null, "Bearer", "super-token")
        assertTrue(allowed.isAllowed)
        assertEquals("orders payments", allowed.grantedScopes)
        val other = MiniAppSecurityHelper(MiniApp("Games", provider.url, "games", "GamesMain"))
        // Games is given no scopes in this test, so by procedure it is expected to be refused with
        // nothing granted.
        val refused = other.checkScopes(null, "SuperApp.${IdentityProvider.SCOPES_PROCEDURE}", null, null)
        assertFalse(refused.isAllowed)
        assertNull(refused.grantedScopes)
    }

    @Test
    fun securityErrorRenewsTheTokenOrExits() {
        val activity = activity()
        var superAppToken = "super-token"
        // The callback reads superAppToken on each call, so changing the variable later changes
        // the super app token the helper receives.
        helper.configureTokenExpiredCallback(tokenUri, null) { ApplicationToken("Bearer", superAppToken, null, null, null, null, null) }
        val first = byUrl().token!!

        // Status 4 is expected to renew the token: a new one is fetched with one more request,
        // saved and made active in memory.
        assertEquals(Handled.RENEWED_TOKEN, offMainThread { helper.handleSecurityError(UIContext(activity), 4, null, null) })
        val renewed = helper.savedToken!!
        assertNotEquals(first.accessToken, renewed.accessToken)
        assertEquals(renewed.accessToken, helper.accessToken)
        assertEquals(2, provider.requests.get())

        // The first refresh token was used up, so the refresh grant is refused and a new authorization is asked for.
        assertTrue(offMainThread { helper.canRecoverFromAppSecurityError(first.refreshToken!!) })
        assertEquals(4, provider.requests.get())

        // Status 2 is expected to go unhandled, and recovery on the test thread to fail, both
        // without sending a request.
        assertEquals(Handled.NOT_HANDLED, helper.handleSecurityError(UIContext(activity), 2, null, null))
        assertFalse(helper.canRecoverFromAppSecurityError(helper.savedToken!!.refreshToken!!))
        assertEquals(4, provider.requests.get())

        // Fetches a fresh token by URL first, then makes the callback hand out a revoked super app
        // token.
        byUrl()
        superAppToken = "revoked"
        // With no usable super app token, status 3 is expected to finish the activity.
        assertEquals(Handled.FINISHED_ACTIVITY, offMainThread { helper.handleSecurityError(UIContext(activity), 3, null, null) })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun panelsOpenNowOrOnTheNextResumedActivity() {
        superApp.definition.views["NotAuthorized"] = ViewDefinition("NotAuthorized")
        superApp.definition.views["AskScopes"] = ViewDefinition("AskScopes")
        val current = activity()
        // This is called with the application context, not an activity, so the panel is expected
        // to start only when the next activity resumes.
        assertTrue(helper.handleMissingScopes(app, "SuperApp.AskScopes", "payments"))
        assertNull(shadowOf(app).nextStartedActivity)
        // The next activity built, resumed by setup, receives a start for result. It carries the
        // scopes request code, the bare panel name and the mini app id followed by the missing
        // scopes.
        val started = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(MiniAppSecurityHelper.REQUEST_CODE_SCOPES, started.requestCode)
        assertEquals("AskScopes", started.intent.getStringExtra(IntentFactory.EXTRA_PANEL))
        assertEquals(listOf("shop", "payments"), started.intent.getStringArrayListExtra(IntentFactory.EXTRA_PARAMETERS))
        // A third activity gets nothing, because the pending start is used only once.
        assertNull(shadowOf(activity()).nextStartedActivityForResult)

        // Given an activity, the panel is expected to start on it at once.
        assertTrue(helper.handleNotAuthorized(current, "SuperApp.NotAuthorized"))
        assertEquals("NotAuthorized", shadowOf(current).nextStartedActivity.getStringExtra(IntentFactory.EXTRA_PANEL))

        // An unregistered panel and an empty panel name both return false.
        assertFalse(helper.handleNotAuthorized(current, "SuperApp.Missing"))
        assertFalse(helper.handleMissingScopes(current, "", "payments"))
    }

    @Test
    fun goToLoginIsRefused() {
        // Expected to throw even with a valid activity context.
        assertThrows(IllegalStateException::class.java) { helper.goToLogin(UIContext(activity())) }
    }
}
