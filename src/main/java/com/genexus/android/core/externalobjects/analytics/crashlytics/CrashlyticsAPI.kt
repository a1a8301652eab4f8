/*
 * Exposes crash reporting to the app's scripts as an external object with a read-only Enabled
 * property and six methods, each registered in init under its name and argument count. The
 * provider and the availability flag are read once from Services.Analytics when the object is
 * built. Every method handler checks that flag first and returns FAILURE when it is off. Otherwise
 * the handler casts its arguments and forwards them to the provider if there is one. Custom key
 * values go through a helper that turns their text into a boolean, number or string value.
 */
package com.genexus.android.core.externalobjects.analytics.crashlytics

import com.genexus.android.analytics.CrashlyticsProvider
import com.genexus.android.analytics.DefaultAnalyticsParameterProcessor
import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.base.model.EntityList
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.utils.KeysAndValues
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiResult

/**
 * CrashlyticsAPI provides access to GeneXus.Common.CrashAnalytics
 */
class CrashlyticsAPI(apiAction: ApiAction) : ExternalApi(apiAction) {

    companion object {
        const val OBJECT_NAME = "GeneXus.Common.CrashAnalytics"

        private const val PROPERTY_ENABLED = "Enabled"

        private const val METHOD_CRASHED_PREVIOUS_EXECUTION = "DidCrashOnPreviousExecution"
        private const val METHOD_REMOVE_CUSTOM_KEY = "RemoveCustomKey"
        private const val METHOD_SET_CUSTOM_KEYS = "SetCustomKeys"
        private const val METHOD_SET_CUSTOM_KEY = "SetCustomKey"
        private const val METHOD_SET_USER_ID = "SetUserId"
        private const val METHOD_LOG = "Log"
    }

    /**
     * May be null. Handlers use safe calls, so with a null provider but the flag on, the call is
     * skipped and success is still returned.
     */
    private val crashlytics: CrashlyticsProvider? = Services.Analytics.getCrashlytics()
    /**
     * Captured at construction, so a later change in availability is not seen by this instance.
     */
    private val isCrashlyticsEnabled = Services.Analytics.isCrashlyticsAvailable
    private val processor = DefaultAnalyticsParameterProcessor()

    /**
     * Answers even when Crashlytics is unavailable, so scripts can test it before calling the
     * methods.
     */
    private val propertyEnabled = IMethodInvoker { _ ->
        ExternalApiResult.success(isCrashlyticsEnabled)
    }
    private val methodCrashedPreviousExecution = IMethodInvoker { _ ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        // With no provider this yields a success carrying null rather than a boolean.
        ExternalApiResult.success(crashlytics?.didCrashOnPreviousExecution())
    }
    private val methodRemoveCustomKey = IMethodInvoker { args ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        // A non-String argument makes this cast throw instead of returning FAILURE.
        val key = args[0] as String
        crashlytics?.removeCustomKey(key)
        ExternalApiResult.SUCCESS_CONTINUE
    }
    private val methodSetCustomKeys = IMethodInvoker { args ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        // The single argument must be an EntityList. The processor turns its items into the
        // key/value pairs the provider takes.
        val keyAndValues = KeysAndValues.fromEntityList(args[0] as EntityList, processor)
        crashlytics?.setCustomKeys(keyAndValues)
        ExternalApiResult.SUCCESS_CONTINUE
    }
    private val methodSetCustomKey = IMethodInvoker { args ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        val key = args[0] as String
        // Left untyped here; the private extension below picks the typed overload from its text.
        val value = args[1]
        crashlytics?.setCustomKey(key, value)
        ExternalApiResult.SUCCESS_CONTINUE
    }
    private val methodSetUserId = IMethodInvoker { args ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        val userId = args[0] as String
        crashlytics?.setUserId(userId)
        ExternalApiResult.SUCCESS_CONTINUE
    }
    private val methodLog = IMethodInvoker { args ->
        if (!isCrashlyticsEnabled) return@IMethodInvoker ExternalApiResult.FAILURE
        val message = args[0] as String
        crashlytics?.log(message)
        ExternalApiResult.SUCCESS_CONTINUE
    }

    /**
     * Each registered count must match the args indices its handler reads. For example,
     * SetCustomKey reads args[0] and args[1], so it is registered with 2.
     */
    init {
        addReadonlyPropertyHandler(PROPERTY_ENABLED, propertyEnabled)

        addMethodHandler(METHOD_CRASHED_PREVIOUS_EXECUTION, 0, methodCrashedPreviousExecution)
        addMethodHandler(METHOD_REMOVE_CUSTOM_KEY, 1, methodRemoveCustomKey)
        addMethodHandler(METHOD_SET_CUSTOM_KEYS, 1, methodSetCustomKeys)
        addMethodHandler(METHOD_SET_CUSTOM_KEY, 2, methodSetCustomKey)
        addMethodHandler(METHOD_SET_USER_ID, 1, methodSetUserId)
        addMethodHandler(METHOD_LOG, 1, methodLog)
    }

    // Picks the most specific typed overload the textual value can be parsed as
    private fun CrashlyticsProvider.setCustomKey(key: String, anyValue: Any) {
        // The value's original type is lost here. A numeric 3 becomes "3" and is sent again as Int
        // 3.
        val stringValue = anyValue.toString()

        // Order matters: whole numbers are tried first (Int, then Long), so "42" is sent as an Int and
        // a number too large for an Int as a Long; other numeric text like "1.5" is sent as a Double.
        when {
            // Strict parsing accepts only exactly "true" or "false", so "True" falls through and
            // is sent as a string.
            stringValue.toBooleanStrictOrNull() != null -> setCustomKey(key, stringValue.toBooleanStrict())
            stringValue.toIntOrNull() != null -> setCustomKey(key, stringValue.toInt())
            // For example, "3000000000" exceeds Int.MAX_VALUE, so it fails the Int check and is
            // sent as a Long.
            stringValue.toLongOrNull() != null -> setCustomKey(key, stringValue.toLong())
            stringValue.toDoubleOrNull() != null -> setCustomKey(key, stringValue.toDouble())
            stringValue.toFloatOrNull() != null -> setCustomKey(key, stringValue.toFloat())
            else -> setCustomKey(key, stringValue)
        }
    }
}
