/*
 * Exercises the Crashlytics external object, created through ExternalApiFactory, against a
 * recording CrashReporter. The tests check that each method reaches the reporter, that custom-key
 * strings become typed values, and that every call fails when no reporter is registered.
 * Registration is global in Services.Analytics, so each test registers its own reporter or null
 * before creating the object.
 */
package com.genexus.android

import android.app.Activity
import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.actions.UIContext
import com.genexus.android.core.base.model.EntityList
import com.genexus.android.core.base.model.PropertiesObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalobjects.analytics.crashlytics.CrashlyticsAPI
import com.genexus.android.stubs.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashlyticsAPITest {
    /**
     * JUnit builds the class anew for each test, so each test gets a fresh reporter with nothing
     * recorded.
     */
    private val reporter = CrashReporter(RuntimeEnvironment.getApplication())

    private fun crashAnalytics(provider: CrashReporter?): com.genexus.android.core.externalapi.ExternalApi {
        Services.Analytics.registerCrashlytics(provider)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The object is created after registration, with a real Robolectric activity as its UI
        // context. The !! fails the test if the factory does not know the name.
        return ExternalApiFactory.createInstance(CrashlyticsAPI.OBJECT_NAME, ApiAction(UIContext(activity)))!!
    }

    /**
     * Builds a list item holding Key and Value properties.
     */
    private fun item(key: String, value: Any) = PropertiesObject().apply { setProperty("Key", key); setProperty("Value", value) }

    @Test
    fun eachMethodReachesTheRegisteredReporter() {
        val api = crashAnalytics(reporter)
        assertEquals(true, api.getProperty("Enabled").returnValue)
        assertTrue(api.execute("SetUserId", listOf("user-7")).isSuccess)
        assertTrue(api.execute("Log", listOf("cart opened")).isSuccess)
        api.execute("SetCustomKey", listOf("screen", "Cart"))
        api.execute("SetCustomKeys", listOf(EntityList().apply { add(item("plan", "gold")); add(item("items", 3)) }))
        assertTrue(api.execute("RemoveCustomKey", listOf("screen")).isSuccess)
        assertEquals(false, api.execute("DidCrashOnPreviousExecution", emptyList()).returnValue)

        assertEquals("user-7", reporter.userId)
        assertEquals(listOf("cart opened"), reporter.logLines)
        // "screen" is absent because it was removed after being set. The list's values keep their
        // types, so items stays the Int 3.
        assertEquals(mapOf("plan" to "gold", "items" to 3), reporter.customKeys)
        assertFalse(api.execute("Crash", emptyList()).isSuccess)
    }

    @Test
    fun customKeyKeepsWholeNumbersWhole() {
        val api = crashAnalytics(reporter)
        // Each string is expected back parsed: 5000000000 exceeds Int and so becomes a Long, 1.5
        // becomes a Double and "true" becomes a Boolean, while "True" stays text.
        mapOf("int" to "42", "long" to "5000000000", "double" to "1.5", "bool" to "true", "text" to "True").forEach { (key, value) ->
            api.execute("SetCustomKey", listOf(key, value))
        }
        assertEquals(mapOf("int" to 42, "long" to 5000000000L, "double" to 1.5, "bool" to true, "text" to "True"), reporter.customKeys)
    }

    @Test
    fun withoutReporterEverythingFails() {
        val api = crashAnalytics(null)
        assertEquals(false, api.getProperty("Enabled").returnValue)
        listOf("DidCrashOnPreviousExecution" to listOf(), "RemoveCustomKey" to listOf("k"), "SetCustomKeys" to listOf(EntityList()),
            "SetCustomKey" to listOf("k", "v"), "SetUserId" to listOf("u"), "Log" to listOf("m")).forEach { (method, args) ->
            assertFalse(method, api.execute(method, args).isSuccess)
        }
    }
}
