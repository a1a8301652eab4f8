/*
 * Runs the app's side from start to end against an IdentityProvider and prints each result. It
 * initializes Services with the provider's super app, registers a crash reporter, drives the
 * Crashlytics external object and Base64-encodes a file. It then gets tokens and scope checks for
 * two mini apps, by URL and by procedure. use closes the provider when run returns.
 */
package com.genexus.android

import android.app.Activity
import android.net.Uri
import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.base.model.EntityList
import com.genexus.android.core.base.model.PropertiesObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalobjects.analytics.crashlytics.CrashlyticsAPI
import com.genexus.android.core.externalobjects.helpers.httpclient.HttpClientVariableEncoder
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.security.MiniAppSecurityHelper
import com.genexus.android.stubs.CrashReporter
import com.genexus.android.stubs.IdentityProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's part, run with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = IdentityProvider("super-token").use { identity ->
        val app = RuntimeEnvironment.getApplication()
        // Done first, since Services.Application's fields are lateinit and are read by the calls
        // after it.
        Services.Application.initialize(app, identity.superApp())
        val reporter = CrashReporter(app)
        Services.Analytics.registerCrashlytics(reporter)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val crash = ExternalApiFactory.createInstance(CrashlyticsAPI.OBJECT_NAME, ApiAction(UIContext(activity)))!!
        println("Enabled: ${crash.getProperty("Enabled").returnValue}")
        val keys = EntityList()
        listOf("plan" to "gold", "region" to "south").forEach { (k, v) -> keys.add(PropertiesObject().apply { setProperty("Key", k); setProperty("Value", v) }) }
        // A list of pairs, not a map, so SetCustomKey can appear three times and the calls run in
        // this order.
        listOf("SetUserId" to listOf("user-7"), "Log" to listOf("cart opened"), "SetCustomKey" to listOf("count", "42"),
            "SetCustomKey" to listOf("ratio", "1.5"), "SetCustomKey" to listOf("premium", "true"), "SetCustomKeys" to listOf(keys),
            "RemoveCustomKey" to listOf("region"), "DidCrashOnPreviousExecution" to listOf()).forEach { (method, args) ->
            val result = crash.execute(method, args)
            // Methods without a return value print nothing after the status.
            println("$method: ${if (result.isSuccess) "success" else "failure"} ${result.returnValue ?: ""}")
        }
        println("reporter got user ${reporter.userId}, log ${reporter.logLines}, keys " +
            reporter.customKeys.map { (k, v) -> "$k=$v (${v!!::class.simpleName})" })

        val file = File(app.filesDir, "note.txt").apply { writeText("Hello, mini app!") }
        println("Base64 of the note: ${HttpClientVariableEncoder(app.contentResolver).getBase64String(Uri.fromFile(file).toString())}")

        identity.scopes["shop"] = "orders payments"
        val shop = MiniAppSecurityHelper(MiniApp("Shop", identity.url, "shop", "ShopMain"))
        // Two retrievals by URL with the same super app token; the printed request count shows
        // whether the second reused the saved token.
        repeat(2) {
            val token = shop.retrieveToken(Uri.parse(identity.tokenUrl), null, "Bearer", "super-token").token!!
            println("Shop token by URL: ${token.accessToken} (${token.scope}, ${token.expiresIn} s); requests so far: ${identity.requests}")
        }
        val games = MiniAppSecurityHelper(MiniApp("Games", identity.url, "games", "GamesMain"))
        // The procedure route passes no token type or super app token, and the name carries the
        // super app's module prefix.
        val token = games.retrieveToken(null, "SuperApp.${IdentityProvider.TOKEN_PROCEDURE}", null, null).token!!
        println("Games token by procedure: ${token.accessToken} for user ${token.userId}")
        // Only Shop is given scopes here, so Games shows how a mini app without them is answered.
        for ((name, helper) in listOf("Shop" to shop, "Games" to games)) {
            val scopes = helper.checkScopes(Uri.parse(identity.scopesUrl), null, "Bearer", "super-token")
            println("$name scopes: allowed ${scopes.isAllowed}, granted ${scopes.grantedScopes}")
        }
    }
}
